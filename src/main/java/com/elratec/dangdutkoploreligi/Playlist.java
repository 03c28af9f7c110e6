/*
 * Models a playlist plus two helpers that produce one. PlaylistFile stores and restores a playlist
 * as a single JSON object in private storage; Expander builds a new one from copied fields plus
 * added tracks. Another thread can set either helper's volatile state to CANCELLED. The helpers
 * check it between steps and return early rather than throw. A Playlist's fields are final, but it
 * holds the lists and JSON objects it is given as they are, shared with whoever built it.
 */
package com.elratec.dangdutkoploreligi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, free-form metadata and options, its tracks in play order and
 * originalTracks in the order they were added.
 */
public class Playlist {
    /**
     * Any field may be null, since tracksFromJson uses null for a missing key.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final JSONObject metadata;
    public final JSONObject options;
    public final List<Track> tracks;
    public final List<Track> originalTracks;

    private Playlist(String id, String title, JSONObject metadata, JSONObject options, List<Track> tracks, List<Track> originalTracks) {
        this.id = id;
        this.title = title;
        this.metadata = metadata;
        this.options = options;
        this.tracks = tracks;
        this.originalTracks = originalTracks;
    }

    /**
     * Builds the playlist that the file loaded. The context and flags are not needed for that.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // Requires a file that holds a playlist, as after a successful load or the
        // PlaylistFile(Playlist) constructor; otherwise file.playlist is null and this throws
        // NullPointerException. The new playlist shares the loaded one's lists and objects.
        this(file.playlist.id, file.playlist.title, file.playlist.metadata, file.playlist.options,
                file.playlist.tracks, file.playlist.originalTracks);
    }

    private static JSONArray toJson(List<Track> tracks) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            // JSONObject.put with a null value removes the key, so a null field is left out and
            // reads back as null through optString.
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return array;
    }

    private static List<Track> tracksFromJson(JSONArray array) throws JSONException {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A missing key gives null rather than an empty string, which matches what toJson
            // leaves out.
            tracks.add(new Track(object.optString("file", null), object.optString("title", null),
                    object.optString("description", null), object.optString("type", null)));
        }
        return tracks;
    }

    /**
     * A playlist in a file of the app's private storage, as one JSON object that also holds the
     * time it was saved.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The playlist manager sets CANCELLED from another thread; a load then stops.
         */
        public volatile State state = State.PENDING;
        /**
         * Set by load from the file and by save to the time it wrote; 0 until then.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves the state CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so a large file stops within one
                // buffer.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, count);
            }
            // A cancelled load returns with the state CANCELLED and with playlist and
            // timestampMillis unchanged.
            if (isCancelled())
                return;

            try {
                JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // id, title, metadata and options are optional and become null when absent.
                // tracks, originalTracks and timestamp are required; a missing one throws
                // JSONException.
                playlist = new Playlist(object.optString("id", null), object.optString("title", null),
                        object.optJSONObject("metadata"), object.optJSONObject("options"),
                        tracksFromJson(object.getJSONArray("tracks")), tracksFromJson(object.getJSONArray("originalTracks")));
                // playlist is already replaced when a bad timestamp fails here, so a FAILED file
                // can still hold the new playlist.
                timestampMillis = object.getLong("timestamp");
                // Leaving CANCELLED in place keeps a cancel that arrived during parsing visible.
                if (!isCancelled())
                    state = State.DONE;
            } catch (JSONException e) {
                // A JSONException ends in state FAILED and is not thrown. An I/O error above
                // propagates instead and leaves the state RUNNING.
                state = State.FAILED;
            }
        }

        /**
         * Ignores the cancel state and always runs. It needs a playlist, so a file made with the
         * empty constructor and never loaded throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The same now goes into the file and, only after a successful write, into
            // timestampMillis.
            long now = System.currentTimeMillis();
            byte[] content;
            // The JSON is built in full before the file is opened, so a failure while building
            // leaves the old file as it was.
            try {
                content = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("metadata", playlist.metadata)
                        .put("options", playlist.options)
                        .put("tracks", toJson(playlist.tracks))
                        .put("originalTracks", toJson(playlist.originalTracks))
                        .put("timestamp", now)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }

            // An I/O error here propagates with the state left RUNNING and timestampMillis
            // unchanged.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(content);
            }
            timestampMillis = now;
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from the source fields the caller copies in (none to start from scratch)
     * and the tracks that addTracks adds after them. The source's lists are never changed.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * Set by the caller before build. tracks and originalTracks may stay null, which build
         * treats as empty.
         */
        public JSONObject metadata;
        public JSONObject options;
        public List<Track> tracks;
        public List<Track> originalTracks;
        private final String id;
        private final String title;
        /**
         * Tracks from every addTracks call in call order; build appends them to both lists.
         */
        private final List<Track> addedTracks = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of files, taking the entries at the same index of the
         * other three arrays.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The other arrays must be at least as long as files. A shorter one throws
            // ArrayIndexOutOfBoundsException after the earlier tracks were already added.
            for (int i = 0; i < files.length; i++)
                addedTracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            return this;
        }

        private List<Track> withAddedTracks(List<Track> sourceTracks) {
            // Each call makes a new list, so tracks and originalTracks never share one. Example:
            // source [a, b] with added [c] gives [a, b, c], and a null source gives [c].
            List<Track> result = sourceTracks != null ? new ArrayList<>(sourceTracks) : new ArrayList<Track>();
            result.addAll(addedTracks);
            return result;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            // A cancel between the two checks discards the built playlist and leaves the state
            // CANCELLED.
            state = State.RUNNING;

            Playlist playlist = new Playlist(id, title, metadata, options, withAddedTracks(tracks), withAddedTracks(originalTracks));
            if (isCancelled())
                return null;

            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            // Only sets the state; build checks it before and after building.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
