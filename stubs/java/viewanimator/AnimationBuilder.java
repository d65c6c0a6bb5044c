// Stand-in for the ViewAnimator animation-chain library, written for this app: only the members the app calls.
package viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * The animators of one set of views inside a ViewAnimator step.
 */
public class AnimationBuilder {

    public final ViewAnimator viewAnimator;
    public final View[] views;
    public final List<Animator> animatorList = new ArrayList<>();
    /** The step waits until the first view has been laid out before it starts. */
    public boolean waitForHeight;
    /** The values of the next property() call are in dp and are turned into pixels. */
    public boolean nextValuesInDp;
    /** Applied to each animator of this builder when its step starts. */
    public Interpolator interpolator;

    public AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder property(String propertyName, float... values) {
        for (View view : views) {
            animatorList.add(ObjectAnimator.ofFloat(view, propertyName, getValues(values)));
        }
        nextValuesInDp = false;
        return this;
    }

    public float[] getValues(float... values) {
        if (!nextValuesInDp) {
            return values;
        }
        Resources resources = views.length > 0 ? views[0].getResources() : Resources.getSystem();
        float density = resources.getDisplayMetrics().density;
        float[] pixels = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            pixels[i] = values[i] * density;
        }
        return pixels;
    }

    /** Hands each animated value of a ValueAnimator to an update listener, for one view. */
    public static class UpdateForwarder implements ValueAnimator.AnimatorUpdateListener {
        private final AnimationListener.Update update;
        private final View view;

        public UpdateForwarder(AnimationListener.Update update, View view) {
            this.update = update;
            this.view = view;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            update.update(view, (Float) animation.getAnimatedValue());
        }
    }
}
