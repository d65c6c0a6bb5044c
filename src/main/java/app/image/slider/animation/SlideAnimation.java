package app.image.slider.animation;

import android.view.View;

/**
 * Animates a slide's description while its page moves: the description fades out and sinks as the
 * page leaves the centre, and comes back as the page settles. The slider calls onPageMove from its
 * page transformer, after the preset transformer has moved the page itself.
 */
public class SlideAnimation {

    /**
     * Tag of the description view inside a slide's page view.
     */
    public static final String DESCRIPTION_TAG = "slide_description";

    /**
     * @param page     the page view of one slide
     * @param position the page's place relative to the centre: 0 centred, -1 one page to the left,
     *                 1 one page to the right
     */
    public void onPageMove(View page, float position) {
        View description = page.findViewWithTag(DESCRIPTION_TAG);
        if (description == null) {
            return;
        }
        // Example: halfway out (position 0.5) the description is half transparent and half of its
        // height below its place.
        float distance = Math.min(1f, Math.abs(position));
        description.setAlpha(1f - distance);
        description.setTranslationY(description.getHeight() * distance);
    }
}
