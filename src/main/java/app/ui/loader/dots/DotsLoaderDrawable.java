/*
 * Draws three dots in a row, centred in the bounds. Each dot pulses in scale from 1.0 to 0.3 and
 * back every 750 ms, and the dots start 120, 240 and 360 ms after start, left to right. Each
 * listener writes its dot's scale into scales and invalidates, and the next draw reads those
 * scales.
 */
package app.ui.loader.dots;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.loader.LoaderDrawable;

import java.util.ArrayList;

public class DotsLoaderDrawable extends LoaderDrawable {

    public final float[] scales = new float[]{1.0f, 1.0f, 1.0f};

    @Override
    public void drawContent(final Canvas canvas, final Paint paint) {
        // The row is six radii plus two 4-pixel gaps wide; a 100-pixel square gives a radius of
        // (100 - 8) / 6 ≈ 15.33.
        final float radius = (Math.min(this.bounds.width(), this.bounds.height()) - 8.0f) / 6.0f;
        // x is the first dot's centre, one diameter plus one gap left of the middle, so the middle
        // dot sits at the centre.
        final float x = this.bounds.left + this.bounds.width() / 2 - (2.0f * radius + 4.0f);
        final float y = this.bounds.top + this.bounds.height() / 2;
        for (int i = 0; i < 3; ++i) {
            canvas.save();
            canvas.translate(i * 2.0f * radius + x + i * 4.0f, y);
            canvas.scale(this.scales[i], this.scales[i]);
            canvas.drawCircle(0.0f, 0.0f, radius, paint);
            canvas.restore();
        }
    }

    public ArrayList<ValueAnimator> createAnimators() {
        final ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();
        final int[] delays = new int[]{120, 240, 360};
        for (int j = 0; j < 3; ++j) {
            final int index = j;
            final ValueAnimator scaleAnim = ValueAnimator.ofFloat(new float[]{1.0f, 0.3f, 1.0f});
            scaleAnim.setDuration(750L);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[j]);
            final AnimatorUpdateListener listener = new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    DotsLoaderDrawable.this.invalidateSelf();
                }
            };
            this.listeners.put(scaleAnim, listener);
            animators.add(scaleAnim);
        }
        return animators;
    }
}
