/*
 * Callback told the key of a cache entry and its new status whenever that status changes.
 */
package com.elratec.dangdutkoploreligi;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
