/*
 * Click listener set on each loading indicator; it ignores the adapter passed in, keeps no state,
 * and does nothing on click.
 */
package app.config;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class IndicatorClickListener implements View.OnClickListener {
    public IndicatorClickListener(RecyclerView.Adapter adapter) {
    }
    @Override
    public void onClick(View v) {
        // Clicks on the indicator are ignored.
    }
}
