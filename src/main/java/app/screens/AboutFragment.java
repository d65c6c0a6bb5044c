/*
 * Shows the about screen. The layout is inflated in onCreateView. onViewCreated binds its views,
 * sets the page title, fills in the installed app's version name and colors the screen from a
 * stored dark-theme flag. It also resets the shared AppState.backAction to 0.
 */
package app.screens;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.cache.AppState;

import com.ap.goleyaas.R;

public class AboutFragment extends androidx.fragment.app.Fragment {

    public TextView titleView, versionView;
    public LinearLayout backgroundLayout;
    public ImageView backIcon;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.pageName);
        backgroundLayout = view.findViewById(R.id.background_linearlayout);
        backIcon = view.findViewById(R.id.ic_back_imageView);
        versionView = view.findViewById(R.id.version_textView);
        titleView.setText(getResources().getText(R.string.menu_about));
        String version = null;
        Context context = getActivity();
        try {
            // Looks up this app's own package; versionName is the version string declared in the
            // manifest. If the lookup throws, the exception is printed and version stays null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionView.setText(version);

        // The same backAction 0 is set by the admin message and channel screens.
        AppState.backAction = 0;
        try {

            // The boolean stored under GOLEYAS / IS_DARK_THEME_SERVER picks the palette. True
            // gives the ic_bg_all2 background, the light back icon and a white title. False gives
            // the plain app background, the dark back icon and the h3 text color. Any exception is
            // printed and leaves the remaining views as inflated.
            if (common.prefs.AppPrefs.getBoolean(getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                Drawable drawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_bg_all2);
                backgroundLayout.setBackground(drawable);
                backIcon.setBackgroundResource(R.drawable.ic_back);
                titleView.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                backIcon.setBackgroundResource(R.drawable.ic_back_dark);
                backgroundLayout.setBackgroundResource(R.color.background_app_main);
                titleView.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
