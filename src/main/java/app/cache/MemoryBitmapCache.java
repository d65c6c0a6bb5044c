package app.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryBitmapCache {
    /**
     * Soft references let the system reclaim bitmaps under memory pressure. The map itself is
     * synchronized.
     */
    public final Map<String, SoftReference<Bitmap>> bitmaps = Collections.synchronizedMap(new HashMap<>());
}
