/*
 * Robolectric tests of writing the audio cache to files and reading it back. They cover a saved
 * cache reloading in a new service, the last download's end triggering a save, an only-if-changed
 * save skipped when nothing changed, an older file merged into the current cache and then deleted,
 * a download started for an earlier cache landing in that cache's file after a switch, and the
 * loader reporting missing and unreadable files. cleanUp destroys every service a test started,
 * clears each cache name it registered and stops any local HTTP server.
 */
package com.elratec.dangdutkoploreligi;

import static com.elratec.dangdutkoploreligi.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * Broadcast actions the service sends after writing and after reading a cache file.
     */
    private static final String SAVED = "com.elratec.dangdutkoploreligi.AudioCache.broadcast.SAVED";
    private static final String LOADED = "com.elratec.dangdutkoploreligi.AudioCache.broadcast.LOADED";
    /**
     * Every service a test starts and every cache name it uses, kept so cleanUp can undo them.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<String> filenames = new ArrayList<>();
    private HttpServer server;

    @After
    public void cleanUp() {
        for (ServiceController<AudioCacheService> controller : controllers)
            controller.destroy();
        for (String filename : filenames)
            AudioCacheService.putCache(filename, null);
        if (server != null)
            server.stop(0);
    }

    private AudioCacheService startService() {
        // Each call builds a separate service instance, so a test can destroy one and start
        // another.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * A bound client switches to the file; with no map registered, its load runs and finds none.
     */
    private AudioCacheService switchTo(AudioCacheService service, String filename) throws Exception {
        filenames.add(filename);
        service.switchCache(filename, false);
        Host.runStartedServices();
        return service;
    }

    private static void saveCache(AudioCacheService service, String filename, boolean onlyIfChanged) {
        // Calls onStartCommand directly instead of startService, so the service acts on the intent
        // at once.
        service.onStartCommand(new Intent("com.elratec.dangdutkoploreligi.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService service = switchTo(startService(), "saved.cache");
        service.setItemStatus("http://example.test/kept.mp3", CacheItem.CacheStatus.QUEUED);
        service.setItemFlag("http://example.test/kept.mp3", true);
        List<Intent> saved = Host.listen(SAVED);
        // Passing false asks for a write whether or not anything changed.
        saveCache(service, "saved.cache", false);
        Host.runStartedServices();
        assertEquals(1, saved.size());

        // The first service is destroyed and its registered map cleared, so the new service must
        // read the map back from the file.
        controllers.remove(0).destroy();
        AudioCacheService.putCache("saved.cache", null);
        List<Intent> loaded = Host.listen(LOADED);
        AudioCacheService reloaded = switchTo(startService(), "saved.cache");

        assertEquals(1, loaded.size());
        assertEquals("saved.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(reloaded.isCached("http://example.test/kept.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, reloaded.getItem("http://example.test/kept.mp3").status);
    }

    @Test
    public void lastDownloadEndingSavesTheChangedCache() throws Exception {
        server = Host.startServer();
        String uri = Host.uri(server, "/autosave.mp3");
        AudioCacheService service = switchTo(startService(), "autosave.cache");
        List<Intent> saved = Host.listen(SAVED);

        // Downloads from the local test server; the test expects the end of this only download to
        // trigger a save.
        service.download(uri, false, false, null);
        Host.runStartedServices();

        assertEquals(1, saved.size());
        // readCache reads the file itself, showing the downloaded uri reached disk and not just
        // memory.
        assertTrue(AudioCacheLoader.readCache(Host.app(), "autosave.cache").isCached(uri));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        AudioCacheService service = switchTo(startService(), "unchanged.cache");
        service.setItemStatus("http://example.test/a.mp3", CacheItem.CacheStatus.READY);
        saveCache(service, "unchanged.cache", false);
        Host.runStartedServices();

        // Nothing changed since the last save, so no saver service may be started.
        saveCache(service, "unchanged.cache", true);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // Lets the clock move on, so the change below is timed after the last save.
        Thread.sleep(5);
        service.setItemStatus("http://example.test/a.mp3", CacheItem.CacheStatus.QUEUED);
        saveCache(service, "unchanged.cache", true);
        // After the change, the same only-if-changed request starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIntoTheCurrentCache() throws Exception {
        AudioCacheService service = switchTo(startService(), "current.cache");
        service.setItemStatus("http://example.test/current.mp3", CacheItem.CacheStatus.QUEUED);
        // A separate map of capacity 8 with no removal callback, written to its own file to act as
        // the older cache.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setPath("http://example.test/older.mp3", "/music/older.mp3");
        older.setFlag("http://example.test/older.mp3", true);
        AudioCacheSaver.writeCache(Host.app(), "older.cache", older);
        filenames.add("older.cache");
        List<Intent> loaded = Host.listen(LOADED);

        Intent merge = new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Runs the loader's intent handling directly on this thread instead of going through
        // startService.
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        Host.idle();

        assertEquals(1, loaded.size());
        assertEquals("older.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.test/older.mp3"));
        assertEquals("/music/older.mp3", service.getItemPath("http://example.test/older.mp3"));
        assertTrue(service.hasItem("http://example.test/current.mp3"));
        // After the merge the older name has no registered map, its file is removed later, and a
        // notfound flag for it is stored in the service's preferences.
        assertNull(AudioCacheService.getCache("older.cache"));
        Host.await(() -> !Host.app().getFileStreamPath("older.cache").exists());
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older.cache", false));
    }

    @Test
    public void downloadForAnEarlierCacheIsWrittenToItsFile() throws Exception {
        server = Host.startServer();
        String uri = Host.uri(server, "/earlier.mp3");
        AudioCacheService service = switchTo(startService(), "earlier.cache");
        // The download is started for earlier.cache, and the service then switches to later.cache;
        // the result must go to the earlier file, not into the new current map.
        service.download(uri, false, false, null);
        List<Intent> downloaded = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADED");

        switchTo(service, "later.cache");

        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheLoader.readCache(Host.app(), "earlier.cache").isCached(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void loaderReportsMissingAndUnreadableFiles() throws Exception {
        AudioCacheService service = startService();
        List<Intent> answers = Host.listen("com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.elratec.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR");
        List<Intent> errors = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.ERROR");
        // Text that is not a cache makes the load fail with an error rather than file not found.
        try (FileOutputStream out = Host.app().openFileOutput("unreadable.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        filenames.add("missing.cache");
        filenames.add("unreadable.cache");

        // Each load is requested and its started services run before the next, so the answers
        // arrive in this order.
        for (String filename : new String[] { "missing.cache", "unreadable.cache" }) {
            service.onStartCommand(new Intent("com.elratec.dangdutkoploreligi.AudioCache.action.LOAD_CACHE")
                    .putExtra(EXTRA + "FILENAME", filename), 0, 1);
            Host.runStartedServices();
        }

        assertEquals(2, answers.size());
        assertTrue(answers.get(0).getAction().endsWith("FILE_NOT_FOUND"));
        assertEquals("missing.cache", answers.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(answers.get(1).getAction().endsWith("ERROR"));
        assertEquals("unreadable.cache", answers.get(1).getStringExtra(EXTRA + "FILENAME"));
        // Each failure also produces the service's own ERROR broadcast, besides the loader's
        // answer.
        assertEquals(2, errors.size());
        assertNull(AudioCacheService.getCache("unreadable.cache"));
    }
}
