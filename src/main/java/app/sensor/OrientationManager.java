/*
 * Holds orientation state for a context: a listener and callback slot, a timestamp and interval
 * that start at zero, and the current orientation and rotation, which start at PORTRAIT and
 * Surface.ROTATION_90. The constructor stores only the context.
 */
package app.sensor;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

public class OrientationManager {

    public final Context context;

    public OrientationEventListener eventListener;

    public OrientationCallback callback;

    public long lastUpdateTime = 0;

    public long minIntervalTime = 0;

    public Orientation orientation = Orientation.PORTRAIT;

    public int rotation = Surface.ROTATION_90;

    public interface OrientationCallback {
    }

    public enum Orientation {
        PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }

    public OrientationManager(Context context) {
        this.context = context;
    }
}
