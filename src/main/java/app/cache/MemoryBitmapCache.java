/*
 * Holds bitmaps in memory, keyed by URL, behind soft references that the garbage collector may
 * clear when memory runs low.
 */
package app.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryBitmapCache {
    public final Map<String, SoftReference<Bitmap>> bitmaps = Collections.synchronizedMap(new HashMap<>());

    public Bitmap get(String url) {
        SoftReference<Bitmap> reference = bitmaps.get(url);
        // Returns null both for a URL never stored and for one whose reference was cleared.
        return reference == null ? null : reference.get();
    }

    public void put(String url, Bitmap bitmap) {
        bitmaps.put(url, new SoftReference<>(bitmap));
    }
}
