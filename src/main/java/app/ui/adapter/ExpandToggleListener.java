/*
 * Handles a tap on the read-more link of a comment TextView for ChannelListAdapter. It restores
 * the full text kept in the view's tag. It then points the adapter at this view and has it append
 * the toggle with a line limit, a label and a state flag. The expanded field is fixed per
 * instance, and onClick always passes its opposite.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.image.LinkSpan;

public class ExpandToggleListener extends LinkSpan {

    public final ChannelListAdapter adapter;
    public final TextView textView;
    public final boolean expanded;

    public ExpandToggleListener(ChannelListAdapter adapter, boolean underlineText, boolean expanded, TextView textView) {
        super(underlineText);
        this.adapter = adapter;
        this.expanded = expanded;
        this.textView = textView;
    }

    @Override
    public void onClick(View widget) {
        // Expanded gives limit -1, the "view less" label, and passes false; collapsed gives limit
        // 3, the "view more" label, and passes true.
        int maxLines = -1;
        String toggleText = "";
        boolean expanded = false;
        if (this.expanded) {
            maxLines = -1;
            toggleText = "مشاهده متن کمتر";
            expanded = false;

            // Reassigning the same layout params makes the view request a new layout.
            ViewGroup.LayoutParams params = this.textView.getLayoutParams();
            this.textView.setLayoutParams(params);
            // The tag must hold the full text; a null tag throws here.
            this.textView.setText(this.textView.getTag().toString(), TextView.BufferType.SPANNABLE);
            this.textView.invalidate();
        } else {
            maxLines = 3;
            toggleText = ".. مشاهده بیشتر";
            expanded = true;

            ViewGroup.LayoutParams params = this.textView.getLayoutParams();
            this.textView.setLayoutParams(params);
            this.textView.setText(this.textView.getTag().toString(), TextView.BufferType.SPANNABLE);
            this.textView.invalidate();
        }

        this.adapter.commentText = this.textView; // the adapter acts on the row clicked
        this.adapter.appendReadMore(maxLines, toggleText, expanded);
    }

}
