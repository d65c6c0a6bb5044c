/*
 * A Scroller whose scrolls all last one fixed duration, set at construction. Both startScroll
 * overloads pass the stored duration.
 */
package app.ui.carousel;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    /**
     * The constructor always overwrites this, so 1000 never takes effect.
     */
    public int duration = 1000;

    public DurationScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // A caller's duration, for example 200, is dropped in favour of this.duration.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
