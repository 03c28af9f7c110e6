/*
 * Runs playlist work off the main thread. Each LOAD, EXPAND or SAVE intent is handled in turn on
 * the IntentService worker, while CANCEL is caught at once in onStartCommand so it can reach work
 * already running. Loading reads a playlist file and can reject one older than a given age;
 * expanding builds a new playlist from the shared one plus four string-array resources; saving
 * writes the shared playlist to a file. The loaded or expanded playlist lives in a static field
 * that outlives each service instance. Every status is committed to shared preferences and
 * announced by local broadcast with a filename, playlist id or status name.
 */
package com.elratec.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status change is also written to shared preferences, so the static readStatus checks can
 * see progress from other components.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; all of them, and the broadcast actions below, begin with
     * the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on only in onStartCommand and ignored by onHandleIntent. The loaded
     * broadcast carries the filename and the new playlist's id.
     */
    private static final String ACTION_CANCEL = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.action.CANCEL"; private static final String BROADCAST_PLAYLIST_LOADED = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when LOAD ends with no playlist and no cancel; its EXTRA_STATUS tells why, such as
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The extra keys use their own prefix, not the one getActionPrefix returns. The resource-id
     * extras here and on the next two lines hold ids of string arrays read by EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.example.dangdutkoploreligi.PlaylistManager.extra.FILENAME"; private static final String EXTRA_FILES_RES_ID = "com.example.dangdutkoploreligi.PlaylistManager.extra.FILES_RES_ID"; private static final String EXTRA_TITLES_RES_ID = "com.example.dangdutkoploreligi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dangdutkoploreligi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dangdutkoploreligi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by LOAD as a long; zero or a negative value turns the age check off, since loadPlaylist
     * compares only when it is above 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dangdutkoploreligi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a playlist's id on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.dangdutkoploreligi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.example.dangdutkoploreligi.PlaylistManager.extra.STATUS";
    /**
     * Honoured only by EXPAND, and only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dangdutkoploreligi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Sent for every failure or cancel, with the status name and, when known, the filename or
     * playlist id.
     */
    private static final String BROADCAST_ERROR = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after a write succeeds, with the filename.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the private preferences file holding PREF_STATUS; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each intent and each service instance. Every successful load
     * or expand replaces it, and EXPAND and SAVE work from it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Matches the value last written by setStatus. The static checks read the persisted copy under
     * PREF_STATUS, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file the current intent is loading or saving. It is volatile because onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander from the current or last EXPAND; it is never reset to null, and the cancel
     * paths reach it from the main thread.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
     * set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit component makes startService deliver this intent to this service.
        return new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, playlistFilename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, FAILED or stale. NOT_FOUND,
     * ERROR_LOADING and STALE are recorded here. On cancel or FAILED the status stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading, so a cancel on the main thread marks this same
        // object CANCELLED.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when loading began and a slow
                // read does not add to it.
                long nowMillis = System.currentTimeMillis();

                // A FileNotFoundException from here maps to NOT_FOUND and any other IOException to
                // ERROR_LOADING.
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
                    // For example, written at 1,000 and now 5,000 gives an age of 4,000 ms. A
                    // negative age means the timestamp is ahead of the clock; with a max age set,
                    // that counts as stale.
                    long playlistAgeMillis = nowMillis - playlistFile.timestampMillis;

                    // With a max age of 86,400,000 ms and an age of 90,000,000 ms, the second test
                    // holds and STALE is set; with a max age of 0 the first test fails and the
                    // file is used whatever its age.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as the shared playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // Unlike other read errors, a missing file prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Non-null only when the FRESH branch ran.
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The contains check means valueOf runs only on a stored value; an absent key leaves
        // UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name and mode as saveStatus, so any component in the app reads what the worker
        // last committed.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Ends with a dot and matches the start of every action and broadcast constant, but not
        // the extra keys.
        return "com.example.dangdutkoploreligi.Audioplayer_1598142125_cc4dbf013a.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        // Only replaces the playlist a later EXPAND or SAVE works from; nothing is loaded or
        // saved, and the status is unchanged.
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING and writes nothing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is still put in the error broadcast; a null one is left out by
        // broadcastError.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set before the write, so isSavingOrExpanding reports true while the file is written.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a CANCEL arriving now marks this file's state, while
            // onDestroy leaves it alone because status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every status change in the class passes through here, keeping the field and the stored
        // copy in step.
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Sent through the local broadcast manager, so only receivers in this app's process get
        // it.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // The preferences are looked up on every call, not kept in a field.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name so readStatus can turn it back with valueOf; renaming a
                // PlaylistStatus constant would make older stored values unreadable.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must run before this for receivers to
     * see the reason.
     */
    private void broadcastError(String filename, String playlistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out rather than put as a null extra; getStringExtra
        // returns null to the receiver in both cases.
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistName != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the committed preference, so they work from any component without binding,
     * and reflect the last status written, even by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because onHandleIntent and every broadcast helper
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Only a pending or running load or expand is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
            if (playlistFile != null)
                if (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        // Unlike the file, the expander is cancelled whatever the status.
        if (playlistExpander != null)
            if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING)
                playlistExpander.cancel();
        // IntentService's own onDestroy stops its worker looper; the cancel marks are set before
        // that.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so even a rejected request
                // shows as loading for a moment.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of a day applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails without any file being opened.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Null for a missing, unreadable, failed, cancelled or stale file; the status
                    // loadPlaylist set tells which.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel intent is handled on the main thread
                    // and can arrive while loadPlaylist runs.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // This replaces whatever status loadPlaylist set, FRESH included.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a message that the playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set only on success, so a failed load keeps the previous shared
                            // playlist for EXPAND and SAVE.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast a message that the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        // Unlike the error broadcast, this one passes on the status loadPlaylist
                        // chose, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Committed before the shared playlist is checked, so isExpanding and both
                // combined checks report true for the whole expand.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist was last loaded or expanded. With none, the result is
                // ERROR_EXPANDING with no filename or id.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    // Callers must supply all four array ids; an id of 0 makes getStringArray
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The same filename is used to save the result when the save flag is set.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a missing filename still honours the save flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Kept so later error intents name the source playlist.
                    String originalPlaylistId = sourcePlaylist.id;
                    // Stays null unless the expander builds a playlist.
                    Playlist playlist = null;
                    // Catches a CANCEL that came before this intent started; one arriving during
                    // addTracks is seen later through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create an expander and expand the source playlist's data
                                playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] mediaFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the source playlist's metadata,
                                    // options and tracks. addTracks then adds the four resource
                                    // arrays to it.
                                    playlistExpander.metadata = sourcePlaylist.metadata;
                                    playlistExpander.options = sourcePlaylist.options;
                                    playlistExpander.tracks = sourcePlaylist.tracks;
                                    playlistExpander.originalTracks = sourcePlaylist.originalTracks;
                                    // The shared playlist is not replaced here but only in the
                                    // success branch below.
                                    playlist = playlistExpander.addTracks(mediaFiles, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    
                    // Tested before the result, so a cancel wins even when build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is committed before AudioService is told and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast a message that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the source for the next EXPAND or
                            // SAVE.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after EXPANDED is set, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        // No playlist was built; the broadcast names the source playlist's id but
                        // no filename.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // There is no source playlist, so neither a filename nor an id is known.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null shared playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it is now, which an EXPAND queued earlier may have
                // replaced.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here because IntentService queues intents for onHandleIntent. This runs on
     * the main thread right away, so it can reach a job already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for this instance, so a LOAD or EXPAND still handled before the
                // service stops is reported as cancelled.
                cancelled = true;
                // Only the file now in the field is marked; one a later intent creates starts
                // unmarked.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stop this service
                stopSelf();
            }
        }
        // Passing every intent on, CANCEL included, queues it for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
