package com.mitaza.splash.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that forwards every size change to an optional listener after the superclass has
 * handled it.
 */
public class ResizeCallbackImageView extends ImageView {

    public OnSizeChangedListener sizeChangedListener;

    public interface OnSizeChangedListener {
        void onSizeChanged2(int w, int h, int order, int prevh);
    }

    public ResizeCallbackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int order, int prevh) {
        super.onSizeChanged(w, h, order, prevh);

        // Called with the same four values the superclass received; with no listener set, only the
        // superclass handling runs.
        if (null != sizeChangedListener) {
            sizeChangedListener.onSizeChanged2(w, h, order, prevh);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

}
