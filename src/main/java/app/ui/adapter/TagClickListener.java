/*
 * Replaces the main placeholder with a new media list screen on the back stack and sets the shared
 * filter to this tag with type "TagItem".
 */
package app.ui.adapter;

import android.view.View;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import app.cache.AppState;
import app.screens.MediaListFragment;

public class TagClickListener implements View.OnClickListener {
    public final String tag;

    public TagClickListener(final CardAdapter adapter,
                            final String tag) {
        this.tag = tag;
    }

    @Override
    public void onClick(final View view) {
        final MainActivity activity = MainActivity.instance;
        activity.fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        activity.resetNavHighlights();
        activity.setStatusBarColor(R.color.status_bar_back);
        activity.fragmentTransaction.replace(R.id.your_placeholder, new MediaListFragment());
        // Back pops the replace and shows the screen where the tag was tapped again.
        activity.fragmentTransaction.addToBackStack(null);
        activity.toolbar.setVisibility(View.VISIBLE);
        try {
            // commit throws if the activity has already saved its state; this is only logged, and
            // the filter below is still set.
            activity.fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppState.filterValue = this.tag;
        AppState.filterType = "TagItem";

    }
}
