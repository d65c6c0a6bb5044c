// Stand-in for the ViewAnimator animation-chain library, written for this app: only the members the app calls.
package viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an animation chain: every builder added here plays together in one AnimatorSet.
 * When the set ends (not when it is cancelled) the next step starts, so linked steps run in
 * sequence. Starting a step that still has a previous one starts the head of the chain instead.
 */
public class ViewAnimator {

    public long duration = 3000L;
    public AnimatorSet animatorSet;
    public ViewAnimator prev;
    public ViewAnimator next;
    private final List<AnimationBuilder> builders = new ArrayList<>();

    public AnimationBuilder addAnimation(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        builders.add(builder);
        return builder;
    }

    public ViewAnimator start() {
        if (prev != null) {
            prev.start();
            return this;
        }
        List<Animator> animators = new ArrayList<>();
        View waitView = null;
        for (AnimationBuilder builder : builders) {
            if (builder.interpolator != null) {
                for (Animator animator : builder.animatorList) {
                    animator.setInterpolator(builder.interpolator);
                }
            }
            animators.addAll(builder.animatorList);
            if (waitView == null && builder.waitForHeight && builder.views.length > 0) {
                waitView = builder.views[0];
            }
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && next != null) {
                    next.prev = null;
                    next.start();
                }
            }
        });
        animatorSet = set;
        if (waitView != null && waitView.getHeight() == 0) {
            // Values that depend on the view's size are only right once it is laid out.
            final View view = waitView;
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (animatorSet == set) {
                        set.start();
                    }
                    return true;
                }
            });
        } else {
            set.start();
        }
        return this;
    }

    /** Stops this step and every step after it; a cancelled step does not start its next one. */
    public void cancel() {
        AnimatorSet set = animatorSet;
        animatorSet = null;
        if (set != null) {
            set.cancel();
        }
        if (next != null) {
            next.cancel();
            next = null;
        }
    }
}
