package app.screens;

// Runnable that sets the seek bar maximum to the video duration in seconds
public class VideoProgressUpdater implements Runnable {
    public final MediaItemFragment.PlayerPrepareTask holder;

    public VideoProgressUpdater(MediaItemFragment.PlayerPrepareTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Milliseconds are divided by 1000 and truncated, so 95,800 ms gives a maximum of 95.
        int duration = holder.fragment.mediaPlayer.getDuration() / 1000;
        holder.fragment.playerSeekBar.setMax(duration);

    }
}
