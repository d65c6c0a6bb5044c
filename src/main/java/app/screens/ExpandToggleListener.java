/*
 * A clickable text span that switches a MediaItemFragment text between its full and shortened
 * form. A click puts the full text stored in the TextView's tag back into the view, then asks the
 * fragment to append the opposite link. The showFull flag decides which link is appended.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import app.image.LinkSpan;

public class ExpandToggleListener extends LinkSpan {
    public final boolean showFull;
    public final MediaItemFragment target;
    public final TextView textView;

    public ExpandToggleListener(MediaItemFragment target, boolean underline, boolean showFull, TextView textView) {
        super(underline);
        this.target = target;
        this.showFull = showFull;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        // The tag must hold the text, since a null tag throws here. Reassigning the same layout
        // params requests a new layout pass. When showFull is true, appendReadMore gets -1 and a
        // collapse label; when false, it gets 3 and an expand label.
        if (showFull) {
            // Show full version
            textView.setLayoutParams(textView.getLayoutParams());
            textView.setText(
                    textView.getTag().toString(),

                    TextView.BufferType.SPANNABLE);

            textView.invalidate();


            target.appendReadMore(-1, "مشاهده متن کمتر", false);
        } else {
            // Show short version
            textView.setLayoutParams(textView.getLayoutParams());
            textView.setText(
                    textView.getTag().toString(),
                    TextView.BufferType.SPANNABLE);

            textView.invalidate();


            target.appendReadMore(3, ".. مشاهده بیشتر", true);
        }
    }
}
