/*
 * A mutable record with public fields and no locking of its own; AudioCacheMap guards changes to
 * its items. A new item starts READY, with an empty path, flag false and zero progress.
 */
package com.elratec.dangdutkoploreligi;

/**
 * One cached audio item, keyed in AudioCacheMap by its source URI. The flag is true while the
 * item's file is downloaded at path.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * The answer for an unknown key: a new item, so changing it never touches a cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
