/*
 * Gives a UniversalVideoView a bottom control bar with a play/pause button and a full-screen
 * toggle. A tap on either button acts on the linked video, then shows the bar again with a
 * three-second timer. setVideoView links the video and sets both button labels to match it. A
 * main-thread handler runs the delayed hide. Each show and hide first cancels the pending hide, so
 * at most one hide is ever queued, and detaching from the window cancels it too.
 */
package com.ap.goleyaas.Plugins.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The control bar over a UniversalVideoView: a play/pause button and a full-screen toggle. The bar
 * (controllerView) is built here, not inflated; show() and hide() change only the bar, not this
 * layout.
 */
public class UniversalMediaController extends FrameLayout {

    /**
     * Button labels; updatePlayPause and setFullscreenState switch between these pairs.
     */
    public static final String PLAY_TEXT = "پخش";
    public static final String PAUSE_TEXT = "توقف";
    public static final String FULLSCREEN_TEXT = "تمام صفحه";
    public static final String EXIT_FULLSCREEN_TEXT = "خروج از تمام صفحه";

    /**
     * Time in ms the bar stays after a button press.
     */
    public static final int DEFAULT_TIMEOUT = 3000;

    public LinearLayout controllerView;
    public Button playPauseButton;
    public Button fullscreenButton;
    public UniversalVideoView videoView;

    /**
     * Tied to the main looper so the delayed hide runs on the UI thread that owns the bar's views.
     */
    public final Handler hideHandler = new Handler(Looper.getMainLooper());

    public final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public UniversalMediaController(Context context) {
        super(context);
        init(context);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UniversalMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        controllerView = new LinearLayout(context);
        controllerView.setOrientation(LinearLayout.HORIZONTAL);
        controllerView.setGravity(Gravity.CENTER_VERTICAL);
        // Translucent black behind the buttons keeps the white labels readable over the video.
        controllerView.setBackgroundColor(0x99000000);

        playPauseButton = new Button(context);
        playPauseButton.setText(PLAY_TEXT);
        playPauseButton.setTextColor(Color.WHITE);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) {
                    return;
                }
                // The label is not set here: show(DEFAULT_TIMEOUT) below calls updatePlayPause,
                // which reads isPlaying after the pause or start.
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                // Each press restarts the three-second timer, so the bar stays while the user
                // keeps pressing.
                show(DEFAULT_TIMEOUT);
            }
        });

        fullscreenButton = new Button(context);
        fullscreenButton.setText(FULLSCREEN_TEXT);
        fullscreenButton.setTextColor(Color.WHITE);
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) {
                    return;
                }
                // This only asks the video to switch; the toggle's label changes only when
                // setFullscreenState is called.
                videoView.setFullscreen(!videoView.isFullscreen());
                show(DEFAULT_TIMEOUT);
            }
        });

        controllerView.addView(playPauseButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The space between pushes the toggle to the far end of the bar.
        controllerView.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));
        controllerView.addView(fullscreenButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(controllerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Called by UniversalVideoView.setMediaController.
     */
    public void setVideoView(UniversalVideoView view) {
        videoView = view;
        updatePlayPause();
        // With a null view the toggle offers full screen.
        setFullscreenState(view != null && view.isFullscreen());
    }

    /**
     * Shows the bar, and hides it after timeoutMs; 0 or less keeps it until hide().
     */
    public void show(int timeoutMs) {
        controllerView.setVisibility(View.VISIBLE);
        updatePlayPause();
        // Dropping the older pending hide lets each show set a new deadline; show(3000) at 0 ms
        // followed by show(3000) at 2000 ms hides the bar at 5000 ms, not 3000 ms.
        hideHandler.removeCallbacks(hideTask);
        if (timeoutMs > 0) {
            hideHandler.postDelayed(hideTask, timeoutMs);
        }
    }

    public void hide() {
        hideHandler.removeCallbacks(hideTask);
        controllerView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        // Only the bar's visibility counts here; after hide() it is GONE, so this returns false.
        return controllerView.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        // A showing bar goes away at once; a hidden one appears with the default timeout.
        if (isShowing()) {
            hide();
        } else {
            show(DEFAULT_TIMEOUT);
        }
    }

    /**
     * The play button offers to pause while the video plays and to play otherwise.
     */
    public void updatePlayPause() {
        boolean playing = videoView != null && videoView.isPlaying();
        playPauseButton.setText(playing ? PAUSE_TEXT : PLAY_TEXT);
    }

    public void setFullscreenState(boolean fullscreen) {
        fullscreenButton.setText(fullscreen ? EXIT_FULLSCREEN_TEXT : FULLSCREEN_TEXT);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling here keeps the hide task from staying queued on the handler after the view
        // leaves the window.
        hideHandler.removeCallbacks(hideTask);
        super.onDetachedFromWindow();
    }
}
