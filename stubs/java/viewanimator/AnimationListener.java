// Stand-in for the ViewAnimator animation-chain library, written for this app: only the members the app calls.
package viewanimator;

import android.view.View;
import android.widget.TextView;

public class AnimationListener {

    /** Receives each value of a value animation together with the view it runs for. */
    public interface Update<V extends View> {
        /** By default a TextView shows the value (0..1) as a whole percentage. */
        default void update(V view, float value) {
            // The library's update has no body; this default exists only here.
            if (view instanceof TextView) {
                ((TextView) view).setText(Math.round(value * 100) + "%");
            }
        }
    }
}
