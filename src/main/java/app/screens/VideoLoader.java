package app.screens;

import android.content.Context;
import android.net.Uri;

import com.ap.goleyaas.activity.MainActivity;

import app.cache.AppState;

import java.io.File;

// Runnable to load video. If localPath was null, we stream from server;
// otherwise we set from the downloaded file.
public class VideoLoader implements Runnable {
    public final MediaItemFragment.UiUpdateTask holder;

    public VideoLoader(MediaItemFragment.UiUpdateTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // MainActivity.instance must be set, because the context for the cache directory comes
        // from it.
        Context context = MainActivity.instance;
        try {
            // The cache is emptied before every load. A failure is only printed, and loading still
            // goes ahead.
            AppState.clearCache(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Back may have released the screen's video view while this waited for its turn.
        if (holder.fragment.videoView == null) {
            return;
        }
        if (holder.fragment.localPath != null) {
            Uri uri = Uri.fromFile(new File(holder.fragment.localPath));
            holder.fragment.videoView.setVideoURI(uri);
        } else {
            holder.fragment.videoView.setVideoURI(
                    Uri.parse(holder.fragment.streamUrl)
            );
        }
        holder.fragment.videoView.start();
    }
}
