/*
 * Tests PlaylistManager by running its intents synchronously, then reading the stored
 * PlaylistStatus, the broadcasts and the static shared playlist. The helpers save a two-track
 * playlist, load it, expand it from Android framework string arrays and load it again. Failure
 * cases cover an empty name, a missing file, a corrupt file, a stale file, missing expand
 * resources, saving with no playlist and a cancel received before a load.
 */
package com.elratec.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * This prefix is separate from Host.EXTRA and is used for every PlaylistManager extra key
     * here.
     */
    private static final String EXTRA = "com.example.dangdutkoploreligi.PlaylistManager.extra.";

    /**
     * The shared playlist is static, so clearing it keeps one test's playlist out of the next.
     */
    @After
    public void forgetPlaylist() {
        PlaylistManager.setSharedPlaylist(null);
    }

    /**
     * Idling delivers the broadcasts that handling posted before the status is read back.
     */
    private static PlaylistStatus handle(Intent intent) {
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
        return PlaylistManager.readStatus(Host.app());
    }

    /**
     * Builds an explicit intent for PlaylistManager. A null filename is passed for CANCEL.
     */
    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, Host.app(), PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static PlaylistStatus load(String filename) {
        return handle(PlaylistManager.createLoadIntent(Host.app(), filename));
    }

    /**
     * The four arrays run in parallel: files, titles, descriptions and track types, one entry per
     * track.
     */
    private static void saveTwoTracks(String filename) {
        PlaylistManager.setSharedPlaylist(new Playlist.Expander("koplo", "Koplo")
                .addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" }, new String[] { "first", "second" }, new String[] { "audio", "audio" })
                .build());
        assertEquals(PlaylistStatus.SAVED, handle(action("SAVE", filename)));
    }

    private static List<String> trackFiles() {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : PlaylistManager.getSharedPlaylist().tracks)
            files.add(track.file);
        return files;
    }

    @Test
    public void playlistIsSavedLoadedExpandedAndLoadedAgain() {
        // All three actions go into one list, so their order of arrival can be checked by index.
        List<Intent> broadcasts = Host.listen(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        saveTwoTracks("koplo.playlist");
        // Clearing the playlist forces the next load to read it back from the file.
        PlaylistManager.setSharedPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, load("koplo.playlist"));
        // Index 1 is the LOADED broadcast, since the save's broadcast came first.
        assertEquals("koplo", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), trackFiles());
        // Loading also hands the same playlist to AudioService.
        assertEquals(PlaylistManager.getSharedPlaylist(), AudioService.playlist);

        // Framework arrays stand in for app resources. Files and types come from one array and
        // titles and descriptions from another.
        assertEquals(PlaylistStatus.SAVED, handle(action("EXPAND", "koplo.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(PlaylistManager.getSharedPlaylist(), AudioService.playlist);
        PlaylistManager.setSharedPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, load("koplo.playlist"));
        List<String> expected = new ArrayList<>(Arrays.asList("a.mp3", "b.mp3"));
        expected.addAll(Arrays.asList(Host.app().getResources().getStringArray(android.R.array.emailAddressTypes)));
        // Two saved tracks plus the entries of emailAddressTypes give six.
        assertEquals(6, expected.size());
        assertEquals(expected, trackFiles());
        assertEquals(5, broadcasts.size());
        // The third broadcast is the expansion, after SAVED and LOADED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(2).getAction());
    }

    @Test
    public void failuresEndInTheirStatus() throws Exception {
        List<Intent> errors = Host.listen(PREFIX + "broadcast.ERROR");
        List<Intent> notLoaded = Host.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

        // An empty filename fails as ERROR_LOADING and sends one ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, load(""));
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.NOT_FOUND, load("missing.playlist"));
        // The STATUS extra carries the status's name as a string.
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        try (OutputStream out = Host.app().openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load("broken.playlist"));
        assertEquals("ERROR_LOADING", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        saveTwoTracks("old.playlist");
        PlaylistManager.setSharedPlaylist(null);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age passed below.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, handle(PlaylistManager.createLoadIntent(Host.app(), "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // A stale load does not install the playlist.
        assertNull(PlaylistManager.getSharedPlaylist());

        // EXPAND without resource-id extras ends in ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(action("EXPAND", "old.playlist")));
        // Saving while the shared playlist is still null ends in ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(action("SAVE", "old.playlist")));

        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, action("CANCEL", null)).create();
        // The cancel reaches the same instance through onStartCommand before the load is handled,
        // so the load ends as CANCELLED_LOADING.
        manager.get().onStartCommand(action("CANCEL", null), 0, 1);
        manager.get().onHandleIntent(PlaylistManager.createLoadIntent(Host.app(), "old.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(Host.app()));
    }
}
