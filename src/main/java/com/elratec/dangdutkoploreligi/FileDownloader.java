/*
 * Runs one download at a time on the IntentService's worker thread. It checks the target, opens a
 * connection, rejects error responses and listed MIME types, streams the body into a .part file
 * and renames it into place. Progress broadcasts are throttled by time. onDestroy cancels through
 * a volatile flag that is checked before every read. Each request that gets past the first
 * broadcast ends with a DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.elratec.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH. Every broadcast carries the request's extras:
 * DOWNLOADING when it starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES as the body comes in,
 * then DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED when the service is stopped meanwhile.
 * The body is written beside TO_PATH and moved there once complete, so an ERROR or CANCELLED
 * leaves no partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * Minimum gap between PROGRESS broadcasts, in milliseconds, so a fast download does not flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set by onDestroy and read by the worker's loop, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(Intent request, String result) {
        return new Intent("com.elratec.dangdutkoploreligi.FileDownloader.broadcast." + result).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elratec.dangdutkoploreligi.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.elratec.dangdutkoploreligi.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elratec.dangdutkoploreligi.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before any check, so even a request that fails at once is seen as DOWNLOADING and
        // then ERROR.
        broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        File file = new File(toPath);
        // song.mp3 is written as song.mp3.part in the same folder, so the final rename stays
        // within one directory.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so no request is sent when the target exists and
            // OVERWRITE is false.
            if (file.exists() && !overwrite)
                throw new IOException("File already exists: " + toPath);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();
            // Only codes of 400 and above fail here; any lower code counts as success and its body
            // is saved.
            if (responseCode >= 400)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);

            String contentType = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" is matched as
            // "audio/mpeg" and list entries must be lower case to match. A missing header becomes
            // "", which matches only an empty entry.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);

            // An unknown length is -1 and becomes 0, so TOTAL_BYTES of 0 means the length is
            // unknown.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long progressBytes = 0;
            long lastProgressMillis = 0;
            // Both streams close before the rename or delete below, so every byte is flushed to
            // the .part file first.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                // cancelled is tested before each read, so a stop takes effect within one buffer;
                // a read that is already blocked still waits for its data.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    // lastProgressMillis starts at 0, so the first chunk always reports, and the
                    // last chunk reports when the length is known and reached. Example: chunks
                    // arriving 100 ms apart give a broadcast about every third chunk.
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressMillis = now;
                        broadcaster.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra("com.elratec.dangdutkoploreligi.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.elratec.dangdutkoploreligi.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }

            // A stop seen after the loop ended normally still counts as cancelled, and the
            // complete .part file is discarded.
            if (cancelled) {
                partFile.delete();
                broadcaster.sendBroadcast(broadcast(intent, "CANCELLED"));
            } else if (partFile.renameTo(file)) {
                broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            // Some exceptions carry no message; toString then gives at least the class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcaster.sendBroadcast(broadcast(intent, "ERROR")
                    .putExtra("com.elratec.dangdutkoploreligi.extra.ERROR_MESSAGE", message));
        } finally {
            // Runs on every path, after the streams are closed.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
