/*
 * Read-only queries that bound clients make on the audio cache, plus the listener that
 * AudioCacheMap calls after each status write, once its lock is released.
 */
package com.renvetro.ahmad;

/**
 * The queries a bound client asks of the audio cache.
 */
public interface AudioCacheController {
    /**
     * Told of each status that is set on a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getRelativePath(String key);
}
