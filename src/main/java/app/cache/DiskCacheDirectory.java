/*
 * Picks a directory for cached files once, at construction, and creates it if absent. When
 * external storage reports mounted, it uses an "images" subfolder of a private app directory;
 * otherwise it uses the context's cache directory, exposed through the final dir field.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCacheDirectory {
    public final File dir;

    public DiskCacheDirectory(Context context) {
        // With storage mounted, files go in "images" under a private app folder; otherwise the
        // cache dir is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String absoluteImagePath;
            try {
                File appPath = context.getDir("app_cache_dir", Context.MODE_PRIVATE);
                if (!appPath.exists()) {
                    appPath.mkdir();
                }
                absoluteImagePath = appPath.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                absoluteImagePath = "";
            }
            dir = new File(absoluteImagePath, "images");
        } else {
            dir = context.getCacheDir();
        }
        // mkdirs also creates any missing parent folders, such as the app folder above "images".
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
