/*
 * Supplies the Android side that the tests need under Robolectric: the application, main-looper
 * idling, broadcast capture and synchronous running of started IntentServices. It also runs a
 * loopback HTTP server whose response body for each path is known in advance. Local broadcasts
 * only reach listeners after idle, so tests call idle, or runStartedServices, which idles itself,
 * before checking what listen collected.
 */
package com.elratec.dangdutkoploreligi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part in the tests: running the services the code starts, delivering local
 * broadcasts, and a server on 127.0.0.1 for downloads.
 */
final class Host {
    /**
     * Prefix for the intent extra keys that DownloadTest reads and writes.
     */
    static final String EXTRA = "com.elratec.dangdutkoploreligi.extra.";

    private Host() { }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task queued on the main looper, which is where LocalBroadcastManager delivers
     * broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service that the code started (all are IntentServices), delivering broadcasts
     * after each, until none is left.
     */
    static void runStartedServices() throws ClassNotFoundException {
        // This first idle delivers broadcasts posted before any service runs.
        idle();
        // A service started while another is handled is queued and picked up by a later pass of
        // the loop. The loop ends once no started service remains.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            // asSubclass throws if the started component is not an IntentService.
            Class<? extends IntentService> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent on the test thread, so the work is finished when
            // this returns.
            Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        }
    }

    /**
     * Waits for work that ends on a background thread and posts its result to the main thread.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, idling each time so that posted
        // results are delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent only matches if the filter holds every category the intent carries, so adding
        // DEFAULT lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The receiver stays registered, and the returned list keeps growing as matching
        // broadcasts are delivered.
        return received;
    }

    /**
     * Serves body(path) for every path, as text/html for paths ending in .html and as audio
     * otherwise.
     */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * The port is read from the running server, since it is chosen at bind time.
     */
    static String uri(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Tests can rebuild the expected bytes and lengths from the path alone.
     */
    static byte[] body(String path) {
        return ("audio of " + path).getBytes(UTF_8);
    }
}
