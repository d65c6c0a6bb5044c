package app.image.slider.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.slider.animation.SlideAnimation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A slide showing its picture, loaded from imageUrl (a full address), with the description in a
 * band along the bottom.
 */
public class DefaultSlideView extends SlideView {

    public static final String TAG = "DefaultSlideView";

    /**
     * Shown until the picture arrives, and kept when it cannot be loaded.
     */
    public static final int PLACEHOLDER = android.R.color.darker_gray;

    /**
     * Daemon threads, so pending picture downloads never keep the process alive.
     */
    public static final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "slide-picture");
            thread.setDaemon(true);
            return thread;
        }
    });

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The loaded picture, kept so that later page views of this slide show it at once.
     */
    public Bitmap bitmap;

    public boolean loading;

    /**
     * Page views built while the picture is still loading; they get it when it arrives.
     */
    public final ArrayList<ImageView> waitingViews = new ArrayList<ImageView>();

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
            text.setTag(SlideAnimation.DESCRIPTION_TAG);
            text.setText(description);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setBackgroundColor(0x88000000);
            int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding / 2, padding, padding / 2);
            text.setSingleLine(true);
            root.addView(text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        bindClick(root);
        showPicture(image);
        return root;
    }

    /**
     * Runs on the UI thread. Starts one download for all page views waiting for the picture.
     */
    public void showPicture(ImageView image) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            return;
        }
        image.setImageResource(PLACEHOLDER);
        if (imageUrl == null || imageUrl.isEmpty()) {
            return;
        }
        waitingViews.add(image);
        if (loading) {
            return;
        }
        loading = true;
        final String url = imageUrl;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = download(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // On failure the placeholder stays, and the next page view of this slide
                        // tries again.
                        if (result != null) {
                            bitmap = result;
                            for (ImageView view : waitingViews) {
                                view.setImageBitmap(result);
                            }
                        }
                        waitingViews.clear();
                    }
                });
            }
        });
    }

    /**
     * Runs on a loader thread. Returns null when the picture cannot be fetched or decoded.
     */
    public static Bitmap download(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Slide picture " + address + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot load slide picture " + address, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
