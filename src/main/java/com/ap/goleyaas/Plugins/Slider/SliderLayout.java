package com.ap.goleyaas.Plugins.Slider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.image.slider.ItemProvider;
import app.image.slider.animation.SlideAnimation;
import app.image.slider.pager.SlidePager;
import app.ui.carousel.CarouselAdapter;

/**
 * A banner slider: a pager of slides with a row of dots marking the slide shown. Its children are
 * built here, not inflated. Slides go into adapter.slides, followed by adapter.notifyChanged().
 */
public class SliderLayout extends FrameLayout {

    /**
     * How a page moves while it scrolls.
     */
    public enum Transformer {
        /**
         * Pages slide side by side unchanged.
         */
        Default {
            // Resets pivot and scale, so pages left scaled by Accordion are whole again after
            // switching back to this transformer.
            @Override
            public void transformPage(View page, float position) {
                page.setPivotX(page.getWidth() / 2f);
                page.setScaleX(1f);
            }
        },
        /**
         * The leaving page folds towards its outer edge while the coming page unfolds from its
         * edge. Example: halfway (position -0.5) the left page is half its width, pinned at its left
         * edge.
         */
        Accordion {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(1f, Math.abs(position));
                // Left of centre the page shrinks towards its left edge; right of centre it
                // shrinks towards its right edge.
                page.setPivotX(position < 0 ? 0f : page.getWidth());
                page.setScaleX(1f - distance);
            }
        };

        public abstract void transformPage(View page, float position);
    }

    /**
     * Where the row of dots sits.
     */
    public enum IndicatorPosition {
        Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM),
        Left_Bottom(Gravity.LEFT | Gravity.BOTTOM),
        Right_Bottom(Gravity.RIGHT | Gravity.BOTTOM),
        Center_Top(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        public final int gravity;

        IndicatorPosition(int gravity) {
            this.gravity = gravity;
        }
    }

    public static final int SELECTED_DOT_COLOR = Color.WHITE;
    /**
     * Dots that are not selected are semi-transparent white.
     */
    public static final int DOT_COLOR = 0x88FFFFFF;

    public SlidePager pager;
    public ItemProvider adapter;
    public CarouselAdapter pagerAdapter;
    public LinearLayout indicatorRow;

    public Transformer transformer = Transformer.Default;
    public SlideAnimation customAnimation;
    public IndicatorPosition indicatorPosition = IndicatorPosition.Center_Bottom;

    /**
     * Time in ms each slide stays during auto-cycling.
     */
    public long duration = 4000L;

    /**
     * True once startAutoCycle() is called; cycling then runs while the slider is attached.
     */
    public boolean autoCycle;

    public final Handler cycleHandler = new Handler(Looper.getMainLooper());

    public final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            // With one slide or none there is nothing to move to; the timer keeps running so that
            // slides added later start cycling.
            if (adapter.getCount() > 1) {
                // Always moves forward. The pager counts pages without end, so the last slide is
                // followed by the first.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
            // The task posts itself again on every run, so it repeats until its callbacks are
            // removed.
            cycleHandler.postDelayed(this, duration);
        }
    };

    public SliderLayout(Context context) {
        super(context);
        init(context);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // The provider reports changes through the pager adapter, so the two are linked before any
        // slide is added.
        adapter = new ItemProvider();
        pagerAdapter = new CarouselAdapter(adapter);
        adapter.pagerAdapter = pagerAdapter;

        pager = new SlidePager(context);
        // A generated id, since the layout is built in code; it lets the pager's state be saved
        // with the view hierarchy.
        pager.setId(View.generateViewId());
        pager.setAdapter(pagerAdapter);
        // true reverses the order in which pages are drawn.
        pager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The field is read on every call, so setPresetTransformer takes effect on the
                // next frame without registering again.
                transformer.transformPage(page, position);
                if (customAnimation != null) {
                    customAnimation.onPageMove(page, position);
                }
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicatorRow = new LinearLayout(context);
        indicatorRow.setOrientation(LinearLayout.HORIZONTAL);
        // Added after the pager, so the dots are drawn on top of the slides.
        addView(indicatorRow, indicatorLayoutParams());

        pager.pageChangeListeners.add(new SlidePager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The dots change only once a page is selected.
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The dots change only once a page is selected.
            }
        });

        // The pages already built keep their old views when the slides change, so they are
        // built again and the dots are redrawn for the new number of slides.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pager.reloadPages();
                buildIndicator();
            }
        });
    }

    public LayoutParams indicatorLayoutParams() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, indicatorPosition.gravity);
        // 8 dp on every side; at density 2 that is 16 px.
        int margin = dp(8);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setPresetTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void setPresetIndicator(IndicatorPosition position) {
        indicatorPosition = position;
        // New params are set so the row moves to the new gravity at once.
        indicatorRow.setLayoutParams(indicatorLayoutParams());
    }

    public void setCustomAnimation(SlideAnimation animation) {
        customAnimation = animation;
    }

    /**
     * @param duration time in ms each slide stays during auto-cycling
     */
    public void setDuration(long duration) {
        this.duration = duration;
        if (autoCycle) {
            // Restarted so the new time applies now, not after the wait already pending.
            restartCycle();
        }
    }

    public void startAutoCycle() {
        autoCycle = true;
        restartCycle();
    }

    public void restartCycle() {
        // The pending run is removed first, so repeated calls never queue two cycles.
        cycleHandler.removeCallbacks(cycleTask);
        cycleHandler.postDelayed(cycleTask, duration);
    }

    /**
     * Through the observer registered in init(), notifyChanged rebuilds the pages and clears the
     * dots.
     */
    public void removeAllSlides() {
        adapter.slides.clear();
        adapter.notifyChanged();
    }

    /**
     * One dot per slide; the dot of the slide shown is filled white.
     */
    public void buildIndicator() {
        indicatorRow.removeAllViews();
        int count = adapter.getCount();
        // A single slide needs no dots.
        if (count < 2) {
            return;
        }
        // Each dot is 7 dp wide with 3 dp on each side, so it takes 13 dp. Five slides take 65 dp.
        int size = dp(7);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(dp(3), 0, dp(3), 0);
            indicatorRow.addView(dot, params);
        }
        updateIndicator();
    }

    public void updateIndicator() {
        int count = indicatorRow.getChildCount();
        if (count == 0) {
            return;
        }
        // The pager counts pages without end; the slide shown is the page number modulo the
        // number of slides, as in CarouselAdapter.
        int selected = pager.getCurrentItem() % count;
        for (int i = 0; i < count; i++) {
            // Each dot gets a new oval on every update, so no two dots share a drawable.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            indicatorRow.getChildAt(i).setBackground(shape);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycle) {
            // Resumes a cycle that stopped when the slider was detached.
            restartCycle();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Only the timer stops; autoCycle stays set so cycling resumes when attached again.
        cycleHandler.removeCallbacks(cycleTask);
        super.onDetachedFromWindow();
    }
}
