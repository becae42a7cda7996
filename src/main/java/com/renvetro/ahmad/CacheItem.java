/*
 * Mutable state of one cached URI. AudioCacheMap sets these public fields under its lock and saves
 * them, storing status by its enum name.
 */
package com.renvetro.ahmad;

/**
 * One URI's entry in an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public boolean downloaded;
    public String path = "";

    /**
     * The item of an untracked URI.
     */
    public static CacheItem empty() {
        // A new object on every call, so a caller changing it affects nothing shared.
        return new CacheItem();
    }
}
