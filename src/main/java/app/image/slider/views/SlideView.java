package app.image.slider.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.image.slider.ItemProvider;

/**
 * One slide of a slider: its picture, description, link and click listener. getView() builds the
 * page view; the pager may ask for it more than once, so each call returns a new view.
 */
public abstract class SlideView {

    /**
     * Maps each choice to an ImageView scale type. The default, Fit, stretches the picture to fill
     * the page.
     */
    public enum ScaleType {
        Fit(ImageView.ScaleType.FIT_XY),
        CenterCrop(ImageView.ScaleType.CENTER_CROP),
        CenterInside(ImageView.ScaleType.CENTER_INSIDE);

        public final ImageView.ScaleType imageScaleType;

        ScaleType(ImageView.ScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
        }
    }

    public interface OnSlideClickListener {
        void onSliderClick(SlideView slider);
    }

    public final Context context;
    public String description;
    public String imageUrl;
    public ScaleType scaleType = ScaleType.Fit;
    public String link;
    public OnSlideClickListener clickListener;
    public Bundle extras;
    public ItemProvider provider;

    public SlideView(Context context) {
        this.context = context;
    }

    public abstract View getView();

    /**
     * Makes a tap on the page view report this slide to the click listener.
     */
    public void bindClick(View view) {
        // clickListener is read at tap time. A listener set after the view is built still receives
        // taps; with none set, a tap does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSliderClick(SlideView.this);
                }
            }
        });
    }
}
