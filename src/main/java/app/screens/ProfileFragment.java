/*
 * Shows the user's name, phone and subscription state, read from the "GOLEYAS" store in AppPrefs,
 * and colors the screen by a stored theme flag. onCreateView inflates the layout. onViewCreated
 * then binds pageTitle, binds the other views through bindViews, fills the user fields through
 * fillUserInfo and then overrides the subscription labels from the license keys. onResume
 * reapplies colors and images each time the screen returns. Each method that does real work wraps
 * it in a try block that prints and drops any exception, so a failure skips only the rest of that
 * block.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.AppState;

import androidx.fragment.app.Fragment;

import com.ap.goleyaas.R;

import common.prefs.AppPrefs;

/**
 * Static current points at the instance whose views are bound. It is set in onViewCreated and
 * onResume and cleared in onPause, and fillUserInfo writes through it.
 */
public class ProfileFragment extends Fragment {

    public static ProfileFragment current;

    /**
     * All view fields stay null until onViewCreated runs; onResume and fillUserInfo use them
     * without null checks and rely on that lifecycle order.
     */
    public TextView pageTitle;
    public TextView phoneText, daysText, nameText, subscriptionText, nameTitle, subscriptionTitle;
    public ImageView backImage;
    public LinearLayout backgroundLayout;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Requires bindViews to have run and current to be set. The name is written through current,
     * so with current null the exception skips the phone and subscription text. The free label set
     * here is only a default that the license block in onViewCreated may replace.
     */
    public void fillUserInfo() {
        try {
            // A single space is only a placeholder; the license block in onViewCreated may write
            // the end date here afterwards.
            daysText.setText(" ");
            // The shown name is "name", a space, then "family"; stored values "N" and "F" give "N
            // F".
            String name = AppPrefs.getString(getContext(), "GOLEYAS", "name") + " ";
            name += AppPrefs.getString(getContext(), "GOLEYAS", "family");
            current.nameText.setText(name);
            phoneText.setText(AppPrefs.getString(getContext(), "GOLEYAS", "phone"));
            subscriptionText.setText("رایگان");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        current = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // current is set again here because onPause cleared it, so fillUserInfo works again
            // once the screen is back.
            current = this;
            AppState.backAction = 0;

            // Both branches keep the name and subscription values tangerine. Only the labels,
            // phone, days and title switch between white and text_h3_color, and the back icon and
            // background are swapped with them.
            if (AppPrefs.getBoolean(getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                phoneText.setTextColor(getContext().getResources().getColor(R.color.white));
                daysText.setTextColor(getContext().getResources().getColor(R.color.white));
                nameText.setTextColor(getContext().getResources().getColor(R.color.tangerine));
                subscriptionText.setTextColor(getContext().getResources().getColor(R.color.tangerine));
                subscriptionTitle.setTextColor(getContext().getResources().getColor(R.color.white));
                nameTitle.setTextColor(getContext().getResources().getColor(R.color.white));
                pageTitle.setTextColor(getContext().getResources().getColor(R.color.white));
                backImage.setBackgroundResource(R.drawable.ic_back);
                backgroundLayout.setBackgroundResource(R.drawable.ic_bg_all);
            } else {
                phoneText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                daysText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                nameText.setTextColor(getContext().getResources().getColor(R.color.tangerine));
                subscriptionText.setTextColor(getContext().getResources().getColor(R.color.tangerine));
                subscriptionTitle.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                nameTitle.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                pageTitle.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                backImage.setBackgroundResource(R.drawable.ic_back_dark);
                backgroundLayout.setBackgroundResource(R.color.background_app_main);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * pageTitle is not bound here; onViewCreated binds it before calling this.
     */
    public void bindViews(View v) {
        try {
            // findViewById returns null for an id missing from this layout rather than throwing,
            // so a missing view surfaces later in fillUserInfo or onResume.
            phoneText = v.findViewById(R.id.phoneNumber_textView);
            backImage = v.findViewById(R.id.back_imageView);
            backgroundLayout = v.findViewById(R.id.background_linearlayout);
            daysText = v.findViewById(R.id.days_tv);
            nameText = v.findViewById(R.id.name_tv);
            subscriptionText = v.findViewById(R.id.subscription_tv);
            nameTitle = v.findViewById(R.id.name_title_tv);
            subscriptionTitle = v.findViewById(R.id.subscription_title_tv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // current must be set before fillUserInfo, which writes the name through it.
            current = this;
            pageTitle = view.findViewById(R.id.pageName);
            pageTitle.setText(getResources().getText(R.string.menu_profile));
            bindViews(view);
            fillUserInfo();

            String licenseStatus = AppPrefs.getString(getContext(), "GOLEYAS", "HAS_LICENSE");
            String date = AppPrefs.getString(getContext(), "GOLEYAS", "LICENSE_END_DATE");
            // With a status and an end date, the subscription title is hidden, daysText shows the
            // date and the subscription text becomes the end-date label. A status equal to the
            // fixed string then replaces that label with the no-subscription text while the date
            // stays shown. With no status at all, the no-subscription text is shown and daysText
            // is emptied.
            if (licenseStatus != null) {
                if (date != null) {
                    subscriptionTitle.setVisibility(View.GONE);
                    daysText.setText(date);
                    subscriptionText.setText("تاریخ پایان اشتراک: ");
                }
                if (licenseStatus.equals("به اتمام رسیده است"))
                    subscriptionText.setText("بدون اشتراک");
            } else {
                subscriptionText.setText("بدون اشتراک");
                daysText.setText("");
            }
            // The end date is overwritten with an empty string once read, so this view consumes
            // it.
            AppPrefs.putString(getContext(), "GOLEYAS", "LICENSE_END_DATE", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
