/*
 * Opens the media list screen tagged "year" from a section's more button and points the shared
 * filter at that section. If a "year" fragment exists and is added, it is shown; otherwise a new
 * MediaListFragment is added under that tag. The transaction goes on the back stack with
 * reordering allowed, and then the navigation highlights, status bar and toolbar are reset.
 */
package app.ui.adapter;

import android.view.View;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import app.cache.AppState;
import app.screens.MediaListFragment;

public class YearClickListener implements View.OnClickListener {
    public final SectionAdapter owner;
    public final String title;
    public final String category;

    public YearClickListener(final SectionAdapter owner, final String title) {
        this.owner = owner;
        this.title = title;
        // Copied when the listener is built, so later binds that change owner.category do not
        // affect it.
        this.category = owner.category;
    }

    @Override
    public void onClick(final View view) {
        final MainActivity activity = MainActivity.instance;
        activity.fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // There are three cases: no "year" fragment adds a new one; one that is added is shown;
        // one that exists but is not added is replaced by a new instance under the same tag.
        if (activity.getSupportFragmentManager().findFragmentByTag("year") != null) {
            if (activity.getSupportFragmentManager().findFragmentByTag("year").isAdded()) {
                activity.fragmentTransaction.show(activity.getSupportFragmentManager().findFragmentByTag("year"));
            } else {
                activity.fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "year");
            }
        } else {
            activity.fragmentTransaction.add(R.id.your_placeholder, MediaListFragment.class, null, "year");
        }
        activity.fragmentTransaction.addToBackStack(null);
        activity.fragmentTransaction.setReorderingAllowed(true);
        activity.fragmentTransaction.commit();
        activity.resetNavHighlights();
        activity.setStatusBarColor(R.color.status_bar_back);
        activity.toolbar.setVisibility(View.VISIBLE);
        // The filter value is the owner's category as it was when this section was bound. The
        // filter type is this section's title.
        AppState.filterValue = this.category;
        AppState.filterType = this.title;
    }
}
