/*
 * Memory cache for Volley's ImageLoader that keeps the most recently used bitmaps by key, and
 * evicts the least recently used ones once their total size in kilobytes passes the budget.
 */
package com.alvolia.android.dating.doodoo.Common.Volley;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class BitmapMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    // Uses one eighth of the maximum heap, measured in kilobytes
    public BitmapMemoryCache() {
        // With a 256 MB heap this gives 262144 KB / 8 = 32768 KB of cache.
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    private BitmapMemoryCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    public final Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public final void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    // Size of an entry in kilobytes
    @Override
    protected final int sizeOf(String key, Bitmap value) {
        // The size must be in kilobytes to match the budget. A 1000×1000 ARGB_8888 bitmap has 4000
        // row bytes, so it counts as 4000000 / 1024 = 3906 KB, and integer division counts bitmaps
        // under 1 KB as 0.
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }
}
