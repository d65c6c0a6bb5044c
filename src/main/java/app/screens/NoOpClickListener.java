/*
 * A click listener whose onClick does nothing; the listener passed to its constructor is neither
 * stored nor called.
 */
package app.screens;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(View.OnClickListener listener) {
    }

    @Override
    public void onClick(View v) {
        // No-op
    }
}
