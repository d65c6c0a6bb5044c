// Stand-in for the FadeInTextView library (believe.cht.fadeintextview), written for this app: only the members the app calls.
package believe.cht.fadeintextview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import text.span.AlphaSpan;

/**
 * A TextView whose text appears letter by letter: each letter carries an AlphaSpan whose alpha
 * goes from 0 to 1 over letterDuration milliseconds, one letter after the other.
 */
public class TextView extends android.widget.TextView {

    private boolean ready;
    private int letterDuration = 50;
    private TextViewListener listener;
    private AlphaSpan[] spans;
    private ValueAnimator animator;

    public TextView(Context context) {
        super(context);
        ready = true;
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ready = true;
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ready = true;
    }

    public void setLetterDuration(int letterDuration) {
        this.letterDuration = letterDuration;
    }

    public void setListener(TextViewListener listener) {
        this.listener = listener;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The superclass constructor sets the text before this class is set up: shown as is.
        if (!ready || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        SpannableString spannable = new SpannableString(text);
        spans = new AlphaSpan[text.length()];
        for (int i = 0; i < spans.length; i++) {
            spans[i] = new AlphaSpan();
            spannable.setSpan(spans[i], i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(spannable, BufferType.SPANNABLE);

        final AlphaSpan[] letters = spans;
        final ValueAnimator fade = ValueAnimator.ofFloat(0f, letters.length);
        fade.setDuration((long) letterDuration * letters.length);
        fade.setInterpolator(new LinearInterpolator());
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showUpTo((Float) animation.getAnimatedValue(), letters);
            }
        });
        fade.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                showUpTo(letters.length, letters);
                if (listener != null) {
                    listener.onTextFinish();
                }
            }
        });
        animator = fade;
        fade.start();
    }

    /** Letter i is hidden before progress i, fully shown from progress i + 1. */
    private void showUpTo(float progress, AlphaSpan[] letters) {
        for (int i = 0; i < letters.length; i++) {
            letters[i].alpha = Math.max(0f, Math.min(1f, progress - i));
        }
        invalidate();
    }
}
