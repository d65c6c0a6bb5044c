package app.ui.adapter;

import android.view.View;

import b.m.b.BackStackRecord;
import b.m.b.FragmentTransaction;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.Objects;

import app.cache.AppState;
import app.screens.MediaListFragment;

/**
 * Opens the list screen for a section's "more" button and stores the filter in AppState.
 */
public class YearClickListener implements View.OnClickListener {
    public final SectionAdapter owner;
    public final String title;

    public YearClickListener(final SectionAdapter owner, final String title) {
        this.owner = owner;
        this.title = title;
    }

    @Override
    public void onClick(final View view) {
        final MainActivity activity = MainActivity.instance;
        activity.transaction = new BackStackRecord(activity.p());
        // A fragment already tagged "year" takes one of two paths depending on its state. Without
        // one, a MediaListFragment is added under the "year" tag.
        if (activity.p().I("year") != null) {
            Objects.requireNonNull(activity.p().I("year"));
            if (activity.p().I("year").N()) {
                FragmentTransaction transaction = activity.transaction;
                Objects.requireNonNull(activity.p().I("year"));
                transaction.j(activity.p().I("year"));
            } else {
                activity.transaction.b(R.id.your_placeholder, MediaListFragment.class, null, "year");
            }
        } else {
            activity.transaction.b(R.id.your_placeholder, MediaListFragment.class, null, "year");
        }
        activity.transaction.d(null);
        FragmentTransaction transaction3 = activity.transaction;
        transaction3.r = true;
        transaction3.e();
        activity.resetNavHighlights();
        activity.setStatusBarColor(R.color.status_bar_back);
        activity.toolbar.setVisibility(View.VISIBLE);
        // The filter value is read from the owner's category field at click time. The filter type
        // is this section's title.
        AppState.filterValue = this.owner.category;
        AppState.filterType = this.title;
    }
}
