/*
 * ImageView that reports every size change to one optional listener after the superclass has
 * handled it. Only the (Context, AttributeSet) constructor exists, the one that layout inflation
 * calls.
 */
package com.mitaza.splash.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizeCallbackImageView extends ImageView {

    public OnSizeChangedListener sizeChangedListener;

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public ResizeCallbackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (null != sizeChangedListener) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

}
