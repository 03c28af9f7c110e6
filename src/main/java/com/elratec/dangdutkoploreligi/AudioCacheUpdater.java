/*
 * Marks one finished download as cached in a named cache file, on a worker thread under a
 * foreground notification. It uses the map registered with AudioCacheService when there is one, so
 * the change also shows in memory. Otherwise it reads the map with AudioCacheLoader.readCache,
 * then writes the result with AudioCacheSaver.writeCache.
 */
package com.elratec.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: KEY is set as
 * downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, else in the map read from
 * that file, else in a new one, and the file is written. It answers SAVED, ERROR or CANCELLED,
 * each with the request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, and no notification is shown for them.
        if (intent == null || !"com.elratec.dangdutkoploreligi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));

        String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its other users see the download at once,
            // even if writing the file fails later.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // Any read error other than a missing file, including bad content, reaches the
                    // outer catch and ends in ERROR without writing.
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    //* No file yet, so a new map is written
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }

            // On a full map, setPath can evict another item and delete its file. setStatus then
            // notifies the map's listener, and a map read here has none.
            map.setPath(key, intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            // A cancelled request keeps the in-memory change but skips the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeCache(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        stopForeground(true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
