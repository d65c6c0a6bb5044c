/*
 * Clickable text span drawn in fixed blue, #1b76d3, underlined per the constructor flag. Clicking
 * it does nothing.
 */
package app.image;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public boolean underline = true;

    public LinkSpan(boolean underline) {
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(underline);
        ds.setColor(Color.parseColor("#1b76d3"));
    }

    @Override
    public void onClick(View v) {

    }

}
