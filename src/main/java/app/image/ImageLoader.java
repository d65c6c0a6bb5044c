/*
 * Loads server images into ImageViews. display turns a path into a full URL, records it as the one
 * each view now wants, and either shows a memory-cached bitmap at once or shows a placeholder and
 * queues an ImageDownloader. The downloader runs on a shared pool of five threads and streams the
 * response into a disk cache file. It then decodes that file, stores the result in the memory
 * cache and posts a UiUpdater to the view's activity. isStale runs before the download, after it
 * and on the UI thread, so a view reused for another URL keeps its newer image. The executor and
 * disk cache are static and replaced by each constructor.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.cache.DiskCacheDirectory;
import app.cache.MemoryBitmapCache;
import app.config.ServerUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Shared by every loader instance and keyed by the full image URL.
     */
    public static final MemoryBitmapCache memoryCache = new MemoryBitmapCache();
    /**
     * The latest full URL asked for each view. It is written by display on the UI thread and read
     * by isStale on pool threads, hence synchronized. Weak keys let views that are gone be
     * collected.
     */
    public final Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Null until a loader is built; if so, the submit in display fails inside its own catch and
     * only the placeholder shows.
     */
    public static ExecutorService executor;
    public static DiskCacheDirectory diskCache;

    public ImageLoader(Context context) {
        try {
            diskCache = new DiskCacheDirectory(context);


            // The previous pool's threads end once its queued downloads are done.
            if (executor != null)
                executor.shutdown();
            executor = Executors.newFixedThreadPool(5);
        } catch (Exception e) {
            // If the disk cache can't be made, the old executor and disk cache stay in use, or
            // stay null on first construction.
            e.printStackTrace();
        }
    }

    public void display(String url, ImageView imageView, int placeholderId, boolean allowCache) {

        try {
            // The full URL is the key for viewUrls and both caches; a path of "more" becomes
            // imageAddress + "more".
            String imageUrl = ServerUrl.imageAddress + url;


            // Recorded before the cache lookup, so an earlier download still running for this view
            // turns stale even on a cache hit.
            viewUrls.put(imageView, imageUrl);


            Bitmap bitmap = memoryCache.get(imageUrl);


            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                try {

                    ImageHolder holder = new ImageHolder(imageUrl, imageView);
                    executor.submit(new ImageDownloader(holder, placeholderId, allowCache));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set even when the submit failed; a download that finishes later replaces it.
                imageView.setImageResource(placeholderId);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public class ImageDownloader implements Runnable {


        public ImageHolder holder;

        public int placeholderId = 0;
        public boolean allowCache = true;

        public ImageDownloader(ImageHolder holder, int placeholderId, boolean allowCache) {
            this.holder = holder;
            this.placeholderId = placeholderId;
            this.allowCache = allowCache;
        }

        @Override
        public void run() {

            // Skips the network request when the view has since been given another URL.
            if (isStale(holder)) return;


            String imageUrl = holder.url;
            DiskCacheDirectory diskCacheDirectory = diskCache;
            // The same URL always maps to the same file inside the disk cache directory.
            String filename = String.valueOf(imageUrl.hashCode());

            File file = new File(diskCacheDirectory.dir, filename);

            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A timeout throws into the outer catch, leaving bitmap null.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);


                InputStream ins = connection.getInputStream();
                OutputStream os = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int count;

                    // read returns -1 at end of stream; each chunk writes only the count bytes
                    // actually read.
                    while ((count = ins.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    // A broken read leaves no file to decode, so no part of a picture is cached.
                    file.delete();
                }
                os.close();
                ins.close();
                connection.disconnect();
                // decodeFile gives null when the file was deleted or can't be decoded.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
            }

            // Stored even when null, under the same full URL display looks up.
            memoryCache.put(holder.url, bitmap);


            // Second check, since the view may have been rebound during the download.
            if (isStale(holder)) return;

            UiUpdater updater = new UiUpdater(bitmap, holder, placeholderId, allowCache);
            // The view's context must be an Activity for the cast to hold.
            Activity activity = (Activity) holder.view.getContext();
            activity.runOnUiThread(updater);
        }
    }

    /**
     * Stale when the view has no recorded URL or a different one. Example: a view asked for A then
     * B; A's download sees B and stops.
     */
    public boolean isStale(ImageHolder holder) {
        String url = holder.url;
        String wantedUrl = viewUrls.get(holder.view);
        if (wantedUrl == null || !wantedUrl.equals(url)) {
            return true;
        }
        return false;
    }


    /**
     * Runs on the UI thread, where a display call may have come in after the post, so staleness is
     * checked once more.
     */
    public class UiUpdater
            implements Runnable {
        public Bitmap bitmap;
        public ImageHolder holder;
        public int placeholderId = 0;

        public UiUpdater(Bitmap bitmap, ImageHolder holder, int placeholderId, boolean allowCache) {
            this.placeholderId = placeholderId;
            this.bitmap = bitmap;
            this.holder = holder;
        }


        @Override
        public void run() {

            try {
                if (isStale(holder)) return;

                if (bitmap != null) {
                    holder.view.setImageBitmap(bitmap);
                } else {
                    // A failed download leaves the placeholder given to display.
                    holder.view.setImageResource(placeholderId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Pairs a URL with the view it was requested for, so staleness can be judged per request.
     */
    public class ImageHolder {
        public String url;
        public ImageView view;

        public ImageHolder(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }
}
