package app.image.slider;

import androidx.viewpager.widget.PagerAdapter;

import app.image.slider.views.SlideView;

import java.util.ArrayList;

/**
 * The slides of a slider. Whoever changes the list calls notifyChanged() so the pager adapter
 * showing them rebuilds its pages.
 */
public class ItemProvider {

    /**
     * The pager adapter reads this list. Changes show only after notifyChanged().
     */
    public ArrayList<SlideView> slides = new ArrayList<SlideView>();

    /**
     * The adapter that shows these slides; set by the slider that owns this provider.
     */
    public PagerAdapter pagerAdapter;

    public int getCount() {
        return slides.size();
    }

    public void notifyChanged() {
        // Changes made before an adapter is attached are not reported.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
