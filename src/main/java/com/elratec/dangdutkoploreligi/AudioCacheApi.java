/*
 * Declares the calls a bound client makes on the audio cache, all keyed by source URI: starting or
 * queueing a download, deleting and looking up items, reading paths and names, and setting an
 * item's flag, status and progress, plus a single listener for status changes.
 */
package com.elratec.dangdutkoploreligi;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, handed to it through ServiceBinder.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playbackIntent);
    boolean queueDownload(String fromUri);
    boolean deleteItem(String fromUri);
    boolean isCached(String fromUri);
    boolean hasItem(String itemId);
    CacheItem getItem(String fromUri);
    String getItemPath(String fromUri);
    String getItemName(String fromUri);
    String getCacheDirectory();
    void setItemFlag(String key, boolean flag);
    void setItemStatus(String key, CacheItem.CacheStatus status);
    void setDownloadProgress(String key, int progress);
    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);
    void setStatusListener(StatusListener listener);
}
