/*
 * Lets the user choose between video and voice media. Both choices open the same MediaListFragment
 * under the tag "video" with pageType 1, either showing one that is already added or adding a new
 * one. The only difference between them is the AppState.isVoice value each sets. Each click builds
 * a new fragmentTransaction on MainActivity.instance, then resets the nav highlights, the status
 * bar color and the toolbar. AppState.backAction is set to 3 on both resume and pause.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.cache.AppState;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

public class MediaTypeFragment extends androidx.fragment.app.Fragment {
    public LinearLayout videoLayout,voiceLayout;
    public MediaTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_media_type, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }



    @Override
    public void onPause() {
        try {
            // backAction 3 is set in both this override and onResume.
            AppState.backAction = 3;
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        try {
            AppState.backAction = 3;
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {

            videoLayout=view.findViewById(R.id.video_linearLayout);
            voiceLayout=view.findViewById(R.id.voice_linearLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // Only the video layout follows the dark-theme flag; the voice layout keeps its
            // inflated background.
            if (common.prefs.AppPrefs.getBoolean(getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                videoLayout.setBackgroundResource(R.drawable.background_dark);

            } else {
                videoLayout.setBackgroundResource(R.drawable.background_white);

            }
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new transaction is stored on MainActivity for each click, since a
                    // FragmentTransaction can be committed only once.
                    MainActivity.instance.fragmentTransaction = MainActivity.instance
                            .getSupportFragmentManager().beginTransaction();

                    //send data to fragment

                    Bundle args = new Bundle();
                    args.putInt("pageType", 1);
                    // A fragment already tagged "video" is shown when isAdded() is true. Otherwise
                    // a new MediaListFragment is added under the same tag, so at most one tag is
                    // used for both media types.
                    if (MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video") != null) {

                        if (MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video").isAdded())
                            MainActivity.instance.fragmentTransaction.show(MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video"));
                        else
                            MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder,
                                    MediaListFragment.class, args, "video");
                    } else {
                        MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder,
                                MediaListFragment.class, args, "video");
                    }

                    // The back stack entry lets Back undo the show or add. commit only schedules
                    // the transaction on the main thread, so the calls after it run before the
                    // fragment appears.
                    MainActivity.instance.fragmentTransaction.addToBackStack(null);
                    MainActivity.instance.fragmentTransaction.setReorderingAllowed(true);
                    MainActivity.instance.fragmentTransaction.commit();
                    MainActivity.instance.resetNavHighlights();
                    MainActivity.instance.setStatusBarColor(R.color.status_bar_back);

                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);

                    // This value is the only thing that differs from the voice handler below,
                    // which sets true.
                    AppState.isVoice=false;


                }
            });


            voiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MainActivity.instance.fragmentTransaction = MainActivity.instance
                            .getSupportFragmentManager().beginTransaction();

                    //send data to fragment

                    Bundle args = new Bundle();
                    // Same pageType and tag as the video handler, so both choices share one
                    // MediaListFragment. If one is already added it is only shown again, and these
                    // args do not reach it.
                    args.putInt("pageType", 1);
                    if (MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video") != null) {

                        if (MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video").isAdded())
                            MainActivity.instance.fragmentTransaction.show(MainActivity.instance.getSupportFragmentManager().findFragmentByTag("video"));
                        else
                            MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder,
                                    MediaListFragment.class, args, "video");
                    } else {
                        MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder,
                                MediaListFragment.class, args, "video");
                    }

                    MainActivity.instance.fragmentTransaction.addToBackStack(null);
                    MainActivity.instance.fragmentTransaction.setReorderingAllowed(true);
                    MainActivity.instance.fragmentTransaction.commit();
                    MainActivity.instance.resetNavHighlights();
                    MainActivity.instance.setStatusBarColor(R.color.status_bar_back);

                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);

                    // Set after commit, but the scheduled transaction has not run yet, so
                    // callbacks triggered by that transaction already see the new value.
                    AppState.isVoice=true;


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
