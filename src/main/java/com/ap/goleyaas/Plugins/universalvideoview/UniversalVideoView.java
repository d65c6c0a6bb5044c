package com.ap.goleyaas.Plugins.universalvideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A VideoView that reports playback start, pause, buffering and full-screen changes to a
 * VideoViewCallback, and drives a UniversalMediaController.
 */
public class UniversalVideoView extends VideoView {

    public interface VideoViewCallback {
        /**
         * The view entered (true) or left (false) full screen; the screen resizes its layout.
         */
        void onFullscreenChange(boolean isFullscreen);

        /**
         * Playback was paused. The player is null while no video has been prepared.
         */
        void onPlaybackPause(MediaPlayer player);

        /**
         * Playback started or resumed. The player is null while no video has been prepared.
         */
        void onPlaybackStart(MediaPlayer player);

        void onBufferingBegin(MediaPlayer player);

        void onBufferingFinish(MediaPlayer player);
    }

    public UniversalMediaController mediaController;
    public VideoViewCallback callback;
    /**
     * Only records the state. Resizing is left to the callback's onFullscreenChange.
     */
    public boolean fullscreen;

    /**
     * The player of the current video, known once it is prepared.
     */
    public MediaPlayer player;

    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnInfoListener infoListener;
    public MediaPlayer.OnCompletionListener completionListener;

    /**
     * Set by suspendPlayback(): the player is released, and start() opens the video again at
     * suspendedPosition.
     */
    public boolean suspended;
    public int suspendedPosition;

    public UniversalVideoView(Context context) {
        super(context);
        init();
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * VideoView keeps one listener of each kind; this view holds its own in each slot and passes
     * the events on to the listeners set through the setters below.
     */
    public void init() {
        // The super setters are used because this class's own overrides only store the outer
        // listener. Calling them here would install nothing on VideoView.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so start and pause callbacks can hand out the player.
                player = mp;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        // A listener that sets its own info listener on the prepared player replaces this one, and
        // the buffering callbacks then stop for that player.
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (callback != null) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        callback.onBufferingBegin(mp);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        callback.onBufferingFinish(mp);
                    }
                }
                // The event counts as handled only if the outer listener says so. The buffering
                // callbacks never mark it handled.
                return infoListener != null && infoListener.onInfo(mp, what, extra);
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player has stopped at the end, so the button goes back to offering play.
                if (mediaController != null) {
                    mediaController.updatePlayPause();
                }
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setMediaController(UniversalMediaController controller) {
        // The old controller is detached so its buttons stop driving this view. Setting the same
        // controller again does not reset it.
        if (mediaController != null && mediaController != controller) {
            mediaController.setVideoView(null);
        }
        mediaController = controller;
        if (controller != null) {
            controller.setVideoView(this);
        }
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        this.callback = callback;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Nothing checks for an unchanged value. The controller and callback are told on every call.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (mediaController != null) {
            mediaController.setFullscreenState(fullscreen);
        }
        if (callback != null) {
            callback.onFullscreenChange(fullscreen);
        }
    }

    /**
     * Starts or resumes playback. VideoView calls this again itself once a video requested before
     * it was prepared is ready, and the start is reported then, when playing really begins.
     */
    @Override
    public void start() {
        // After suspendPlayback() the player was released, so the video must be opened again
        // before playing.
        if (suspended) {
            suspended = false;
            // resume() opens the video again; the position is applied once it is prepared.
            resume();
            seekTo(suspendedPosition);
        }
        // onPlaybackStart fires only on a change from not playing to playing. Before preparation
        // isPlaying() stays false, so the report waits for VideoView's own later start().
        boolean wasPlaying = isPlaying();
        super.start();
        if (!wasPlaying && isPlaying() && callback != null) {
            callback.onPlaybackStart(player);
        }
        if (mediaController != null) {
            mediaController.updatePlayPause();
        }
    }

    @Override
    public void pause() {
        // Repeated pause() calls report the pause only once.
        boolean wasPlaying = isPlaying();
        super.pause();
        if (wasPlaying && callback != null) {
            callback.onPlaybackPause(player);
        }
        if (mediaController != null) {
            mediaController.updatePlayPause();
        }
    }

    @Override
    public void stopPlayback() {
        suspended = false;
        // Cleared before release so callbacks never receive a released player.
        player = null;
        super.stopPlayback();
        if (mediaController != null) {
            mediaController.updatePlayPause();
        }
    }

    public boolean isPlaybackActive() {
        return isPlaying();
    }

    /**
     * Pauses and releases the player to free it while the video is not watched; start() opens the
     * video again where it stopped.
     */
    public void suspendPlayback() {
        // A second call would read the position of the released player and overwrite the saved
        // one.
        if (suspended) {
            return;
        }
        // Must be read before suspend(), which releases the player that knows the position.
        suspendedPosition = getCurrentPosition();
        // super.pause() is used, not pause(), so suspending reports no onPlaybackPause.
        super.pause();
        suspend();
        suspended = true;
        player = null;
        if (mediaController != null) {
            mediaController.updatePlayPause();
        }
    }

    /**
     * A touch shows the controller, or hides it when it is showing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event toggles, so the move and up events of the same touch do not flip the
        // bar back.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            mediaController.toggle();
        }
        return super.onTouchEvent(event);
    }
}
