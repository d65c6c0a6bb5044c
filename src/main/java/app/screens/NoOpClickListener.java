package app.screens;

import android.view.View;

/**
 * The listener argument is not stored, and clicks do nothing.
 */
public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(MediaItemFragment.ItemClickListener listener) {
    }

    @Override
    public void onClick(View v) {
        // No-op
    }
}
