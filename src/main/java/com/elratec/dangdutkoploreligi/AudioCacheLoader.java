/*
 * Loads a saved audio cache on the IntentService's worker thread. readCache parses the named
 * private file into a fresh AudioCacheMap. Unless the service was destroyed meanwhile, the map is
 * then registered with AudioCacheService under the file name. A local broadcast reports the
 * outcome and copies the request's extras, so the receiver can match it to its request.
 */
package com.elratec.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private storage into a new map and registers it
 * with AudioCacheService under that name. It answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
 * each with the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private file into a new map of the service's capacity.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // The map has no delete callback, so an item evicted while a file longer than the capacity
        // is read loses its downloaded file without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
        AudioCacheMap map = null;
        String result;
        try {
            map = readCache(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // cancelled is set by onDestroy, so a map read after that is never registered. The answer
        // is then CANCELLED even if the read had failed.
        if (cancelled)
            result = "CANCELLED";
        else if (map != null)
            AudioCacheService.putCache(filename, map);

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        // onDestroy runs while the worker may still be inside onHandleIntent; the volatile write
        // lets the worker see the flag on its next check.
        cancelled = true;
        super.onDestroy();
    }
}
