/*
 * Base for animated loading drawables: a subclass supplies the ValueAnimators and draws with a
 * shared white, filled, anti-aliased paint. start creates the animators once, attaches any update
 * listener registered for each in the listeners map, and starts them; stop removes the listeners
 * and ends the animators that have started. Bounds are copied on each change so subclasses can lay
 * out from the bounds field, and alpha is kept both in a field and on the paint.
 */
package app.ui.loader;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class LoaderDrawable extends Drawable implements Animatable {

    /**
     * Shared zero-size rectangle used until the first bounds change.
     */
    public static final Rect EMPTY_BOUNDS = new Rect();

    public ArrayList<ValueAnimator> animators;

    /**
     * Set once the animators have been created and never reset, so a later start reuses them.
     */
    public boolean running;

    public final HashMap<ValueAnimator, AnimatorUpdateListener> listeners = new HashMap<ValueAnimator, AnimatorUpdateListener>();

    public int alpha = 255;

    public Rect bounds = EMPTY_BOUNDS;

    public final Paint paint = new Paint();

    public LoaderDrawable() {
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Style.FILL);
        this.paint.setAntiAlias(true);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void draw(final Canvas canvas) {
        drawContent(canvas, this.paint);
    }

    public abstract void drawContent(Canvas canvas, Paint paint);

    public void setAlpha(final int alpha) {
        this.alpha = alpha;
        this.paint.setAlpha(alpha);
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // A new Rect is made so later changes to the passed object do not alter the stored bounds.
        this.bounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public boolean isRunning() {
        if (this.animators == null) {
            return false;
        }
        // The loop returns on its first pass, so only the first animator's state is reported.
        for (final ValueAnimator animator : this.animators) {
            return animator.isRunning();
        }
        return false;
    }

    public void start() {
        // createAnimators runs only on the first start; later starts restart the same list.
        if (!this.running) {
            this.animators = createAnimators();
            this.running = true;
        }
        if (this.animators == null) {
            return;
        } else {
            // only the first animator is checked to see whether they were already started
            Iterator<ValueAnimator> iterator = this.animators.iterator();
            if (iterator.hasNext() && iterator.next().isStarted()) {
                return;
            }
            for (int i = 0; i < this.animators.size(); i++) {
                final ValueAnimator animator = this.animators.get(i);
                // Listeners are attached again on each start because stop removes all update
                // listeners.
                final AnimatorUpdateListener listener = this.listeners.get(animator);
                if (listener != null) {
                    animator.addUpdateListener(listener);
                }
                animator.start();
            }
            invalidateSelf();
        }
    }

    public void stop() {
        if (this.animators != null) {
            this.animators.forEach(animator -> {
                if (animator != null && animator.isStarted()) {
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            });
        }
    }

    public abstract ArrayList<ValueAnimator> createAnimators();
}
