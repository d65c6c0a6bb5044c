package app.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCacheDirectory {
    public final File dir;

    public DiskCacheDirectory(Context context) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. With storage mounted, files go in
        // "images" under a private app folder; otherwise the cache dir is used.
        if (Environment.getExternalStorageState().equals("mounted")) {
            String abosultelyImgPath;
            try {
                File appPath = context.getDir("app_cache_dir", 0);
                if (!appPath.exists()) {
                    appPath.mkdir();
                }
                abosultelyImgPath = appPath.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                abosultelyImgPath = "";
            }
            dir = new File(abosultelyImgPath, "images");
        } else {
            dir = context.getCacheDir();
        }
        // Either branch may name a folder that does not exist yet, so it is created here,
        // including its parents.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
