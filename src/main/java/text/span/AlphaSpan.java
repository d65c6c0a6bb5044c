package text.span;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class AlphaSpan extends CharacterStyle implements UpdateAppearance {

    public float alpha = 0.0f;

    // Replaces the alpha channel of the paint colour with this span's alpha.
    @Override
    public void updateDrawState(TextPaint ds) {
        // Alpha is expected in 0..1; 0.5 gives (int)127.5 = 127 in the top byte, and RGB is kept.
        ds.setColor((((int) (alpha * 255)) << 24) | (ds.getColor() & 0xffffff));
    }
}
