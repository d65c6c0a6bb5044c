/*
 * Clips an image view to a rounded rectangle, inset from its edges, before the image is drawn into
 * it.
 */
package com.ap.goleyaas.Plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundRectCornerImageView extends androidx.appcompat.widget.AppCompatImageView {
    public Path clipPath = new Path();
    public RectF bounds;
    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius = 15.0f;
        float left = 5;
        // For a 100×80 view this gives the rectangle (5, 0, 90, 75) with a corner radius of 15.
        bounds=new RectF(left, 0, getWidth()- 10, getHeight() - 5);
        // The path is reused on every draw, so it is cleared before the new shape is added.
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);


    }

}
