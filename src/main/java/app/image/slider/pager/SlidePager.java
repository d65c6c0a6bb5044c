package app.image.slider.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.carousel.DurationScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The pager of a slider. Every page event is passed to each listener in pageChangeListeners, and
 * each page change scrolls over a fixed time.
 */
public class SlidePager extends ViewPager {

    public static final String TAG = "SlidePager";

    /**
     * Time in ms of one page change, whether started by the slider or by a swipe.
     */
    public static final int PAGE_CHANGE_DURATION = 1000;

    /**
     * The same three calls as ViewPager's listener. Register through pageChangeListeners; the
     * single listener added in init() forwards each event to that list.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public final List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();

    public SlidePager(Context context) {
        super(context);
        init(context);
    }

    public SlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A copy, so a listener may remove itself while being told.
                for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(pageChangeListeners)) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        // Runs from both constructors, so every pager gets the fixed change time.
        setScrollDuration(context, PAGE_CHANGE_DURATION);
    }

    /**
     * ViewPager has no setting for its scroll time, so its private scroller is replaced with one
     * that always takes the given time. If the field cannot be reached, the pager keeps its own
     * scroll times.
     */
    public void setScrollDuration(Context context, int duration) {
        try {
            // The field is looked up by name. Any failure here is only logged.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Every scroll started through this scroller takes duration ms.
            scroller.set(this, new DurationScroller(context, new AccelerateDecelerateInterpolator(), duration));
        } catch (Exception e) {
            Log.w(TAG, "Page change time not set", e);
        }
    }

    /**
     * Throws away every page and builds them again from the adapter, starting at page 0. Used
     * when the slides change, because the adapter reports every built page as unchanged.
     */
    public void reloadPages() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // Setting the same adapter again drops all built pages and goes back to page 0. With
            // no adapter there is nothing to rebuild.
            setAdapter(adapter);
        }
    }
}
