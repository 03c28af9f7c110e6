/*
 * Robolectric tests of the audio cache service through its bound API and its intents. They check
 * that a status change reaches both a listener and a local broadcast, that deleting removes the
 * file but keeps the entry, and that the cache map drops its least recently used entry once past
 * capacity.
 */
package com.elratec.dangdutkoploreligi;

import static com.elratec.dangdutkoploreligi.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly created service,
     * which destroyService tears down.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();

    @After
    public void destroyService() {
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        // Calls onBind directly instead of binding through a context, then casts the returned
        // binder to reach the API.
        return ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent(Host.app(), AudioCacheService.class))).getService();
    }

    private static File audioFile(String name) throws IOException {
        // Written into the app's cache directory with content from Host.body, so a real file
        // exists for delete and eviction to remove.
        File file = new File(Host.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Host.body(name));
        }
        return file;
    }

    @Test
    public void boundClientSetsStatusesAndHearsThem() {
        AudioCacheApi api = bind();
        List<String> heard = new ArrayList<>();
        // Records each callback as key=status, so the list assertion also checks their order.
        api.setStatusListener((key, status) -> heard.add(key + "=" + status));
        List<Intent> changes = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.STATUS_CHANGE");

        api.setItemStatus("http://example.test/1.mp3", CacheItem.CacheStatus.QUEUED);
        api.setItemStatus("http://example.test/2.mp3", CacheItem.CacheStatus.ERROR);
        Host.idle();

        assertEquals(Arrays.asList("http://example.test/1.mp3=QUEUED", "http://example.test/2.mp3=ERROR"), heard);
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://example.test/1.mp3", changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItem("http://example.test/2.mp3").status);

        // Asks for a uri that was never set, to check the default item the API returns instead of
        // null.
        CacheItem unknown = api.getItem("http://example.test/unknown.mp3");
        assertEquals(CacheItem.CacheStatus.READY, unknown.status);
        assertFalse(unknown.flag);
        assertEquals("", unknown.path);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        AudioCacheApi api = bind();
        String uri = "http://example.test/delete.mp3";
        File file = audioFile("delete.mp3");
        // Sets the path straight on the service's cache field, so the item counts as cached
        // without a download.
        controller.get().cache.setPath(uri, file.getAbsolutePath());
        api.setItemFlag(uri, true);
        List<Intent> deleted = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DELETED");

        controller.withIntent(new Intent("com.elratec.dangdutkoploreligi.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        // Waits for the broadcast, because the delete finishes after startCommand returns.
        Host.await(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(api.hasItem(uri));
        assertFalse(api.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, api.getItem(uri).status);

        // A uri with no cached file returns false, and the size check below shows no second
        // DELETED broadcast was sent.
        assertFalse(api.deleteItem("http://example.test/not-cached.mp3"));
        Host.idle();
        assertEquals(1, deleted.size());
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedItem() throws Exception {
        List<String> reported = new ArrayList<>();
        // Capacity 2, with a callback that records each removed key together with the result it is
        // given.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> reported.add(key + " " + result));
        File first = audioFile("first.mp3");
        File second = audioFile("second.mp3");
        map.setPath("first", first.getAbsolutePath());
        map.setFlag("first", true);
        map.setPath("second", second.getAbsolutePath());
        map.setFlag("second", true);

        map.getItem("first"); //* "second" is now the least recently used
        // A third key goes past the capacity of 2, so "second", the least recently used, is
        // dropped and its file removed, while "first" survives because getItem refreshed it.
        map.setStatus("third", CacheItem.CacheStatus.QUEUED);

        assertEquals(Arrays.asList("second true"), reported);
        assertFalse(second.exists());
        assertFalse(map.hasItem("second"));
        assertTrue(map.isCached("first") && first.exists());
        assertTrue(map.hasItem("third"));
    }
}
