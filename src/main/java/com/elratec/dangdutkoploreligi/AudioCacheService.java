/*
 * Keeps an in-memory audio cache map for one cache file name and drives downloading, loading,
 * saving and deleting by starting separate services with intents, then reacts to their local
 * broadcasts through four inner receivers. Public calls such as download and deleteItem change
 * item status in the current map, and each status change stamps lastChangeTime and is rebroadcast,
 * so the map counts as dirty until a saver reports SAVED and lastCheckTime moves past it. Maps for
 * several file names live in a static table that putCache and getCache share with other
 * components. Only one load and one save are tracked as pending, by file name, and a name held in
 * nextLoadFilename is loaded when the pending save ends. Download bookkeeping pairs the
 * pendingDownloads set with the activeDownloads counter, and the foreground notification is
 * dropped when that counter reaches zero.
 */
package com.elratec.dangdutkoploreligi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as an Android service that clients either bind to, getting a ServiceBinder wrapping this
 * instance, or start with action intents handled in onStartCommand; it implements AudioCacheApi so
 * bound clients call its public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity given to every AudioCacheMap this service creates: in the cache field initializer,
     * in onCreate and, through getDefaultCapacity, in switchCache.
     */
    private static final int DEFAULT_CACHE_CAPACITY = 1024;
    static int getDefaultCapacity() { return DEFAULT_CACHE_CAPACITY; }

    /**
     * Name of the private SharedPreferences file that holds the not-found markers written by
     * markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for not-found keys, so a cache file named "a.cache" is recorded under the boolean key
     * "notfound_a.cache".
     */
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * File name the live map belongs to; it stays empty until switchCache sets it, each download
     * intent is tagged with it, and the receivers compare incoming file names against it to decide
     * which results apply to the live map.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight; loadCache refuses a second load of the same name, and loader
     * results other than LOADED act only when they carry this name. It starts null and becomes ""
     * when the loader receiver is registered.
     */
    private String pendingLoadFilename;
    /**
     * Name of the save in flight; startSaver skips a repeat save of this name, and the saver
     * receiver acts only on results that carry it.
     */
    private String pendingSaveFilename;
    /**
     * Name to load once the pending save finishes; the saver receiver loads it and resets it to
     * "", and loadCache and the loader receiver clear it when that file is loaded directly.
     */
    private String nextLoadFilename = "";
    /**
     * Static registry of cache maps by file name, shared by every instance and created lazily in
     * putCache; ConcurrentHashMap rejects null values, which is why putCache removes an entry
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set from the clock on each status change and after each load or merge; isDirty compares it
     * with lastCheckTime.
     */
    private long lastChangeTime;
    /**
     * Set from the clock only when the pending save is confirmed SAVED.
     */
    private long lastCheckTime;
    /**
     * Local broadcast manager fetched in onCreate; every broadcast and receiver registration goes
     * through it, so none of the broadcast methods may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate only
     * registers when the field is null, and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification: raised once per call of
     * showForegroundNotification, lowered by a receiver on a final result for a pending download,
     * and clamped so it never stays below zero.
     */
    private int activeDownloads;
    /**
     * Set of source URIs in flight, created on first add and reset to null whenever it becomes
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads; // files currently being downloaded

    /**
     * Single listener that cacheStatusListener forwards to after broadcasting; setStatusListener
     * replaces it.
     */
    private StatusListener listener; //* optional listener notified of status changes

    /**
     * Each call counts one more active download and calls startForeground with the same
     * notification id, so several downloads share one notification that later calls replace.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a file name, or removes the entry when the map is null; blank names
     * are ignored. For example putCache("a.cache", m) then putCache("a.cache", null) leaves no
     * entry for "a.cache".
     */
    public static void putCache(String currentFilename, AudioCacheMap cache) {
        if (currentFilename == null || currentFilename.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {
            if (cache != null)
                caches.put(currentFilename, cache);
            else
                caches.remove(currentFilename);
        }
    }

    /**
     * Returns null for a blank name, before the registry exists, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Folds the map registered under another file name into the live cache and discards that file.
     * Returns false for a blank name, the current name, or a name with no registered map;
     * otherwise it adopts the registered map, deletes its file on disk, marks it not found and
     * unregisters it, then returns true.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap mergeMap = getCache(filename);
        if (mergeMap != null) {
            if (mergeMap != null) {
                //* Merge the current cache map into the loaded one and make it the current cache map
                mergeMap.deleteCallback = this.cacheDeleteCallback;
                mergeMap.statusListener = this.cacheStatusListener;
                // Merging is skipped when the registered map is already the live map or there is
                // no live map, so a map is never merged into itself.
                if (mergeMap != cache && cache != null)
                    mergeMap.mergeFrom(cache);
                // From here the registered map is the live map, and the previous live map is no
                // longer referenced by this service.
                cache = mergeMap;

                //* Register the merged map under the current filename
                putCache(this.currentFilename, this.cache);
            }

            // getFileStreamPath resolves the name inside the app's private files directory, which
            // is where the file for this name is expected.
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                //* Delete the old audio cache file since its items have been merged into the current audio cache
                DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean result) { }
                });
                deleteTask.execute(path);
            }

            // The not-found marker is written even when no file existed on disk.
            markNotFound(this, filename);
            putCache(filename, null); //* Remove map from storage, it can now be garbage collected

            return true;
        }

        return false;
    }

    /**
     * Static so the loader receiver can pass the service as context; it writes the boolean true
     * under the prefixed key and ignores blank names. apply commits the edit asynchronously, so a
     * read right after may not yet see it on disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for a map, skipping blank names, a null map, or a name whose save
     * is already pending. A different name overwrites pendingSaveFilename, so only the latest
     * save's result is matched by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.pendingSaveFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The intent carries only the file name, so the map is first placed in the shared
            // registry under that name where it can be looked up.
            AudioCacheService.putCache(filename, map);
            intent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);

            this.pendingSaveFilename = filename;

            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the live map under the given name, which need not equal currentFilename; a blank name
     * is ignored by startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Like the other item setters below, this does nothing once cache is null, which happens after
     * onDestroy.
     */
    public final void setDownloadProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Tells local receivers that a source URI now has its file at toPath; sent from the downloader
     * and updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI", fromUri);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(dlIntent);
    }

    /**
     * Sent by download instead of starting a transfer when the item is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI", fromUri);
        cachedIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(cachedIntent);
    }

    /**
     * Makes the map registered for filename the live map. With no registered map it starts a fresh
     * empty one, registers it under the name and asks the loader to fill it; otherwise it adopts
     * the registered map, merging the live one into it when merge is true. currentFilename is set
     * last, and LOADED results are accepted only for that name.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap switchMap = getCache(filename);
        if (switchMap == null) {
            // In this branch the previous live map is not merged, so its items stay only in
            // whatever registry entry still holds it.
            this.cache = new AudioCacheMap(getDefaultCapacity(), this.cacheDeleteCallback);
            this.cache.statusListener = this.cacheStatusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            switchMap.deleteCallback = this.cacheDeleteCallback;
            switchMap.statusListener = this.cacheStatusListener;
            // Merging needs a live map that is a different object from the adopted one.
            if (merge && cache != null && switchMap != cache)
                switchMap.mergeFrom(cache);
            cache = switchMap;
        }

        this.currentFilename = filename;
    }

    /**
     * Starts a download with no overwrite, no autoplay and no playback intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * newly queued; returns false when there is no live map, the URI is blank, or the device is
     * offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playbackIntent) {
        // This check runs before the null checks, so a URI already in pendingDownloads reports
        // true even when the live map is missing.
        if (isPendingDownload(fromUri)) {
            return true; //* already downloading
        }

        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // Without overwrite, a cached item whose file still exists is marked READY and announced
        // without any network use; if the file is gone the method falls through and downloads it
        // again.
        if (!overwrite) {
            if (cache.isCached(fromUri)) {
                // Verify that the file exists
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        // When offline, nothing is changed and false is returned.
        if (ConnectivityChecker.isOnline()) {
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            String dirPath = cache.getDirectory();
            File dir = new File(dirPath);
            // The mkdirs result is ignored; it is false both on failure and when the directory
            // already exists.
            dir.mkdirs(); //* create the directory if it doesn't exist

            String toPath = cache.getDownloadPath(fromUri); //* Get an available filename
            cache.setPath(fromUri, toPath); //* Update the cached map so this filename is locked in

            Intent serviceIntent = new Intent(this, FileDownloader.class);

            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI", fromUri);
            // The path is read back from the map, so the downloader gets whatever setPath stored
            // for this URI.
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH", cache.getPath(fromUri));

            //* Require an audio file type
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.ACCEPT_HEADER", "audio/*");
            // The autoplay flag and, below, the playback intent travel with the download so the
            // downloader's DOWNLOADED broadcast can carry them back to the receiver that fires
            // playback.
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY", autoplay);
            // Tags the download with the live cache's file name; the receivers use this tag to
            // tell results for the live map from results for another cache file.
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME", currentFilename);
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TIMESTAMP", System.currentTimeMillis());

            //* Intent to start playback after downloading
            if (playbackIntent != null)
                serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY_INTENT", playbackIntent);

            //* Never replace an existing file
            serviceIntent.putExtra("com.elratec.dangdutkoploreligi.extra.OVERWRITE", false);

            //* Don't allow the downloader to accept HTML mimetypes
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            serviceIntent.putStringArrayListExtra("com.elratec.dangdutkoploreligi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // The shared builder keeps whatever progress a previous PROGRESS update set; only the
            // content text is reset here.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Display a notification about us starting.
            showForegroundNotification(notification);

            startService(serviceIntent);

            // The URI is marked pending only after the downloader service has been started; the
            // DOWNLOADING handler adds it again, which ArraySet treats as a no-op.
            addPendingDownload(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Returns "" when there is no live map.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();

        return "";
    }

    /**
     * Starts the loader service for a file, ignoring blank names and a name already loading. A
     * different name replaces pendingLoadFilename, so CANCELLED, FILE_NOT_FOUND and ERROR results
     * for the earlier name are then ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(this.pendingLoadFilename)) {
            return; //* Already doing it or it's meaningless to try to load with a blank filename
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);
        this.pendingLoadFilename = filename;
        startService(intent);

        // Loading this name now makes a queued load of the same name redundant.
        if (filename.equals(this.nextLoadFilename)) {
            this.nextLoadFilename = ""; //* Trying the load it so cancel pending one
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast the deletion of a cached file
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DELETED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI", fromUri);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(dlIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Error broadcast with an empty FILE extra and no message, used when no URI or message
     * applies.
     */
    final void broadcastError() {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.ERROR");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILE", "");
        this.broadcaster.sendBroadcast(dlIntent);
    }

    /**
     * Same ERROR action as broadcastError, but FILE holds the URI and ERROR_MESSAGE the text.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.elratec.dangdutkoploreligi.extra.ERROR_MESSAGE", errorMessage);
        resultIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILE", fromUri);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * False when the set is null or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Returns false when there is no live map, the URI is blank, the device is offline, or the
     * item is not cached; otherwise it returns true at once and reports the asynchronous outcome
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0 || !ConnectivityChecker.isOnline() || !cache.isCached(fromUri)) {
            return false;
        }

        // An empty stored path is skipped, but the method still returns true.
        final String toPath = cache.getPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        // On success the item is marked as having no file and set to READY before
                        // DELETED is broadcast.
                        if (result) {
                            cache.setFlag(fromUri, false); //* Set flag to false since the file is deleted
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                });

                // Send down the download path
                deleteTask.execute(toPath);
            } else {
                //* File not found, so correct our data for it
                cache.setFlag(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * These read-only accessors fall back to "", an empty item or false when there is no live map.
     */
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final String getItemName(String fromUri) {
        return cache != null ? cache.getName(fromUri) : "";
    }

    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public final boolean hasItem(String itemId) {
        return this.cache != null && this.cache.hasItem(itemId);
    }

    /**
     * Announces that the loader's result for filename has been applied to the live cache.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast the result of the audio cache loading
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.LOADED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(dlIntent);
    }

    /**
     * Sent both for cancelled loads and cancelled saves, so receivers cannot tell the two apart
     * from the action alone.
     */
    final void broadcastCancelled(String filename) {
        // Broadcast the result of the audio cache load cancellation
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.CANCELLED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(dlIntent);
    }

    /**
     * Starts a save of the live map under currentFilename only when a change is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Attached to each map this service makes live; it turns a map's delete outcome into a DELETED
     * broadcast or an ERROR broadcast with a formatted message.
     */
    private final AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to each live map; every change stamps lastChangeTime, making isDirty true until the
     * next confirmed save, broadcasts STATUS_CHANGE with the status enum name, then forwards to
     * the optional listener.
     */
    private final StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent changeIntent = new Intent();
            changeIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.STATUS_CHANGE");
            changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            changeIntent.putExtra("com.elratec.dangdutkoploreligi.extra.STATUS", status.name());
            changeIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILE", key);
            broadcaster.sendBroadcast(changeIntent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Declared after both callback fields on purpose: Java runs field initializers in textual
     * order, so cacheDeleteCallback is already set when this map is built, and would be null if
     * this line came first.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, cacheDeleteCallback);
    /**
     * For example, a change at 5000 with the last save confirmed at 4000 is dirty; once SAVED sets
     * lastCheckTime to 6000 it is clean, and equal times also count as clean.
     */
    private boolean isDirty() { return lastChangeTime > lastCheckTime; }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because registration and every broadcast below depend on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // download and deleteItem ask ConnectivityChecker whether the device is online, so it
        // needs a context before either runs.
        ConnectivityChecker.setContext(this);
        //* Basic notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; the id "audio_cache" must match
        // the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps the download notification silent, and the settings below also
            // turn off lights, vibration, the badge and lock-screen display.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map with a fresh one so the service always starts with a
        // usable live map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, cacheDeleteCallback);
        }

        //* Assign the status listener for the cache
        //* (only needs to be done once unless it is replaced with empty or another cache map)
        cache.statusListener = this.cacheStatusListener;

        // Register for the file downloader broadcasts
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader results; each receiver is registered once,
            // guarded by its null field.
            IntentFilter broadcastFilter = new IntentFilter("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(this.downloaderReceiver, broadcastFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(this.saverReceiver, saverFilter);
                // pendingSaveFilename starts as null and becomes "" only here and in onDestroy.
                this.pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
                // Same reset for the pending load name, done when the loader receiver is
                // registered.
                this.pendingLoadFilename = "";
            }
        }

        // Listens for the AudioCacheUpdater results, which report downloads written into a cache
        // file other than the live one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is
     * never handled by this instance; pendingSaveFilename is cleared first, which keeps
     * startSaver's duplicate check from blocking that save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            this.pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            this.pendingLoadFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static registry, so its hooks are detached to stop it
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        // From here the public methods see a null cache and take their fallback returns.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again;
     * onRebind is not overridden here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns the notification builder, initializing it if necessary
     *
     * @return The notification builder for the download notification to display
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once; later callers change content text and progress on this same builder, and
        // those values stay set for every notification it builds afterwards.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'. For
     * example "/data/files/song.mp3" gives "song.mp3", a name with neither separator is returned
     * unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";

        int i = path.lastIndexOf('/');
        if (i < 0)
            i = path.lastIndexOf('\\');
        if (i >= 0)
            path = path.substring(i + 1);

        return path;
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles FileDownloader broadcasts; each branch acts only when the broadcast is tagged with
     * currentFilename or the live map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFile = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the live cache's file name, which the
            // download method does.
            final boolean currentFile = intentFile != null && intentFile.equals(AudioCacheService.this.currentFilename);

            if ("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to pendingDownloads without touching
                // activeDownloads, then rebroadcasts the event under this service's DOWNLOADING
                // action.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    //* Broadcast an intent letting other components know about the download starting
                    addPendingDownload(fromUri);

                    Intent dlIntent = new Intent();
                    dlIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADING");
                    dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI", fromUri);
                    dlIntent.putExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(dlIntent);
                }
            }

            // On success the item is flagged as having its file and set to DOWNLOADED, playback
            // starts if requested, and the URI leaves the pending set.
            if ("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH");

                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY", false)) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            // A playback intent that was cancelled in the meantime is skipped
                            // without error.
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the URI is removed below, since isPendingDownload would then
                    // always be false.
                    boolean pendingDownload = currentFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // For example, with two downloads active the first DOWNLOADED drops the count
                    // to 1 and keeps the notification; the second drops it to 0, saves the live
                    // map if dirty and removes the notification with stopForeground(true).
                    if (pendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    }
                }

                //* Download not for current cache, notify its cache updater
                if (!currentFile) {
                    // A download tagged with another cache file is handed to the updater service
                    // so that file records it; this runs even when the live map did not accept the
                    // broadcast, and needs the cache file name, URI and path all non-empty.
                    String toPath = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH");
                    if (intentFile != null && !intentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.elratec.dangdutkoploreligi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies every extra of the downloader's broadcast, then sets the
                            // cache file name, KEY and PATH explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.elratec.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME", intentFile);
                        updateIntent.putExtra("com.elratec.dangdutkoploreligi.extra.KEY", fromUri);
                        updateIntent.putExtra("com.elratec.dangdutkoploreligi.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Progress only updates the shared notification; it does not change item status or
            // broadcast anything.
            if ("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.hasItem(fromUri))) {
                    // Both counts default to 0 when missing and are cast to int for setProgress;
                    // for example 1,250,000 of 5,000,000 bytes shows the bar a quarter full.
                    long progress = intent.getLongExtra("com.elratec.dangdutkoploreligi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elratec.dangdutkoploreligi.extra.TOTAL_BYTES", 0);
                    String fileName = "";

                    String toPath = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH");
                    if (toPath != null) {
                        fileName = getFileName(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Send the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancellation sets CANCELLED and ends the download's share of the foreground
            // notification the same way as a success, without any broadcast of its own.
            if ("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean pendingDownload = currentFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (pendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    }
                }
            }

            // An error sets ERROR, broadcasts the downloader's message or a generic error when it
            // has none, and then ends the download like the other final results.
            if ("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMsg = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        broadcastErrorMessage(fromUri, errorMsg);
                    else
                        broadcastError();

                    boolean pendingDownload = currentFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (pendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; results whose file name is not the pending save are
     * ignored, and each accepted result frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    // Only SAVED moves lastCheckTime; since it is stamped at confirmation, changes
                    // stamped after the save started but before this line also count as saved.
                    lastCheckTime = System.currentTimeMillis();

                    final Intent saveIntent = new Intent();
                    saveIntent.setAction("com.elratec.dangdutkoploreligi.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.elratec.dangdutkoploreligi.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saveIntent);

                    AudioCacheService.this.pendingSaveFilename = ""; //* No longer pending save

                    //* Check to see if there is a file to load after saving
                    if (AudioCacheService.this.nextLoadFilename != null && AudioCacheService.this.nextLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(nextLoadFilename);
                        AudioCacheService.this.nextLoadFilename = "";
                    }
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.pendingSaveFilename = ""; //* No longer pending save

                    //* Check to see if there is a file to load after saving
                    if (AudioCacheService.this.nextLoadFilename != null && AudioCacheService.this.nextLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(nextLoadFilename);
                        AudioCacheService.this.nextLoadFilename = "";
                    }
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    broadcastError();
                    AudioCacheService.this.pendingSaveFilename = ""; //* No longer pending save

                    //* Check to see if there is a file to load after saving
                    if (AudioCacheService.this.nextLoadFilename != null && AudioCacheService.this.nextLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(nextLoadFilename);
                        AudioCacheService.this.nextLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results; merge-and-delete results, marked by the MERGE_AND_DELETE
     * extra, are for other cache files, and the rest are for the live file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete succeeds only when a map is registered under this name
                        // and the name is not the current one; only then is the change stamped and
                        // LOADED broadcast.
                        if (mergeAndDelete(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under this name and merges the live map into
                        // it; if no map is registered, switchCache makes a new one and calls
                        // loadCache, which returns at once because this name is still the pending
                        // load.
                        switchCache(filename, true);

                        if (filename.equals(AudioCacheService.this.nextLoadFilename)) {
                            AudioCacheService.this.nextLoadFilename = "";
                        }

                        // Stamping a change marks the loaded and merged contents as unsaved, so
                        // the next saveIfChanged writes them.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        AudioCacheService.this.pendingLoadFilename = ""; //* No longer pending load
                    }
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.pendingLoadFilename = ""; //* No longer pending load
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    broadcastError();

                    AudioCacheService.this.pendingLoadFilename = ""; //* No longer pending load
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    broadcastError();
                    AudioCacheService.this.pendingLoadFilename = ""; //* No longer pending load
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads stored in another cache file; only URIs
     * still in pendingDownloads reduce activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String key;
            boolean pendingDownload;
            // SAVED fires any requested playback, broadcasts DOWNLOADED whether or not the key is
            // pending, and for a pending key also ends its share of the foreground notification.
            if ("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    pendingDownload = AudioCacheService.this.isPendingDownload(key);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update does nothing unless the key is pending; it then
                // frees the key and lowers the count, with no broadcast sent.
                key = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    pendingDownload = AudioCacheService.this.isPendingDownload(key);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elratec.dangdutkoploreligi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    pendingDownload = AudioCacheService.this.isPendingDownload(key);
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            if (isDirty()) {
                                saveCache(currentFilename);
                            }

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.START")) {
            //* Do nothing
        } else if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE without a file name saves under currentFilename; if both are blank,
            // startSaver ignores the call.
            String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;

            // With ONLY_IF_CHANGED set, the save happens only when isDirty is true; otherwise it
            // always happens.
            if (intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.ONLY_IF_CHANGED", false)) { //* save only if cache is changed
                if (isDirty())
                    saveCache(filename);
            } else
                saveCache(filename);
        } else if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE starts a load without switching currentFilename, so its LOADED result is
            // applied only if the name equals currentFilename by then.
            String filename = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;
            loadCache(filename);
        } else if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.SET_ITEM")) {
            //* Do nothing
        } else if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes the intent's overwrite, autoplay and playback extras straight to
            // download, ignoring its return value.
            String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY", false);
            PendingIntent playbackIntent = intent.getParcelableExtra("com.elratec.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, playbackIntent);
        } else if (action.equals("com.elratec.dangdutkoploreligi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }
}
