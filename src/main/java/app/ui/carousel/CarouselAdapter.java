/*
 * Pages a carousel endlessly by reporting Integer.MAX_VALUE pages to the ViewPager and mapping
 * each page position onto the provider's slides with a modulo. Views come straight from the
 * slides; they are added on instantiate and removed on destroy, and no paging state is saved or
 * restored.
 */
package app.ui.carousel;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.image.slider.ItemProvider;

public class CarouselAdapter extends PagerAdapter {
    public final ItemProvider source;

    public CarouselAdapter(ItemProvider source) {
        this.source = source;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * position%getRealCount()
     * 左右都可以无限滑动
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With no slides, nothing is added and null is returned, so destroyItem must also skip
        // removal.
        if (getRealCount() == 0) {
            return null;
        }

        // With 3 slides, position 7 maps to slide 7 % 3 = 1.
        View view = source.slides.get(position % getRealCount()).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (getRealCount() == 0) {
            return;
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object from instantiateItem is the view itself, so identity is enough.
        return view == object;
    }

    @Override
    public void startUpdate(final ViewGroup container) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
    }

    public int getRealCount() {
        return source.getCount();
    }

}
