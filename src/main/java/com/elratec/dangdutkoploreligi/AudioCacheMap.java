/*
 * Holds download state per source URI in an access-ordered LinkedHashMap, so lookups and updates
 * refresh an item's recency and eviction removes the least recently touched item. Setters create
 * missing items through item(), which can evict some other item; getters never create one.
 * getDownloadPath picks a free file name, and mergeFrom folds in a loaded map. write and read
 * carry the whole map as JSON in least-recently-used order, so reading into an empty map restores
 * the same order.
 */
package com.elratec.dangdutkoploreligi;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by their source URI, at most capacity of them. One more drops the
 * least recently used item and deletes its downloaded file. The service's main thread and the
 * worker services' threads both use a map, so every method holds the map's lock; the status
 * listener is called after the lock is released.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Its capacity is 0, so whatever is set on it is dropped at once and it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a value set on one thread is seen by the others. The eviction code and
     * notifyStatus each read the field into a local once, so a concurrent change cannot null it
     * between the check and the call.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;
    /**
     * A put that makes the size exceed this evicts exactly one eldest entry, so the size never
     * stays above it.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        //* Access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs inside put after the new entry is added, so size() already counts it. With
                // capacity 2, a third key gives size 3 and evicts the eldest. With capacity 0, the
                // new entry is itself the eldest and is removed at once, so the setter's change to
                // it is lost.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;

                CacheItem item = eldest.getValue();
                // Only items with a downloaded file and a known path lose a file. A failed delete
                // still evicts the entry and reports result false to the callback.
                if (item.flag && item.path.length() > 0) {
                    boolean result = new File(item.path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                        callback.onDelete(eldest.getKey(), item.path, result);
                }
                return true;
            }
        };
    }

    /**
     * Returns the item for the key, creating it when the key is new. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // On a full map this put evicts the least recently used entry, which may be another
            // item, along with its file.
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called after the synchronized block ends, so other threads are not held up while the
     * listener runs.
     */
    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Unlike the two status setters, progress and flag changes notify no listener.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setPath(String key, String path) {
        // null is stored as an empty string, so path is never null and eviction skips the file
        // delete for it.
        item(key).path = path != null ? path : "";
    }

    /**
     * containsKey is not an access, so unlike getItem and isCached it leaves the recency order
     * unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A known item with flag false, such as one still downloading, answers false.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item whose path is "" rather than null, so getPath and
        // getName never see null and the map gains no entry.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getName(String key) {
        // An unknown key yields the path "" and so an empty name.
        return new File(getPath(key)).getName();
    }

    /**
     * Downloads go to the shared Music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URI's last segment. When a file or another
     * item already has that name, a number is put before the extension: song-1.mp3, song-2.mp3.
     */
    public synchronized String getDownloadPath(String key) {
        // Example: a URI whose last segment is song.mp3 gives name song.mp3, base song and
        // extension .mp3. A URI with no segment falls back to audio, which has no extension.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // dot > 0 keeps a leading dot in the base, so .hidden has no extension and its next
        // candidate is .hidden-1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        // The item's own recorded path does not count as taken, but a file already on disk always
        // forces a new number, even if it is this item's own. Example: song.mp3 exists and another
        // item holds song-1.mp3, so the result is song-2.mp3.
        for (int number = 1; file.exists() || isPathTaken(key, file.getAbsolutePath()); number++)
            file = new File(getDirectory(), base + "-" + number + extension);

        return file.getAbsolutePath();
    }

    /**
     * Linear scan over all items, run under the lock taken by getDownloadPath. Iterating entrySet
     * does not change the access order.
     */
    private boolean isPathTaken(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!key.equals(entry.getKey()) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    /**
     * Takes in copies of the other map's items that this one lacks or holds without a downloaded
     * file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. The two locks are never held together, so two maps merging into each
        // other cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // A local item that is already downloaded is kept as it is. Otherwise every field
                // is copied over, including a downloaded state from the other map.
                if (item == null || !item.flag) {
                    CacheItem from = entry.getValue();
                    // item() is used for new keys so they go through eviction. Items are merged in
                    // the other map's order, so its most recently used ones end up most recent
                    // here.
                    item = item(entry.getKey());
                    item.path = from.path;
                    item.flag = from.flag;
                    item.status = from.status;
                    item.progress = from.progress;
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public void write(OutputStream out) throws IOException {
        // The JSON is built under the lock but written to the stream after the lock is released,
        // so slow output does not block other threads. status.name() matches the valueOf used in
        // read.
        JSONArray array = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("flag", item.flag)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads items written by write into this map. Content that is not such an array is an
     * IOException.
     */
    public void read(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing. The stream is not closed here; the
        // caller owns it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, count);

        try {
            // Parsing happens before the lock is taken, so content that is not a JSON array leaves
            // the map untouched. A bad or incomplete entry further in fails only after the earlier
            // entries were applied.
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = item(object.getString("key"));
                    item.path = object.getString("path");
                    item.flag = object.getBoolean("flag");
                    // An unknown status name throws IllegalArgumentException, which is turned into
                    // an IOException below.
                    item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
