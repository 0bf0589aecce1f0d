/*
 * Size-bounded in-memory cache keyed by string, sized in kilobytes from the process heap limit.
 * createCache must run before any put, get or remove, because those use the cache field directly
 * and it is null before creation and after releaseCache.
 */
package com.dorvator.floatingcontrol.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public abstract class LruMemoryCache<T> {
    protected LruCache<String, T> cache = null;

    protected final void createCache() {
        if(cache == null) {
            // The limit is one eighth of the maximum heap in kilobytes: a 256 MB heap is 262144
            // KB, giving a 32768 KB cache.
            final int kbMemoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int kbMemorySize = kbMemoryClass / 8;
            cache = new LruCache<String, T>(kbMemorySize) {
                // Size in kilobytes for bitmaps; other values count as zero
                @Override
                protected final int sizeOf(String key, T value) {
                    final Bitmap bitmap;
                    if (value instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) value).getBitmap();
                    } else if (value instanceof Bitmap) {
                        bitmap = (Bitmap) value;
                    }
                    else {
                        return 0;
                    }

                    // Byte count is turned into kilobytes by integer division, so a bitmap under 1
                    // KB counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Evicts all entries and drops the cache; a later createCache builds a new, empty one.
     */
    protected final void releaseCache() {
        if(this.cache != null) {
            this.cache.evictAll();
        }
        this.cache = null;
    }

    public void removeFromCache(String key) {
        this.cache.remove(key);
    }

    /**
     * Stores only when the key is absent, so an existing entry is kept and the new value is
     * ignored.
     */
    public void saveToCache(String key, T instance) {
        if(retrieveFromCache(key) == null) {
            this.cache.put(key, instance);
        }
    }

    public T retrieveFromCache(String key) {
        return this.cache.get(key);
    }
}
