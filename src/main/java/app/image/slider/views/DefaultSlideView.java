/*
 * Builds a new page view each time the pager asks: a frame holding the picture, scaled by the
 * slide's scale type, and an optional one-line caption over a dark band. It also installs
 * SlideView.bindClick's tap handler, which reports the slide to its listener.
 */
package app.image.slider.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.AppState;
import app.image.slider.animation.SlideAnimation;

import java.net.URI;

/**
 * A slide showing its picture, loaded through the app's ImageLoader from the path of imageUrl, with
 * the description in a band along the bottom.
 */
public class DefaultSlideView extends SlideView {

    /**
     * Shown until the picture arrives, and kept when it cannot be loaded.
     */
    public static final int PLACEHOLDER = android.R.color.darker_gray;

    public DefaultSlideView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout root = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType.imageScaleType);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (description != null && !description.isEmpty()) {
            TextView text = new TextView(context);
            // SlideAnimation.onPageMove finds the caption by this tag; without it the caption
            // would not fade or sink while pages move.
            text.setTag(SlideAnimation.DESCRIPTION_TAG);
            text.setText(description);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setBackgroundColor(0x88000000);
            // 8 dp turned into pixels; at density 2.0 this gives 16 px on the sides and 8 px above
            // and below.
            int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding / 2, padding, padding / 2);
            text.setSingleLine(true);
            root.addView(text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        bindClick(root);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Only the raw path of the URL is handed to the loader, so the scheme, host and query
            // are dropped, and the placeholder shows until the picture arrives.
            AppState.imageLoader.display(URI.create(imageUrl).getRawPath(), image, PLACEHOLDER, true);
        } else {
            image.setImageResource(PLACEHOLDER);
        }
        return root;
    }
}
