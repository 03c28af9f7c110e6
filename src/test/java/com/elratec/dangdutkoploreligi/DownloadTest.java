/*
 * Drives AudioCacheService against a local HTTP server and checks the cached files, the item
 * status, the broadcasts and the notification progress. Each test starts downloads through an
 * intent or a direct call, then runs the started IntentServices through Host so the work finishes
 * on the test thread before any assertions. Broadcast listeners are registered before any work
 * starts so that no announcement is missed.
 */
package com.elratec.dangdutkoploreligi;

import static com.elratec.dangdutkoploreligi.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The service is created as the test instance is built, so each test, which JUnit gives a
     * fresh instance, gets its own service.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    /**
     * A delay of 0 stops the server at once rather than waiting for open exchanges.
     */
    @After
    public void stop() {
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsAreCachedAndAnnounced() throws Exception {
        // Both paths end in the same file name, so the cache must give the second a distinct name,
        // which is checked below as song-1.mp3.
        String first = Host.uri(server, "/one/song.mp3");
        String second = Host.uri(server, "/two/song.mp3");
        List<Intent> downloaded = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADED");
        List<Intent> alreadyInCache = Host.listen("com.elratec.dangdutkoploreligi.AudioCache.broadcast.ALREADY_IN_CACHE");
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Only this first download carries an autoplay PendingIntent, so exactly one test.PLAY
        // broadcast is expected afterwards.
        controller.withIntent(new Intent("com.elratec.dangdutkoploreligi.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // A download added while another is pending is reported as QUEUED until the started
        // services are run.
        assertTrue(service.queueDownload(second));
        //* The notification is removed once the last download ends, so it is read as progress comes in
        final NotificationManager notificationManager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> shownProgress = new ArrayList<>();
        // Each PROGRESS broadcast arrives while the notification still exists, so its
        // EXTRA_PROGRESS value is captured at that moment.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                shownProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(second).status);
        // This runs every started service, which performs both downloads, then delivers their
        // broadcasts.
        Host.runStartedServices();

        assertEquals(2, downloaded.size());
        for (String uri : new String[] { first, second }) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
            // The stored bytes must equal what the server sent for that path, e.g. "audio of
            // /one/song.mp3".
            assertArrayEquals(Host.body(new java.net.URI(uri).getPath()), Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        }
        // The first DOWNLOADED broadcast belongs to the first URI, so the downloads complete in
        // the order they were requested.
        assertEquals(service.getItemPath(first), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("song.mp3", service.getItemName(first));
        assertEquals("song-1.mp3", service.getItemName(second));
        assertEquals(1, shadowOf(Host.app()).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        // The last progress shown equals the byte length of the second body, so the final report
        // covers the whole file.
        assertEquals(Host.body("/two/song.mp3").length, (int) shownProgress.get(shownProgress.size() - 1));

        // Asking again for a cached URI still returns true, but it only broadcasts
        // ALREADY_IN_CACHE: no service is started and the service leaves the foreground.
        assertTrue(service.download(first, false, false, null));
        Host.idle();
        assertEquals(1, alreadyInCache.size());
        assertEquals(first, alreadyInCache.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // A path ending in .html is served as text/html, which the download rejects.
        String page = Host.uri(server, "/page.html");
        List<Intent> errors = Host.listen("com.elratec.dangdutkoploreligi.FileDownloader.broadcast.ERROR");

        assertTrue(service.download(page, false, false, null));
        Host.runStartedServices();

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        // The failed download leaves no partial file at the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());

        ConnectivityManager connectivityManager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and starts no service.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.download(Host.uri(server, "/offline.mp3"), false, false, null));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
