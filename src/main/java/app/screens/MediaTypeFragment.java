package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.cache.AppState;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

/**
 * Chooser between the video and voice lists. Both buttons open MediaListFragment under the tag
 * "video" with pageType 1 and differ only in AppState.isVoice.
 */
public class MediaTypeFragment extends b.m.b.m {
    public LinearLayout videoLayout,voiceLayout;
    public MediaTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View a0(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_media_type, container, false);
        return v;
    }

    @Override
    public void X(Bundle savedInstanceState) {
        super.X(savedInstanceState);


    }



    @Override
    public void i0() {
        try {
            // Tab index 3 is set in both this override and m0.
            AppState.currentTab = 3;
            E = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void m0() {

        try {
            AppState.currentTab = 3;
            E = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void q0(View view, Bundle savedInstanceState) {
        try {

            // If either lookup fails, the layouts stay null, the next block throws, and no click
            // listener is attached.
            videoLayout=view.findViewById(R.id.video_linearLayout);
            voiceLayout=view.findViewById(R.id.voice_linearLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // Only videoLayout takes the themed background; voiceLayout keeps its layout default.
            if (b.r.a_2.G(u(), "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                videoLayout.setBackgroundResource(R.drawable.background_dark);

            } else {
                videoLayout.setBackgroundResource(R.drawable.background_white);

            }
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new transaction is stored on the activity for each click, replacing the
                    // previous one.
                    MainActivity.instance.transaction = new
                            b.m.b.a_2(MainActivity.instance.p());

                    //send data to fragment

                    Bundle args = new Bundle();
                    // These args reach only a newly added fragment. A reused "video" fragment
                    // keeps the args it was created with.
                    args.putInt("pageType", 1);
                    // A fragment already tagged "video" is passed to j when N() is true. Otherwise
                    // a new MediaListFragment is added under the same tag, so at most one tag is
                    // used for both media types.
                    if (MainActivity.instance.p().I("video") != null) {

                        if (MainActivity.instance.p().I("video").N())
                            MainActivity.instance.transaction.j(MainActivity.instance.p().I("video"));
                        else
                            MainActivity.instance.transaction.b(R.id.your_placeholder,
                                    MediaListFragment.class, args, "video");
                    } else {
                        MainActivity.instance.transaction.b(R.id.your_placeholder,
                                MediaListFragment.class, args, "video");
                    }

                    MainActivity.instance.transaction.d(null);
                    MainActivity.instance.transaction.r = true;
                    MainActivity.instance.transaction.e();
                    MainActivity.instance.resetNavHighlights();
                    MainActivity.instance.setStatusBarColor(R.color.status_bar_back);

                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);

                    // This flag is the only difference from the voice button's handler.
                    AppState.isVoice=false;


                }
            });


            voiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MainActivity.instance.transaction = new
                            b.m.b.a_2(MainActivity.instance.p());

                    //send data to fragment

                    Bundle args = new Bundle();
                    args.putInt("pageType", 1);
                    if (MainActivity.instance.p().I("video") != null) {

                        if (MainActivity.instance.p().I("video").N())
                            MainActivity.instance.transaction.j(MainActivity.instance.p().I("video"));
                        else
                            MainActivity.instance.transaction.b(R.id.your_placeholder,
                                    MediaListFragment.class, args, "video");
                    } else {
                        MainActivity.instance.transaction.b(R.id.your_placeholder,
                                MediaListFragment.class, args, "video");
                    }

                    MainActivity.instance.transaction.d(null);
                    MainActivity.instance.transaction.r = true;
                    MainActivity.instance.transaction.e();
                    MainActivity.instance.resetNavHighlights();
                    MainActivity.instance.setStatusBarColor(R.color.status_bar_back);

                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);

                    // Same transaction as the video button; only this flag differs.
                    AppState.isVoice=true;


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
