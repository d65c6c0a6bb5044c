package com.ap.goleyaas.Plugins.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.ui.loader.LoaderDrawable;
import app.ui.loader.dots.DotsLoaderDrawable;

/**
 * A view that draws one animated loading indicator. The indicator is a LoaderDrawable chosen by
 * name; it runs while the view is attached and visible and stops otherwise.
 */
public class AVLoadingIndicatorView extends View {

    public static final String TAG = "AVLoadingIndicatorView";

    /**
     * Size in dp used when the layout leaves the size to the view (wrap_content).
     */
    public static final int DEFAULT_SIZE_DP = 48;

    public LoaderDrawable indicator;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        // Width and height are still 0 here, so onSizeChanged sets the bounds again.
        setIndicator(new DotsLoaderDrawable());
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndicator(new DotsLoaderDrawable());
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndicator(new DotsLoaderDrawable());
    }

    /**
     * Selects the indicator by name: the short name ("BallPulseIndicator") or a full class name
     * whose last part is a known name, or the full name of a LoaderDrawable subclass. An unknown
     * name is logged and the current indicator stays.
     */
    public void setIndicator(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        LoaderDrawable drawable = createIndicator(name);
        if (drawable == null) {
            Log.w(TAG, "Unknown indicator: " + name);
            return;
        }
        setIndicator(drawable);
    }

    public void setIndicator(LoaderDrawable drawable) {
        // Passing the same drawable again changes nothing and keeps its animation state.
        if (indicator == drawable) {
            return;
        }
        if (indicator != null) {
            // The old drawable is stopped and unhooked, so it no longer redraws this view.
            indicator.stop();
            indicator.setCallback(null);
        }
        indicator = drawable;
        if (drawable != null) {
            // The callback lets the drawable's redraw requests reach this view through
            // invalidateDrawable.
            drawable.setCallback(this);
            updateIndicatorBounds(getWidth(), getHeight());
            updateAnimation();
        }
        invalidate();
    }

    public static LoaderDrawable createIndicator(String name) {
        // The text after the last dot, or the whole name when it has no dot.
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        // "BallPulseIndicator" is the name the layouts and screens use for the three pulsing dots.
        if (shortName.equals("BallPulseIndicator") || shortName.equals("DotsLoaderDrawable")) {
            return new DotsLoaderDrawable();
        }
        // Only a name with a package part is tried as a class, so a bare unknown name gives null.
        // The class needs a no-argument constructor.
        if (name.indexOf('.') > 0) {
            try {
                Class<?> type = Class.forName(name);
                // A class that is not a LoaderDrawable also gives null.
                if (LoaderDrawable.class.isAssignableFrom(type)) {
                    return (LoaderDrawable) type.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Cannot create indicator " + name, e);
            }
        }
        return null;
    }

    public void updateIndicatorBounds(int width, int height) {
        if (indicator == null) {
            return;
        }
        // The drawable draws from its own origin, so the padding is applied by moving the canvas
        // in onDraw and the bounds only carry the inner size.
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        indicator.setBounds(0, 0, innerWidth, innerHeight);
    }

    /**
     * Runs the indicator only while it can be seen: attached to a window and visible.
     */
    public void updateAnimation() {
        if (indicator == null) {
            return;
        }
        // Both the view's own visibility and its window's visibility are checked. A hidden parent
        // is not.
        if (isAttachedToWindow() && getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
            indicator.start();
        } else {
            indicator.stop();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at density 3 the size is 144 px, plus padding. resolveSize then keeps it within
        // the parent's limit, or uses the exact size when the parent sets one.
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIndicatorBounds(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator == null) {
            return;
        }
        // Saved and restored, so the translation does not stay on the canvas for later drawing.
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        indicator.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Lets the view accept frame scheduling and redraws from the indicator.
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == indicator) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        if (indicator != null) {
            // Always stopped on detach. onAttachedToWindow starts it again if the view is visible.
            indicator.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The View constructor can report visibility before this class has set its indicator.
        if (changedView == this) {
            updateAnimation();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // updateAnimation checks window visibility, so a change here may start or stop the
        // indicator.
        updateAnimation();
    }
}
