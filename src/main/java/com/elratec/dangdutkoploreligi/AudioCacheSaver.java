/*
 * Saves a registered cache map to private storage on a worker thread while a foreground
 * notification is shown. Requests are handled one at a time. Each looks up the map by its file
 * name through AudioCacheService, writes it as JSON with writeCache, leaves the foreground and
 * reports the outcome as a local broadcast. AudioCacheUpdater also uses writeCache and
 * buildNotification.
 */
package com.elratec.dangdutkoploreligi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name. It answers SAVED, ERROR (no map registered, or writing failed) or CANCELLED, each
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each shows this on
     * the service's "audio_cache" channel while it writes a cache file.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's previous content with what the map writes.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Goes first, so the foreground call is made even when the request ends in ERROR. Separate
        // ids keep the saver's and the updater's notifications from replacing each other.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));

        String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
        // null when nothing is registered under this name, which ends in ERROR without touching
        // the file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation is checked only before writing; once writeCache starts, it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // true also removes the notification. This runs for every result, before the broadcast.
        stopForeground(true);

        Intent resultIntent = new Intent("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast." + result);
        // Unlike the loader and the updater, only FILENAME is passed back, not the other request
        // extras.
        resultIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
