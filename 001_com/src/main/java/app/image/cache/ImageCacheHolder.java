/*
 * Holds a Context, the last used key and an in-memory LruCache that keeps up to 40 CacheEntry
 * values.
 */
package app.image.cache;

import android.content.Context;
import android.util.LruCache;

import cache.CacheEntry;

public final class ImageCacheHolder {
    public final Context context;
    public String lastKey;
    public final LruCache<String, CacheEntry> memoryCache = new LruCache<>(40);

    public ImageCacheHolder(Context context) {
        this.context = context;
    }
}
