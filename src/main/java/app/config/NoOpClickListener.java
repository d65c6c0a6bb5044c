/*
 * A click listener that does nothing; its constructor ignores the adapter it is given.
 */
package app.config;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(RecyclerView.Adapter adapter) {
    }

    @Override
    public void onClick(View view) {

    }
}
