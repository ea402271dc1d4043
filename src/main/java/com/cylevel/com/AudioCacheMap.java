package com.cylevel.com;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URL), least recently used first. Past {@code size} items, the least
 * recently used unpinned item is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeletionListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that tracks nothing; the service never uses it as its live cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeletionListener deletionListener;

    private final int size;
    /**
     * Access order: get and put move a key to the end, so iteration runs from least to most
     * recently used. Reads through isCached, getItem and getFilePath count as use. containsKey
     * does not, so isTracked leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeletionListener deletionListener) {
        this.size = size;
        this.deletionListener = deletionListener;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            track(key).state = state;
        }
        // The listener runs outside the lock, so it never holds up other threads that use this
        // map.
        notifyStatus(key, state);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = track(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        // Every setter goes through track, so naming an untracked key starts tracking it. That can
        // evict another item and delete its file.
        track(key).pinned = pinned;
    }

    public synchronized void setFilePath(String key, String path) {
        track(key).filePath = path;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** Tracked, with a file path, and DOWNLOADED or READY. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An empty path means no file has been recorded for the item.
        return item != null && item.filePath.length() > 0
                && (item.state == CacheItem.CacheState.DOWNLOADED || item.state == CacheItem.CacheState.READY);
    }

    /** A copy of the key's item, or {@link CacheItem#empty()} when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers can't change a live item outside the lock.
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.filePath;
    }

    public String getFileName(String key) {
        // An untracked key gives the path "", and so the name "".
        return new File(getFilePath(key)).getName();
    }

    /** The folder "audio" in the temporary folder, which Android points at the app's cache. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A path in {@link #getDirectory()}, named after the URL, that no item and no file holds. */
    public synchronized String createTempName(String url) {
        // Example: ".../a/My Song.mp3" gives "My_Song.mp3", then "My_Song-1.mp3", "My_Song-2.mp3"
        // while those are taken. ".mp3" has its dot at 0, so it is all base and has no extension.
        // A URL with no last segment gives "audio".
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : (name.isEmpty() ? "audio" : name);
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), base + extension).getPath();
        // The path is not reserved. Until setFilePath records it or a file appears there, a second
        // call can return the same path.
        for (int n = 1; usesPath(path) || new File(path).exists(); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getPath();
        }
        return path;
    }

    /** Adds copies of the other map's items whose keys this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken. So two maps merging each other never hold both locks.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Keys are added in the other map's order, oldest first, and each becomes the
                    // most recent here. Adding may evict this map's unpinned items.
                    add(entry.getKey(), new CacheItem(entry.getValue()));
                }
            }
        }
    }

    /** Writes the items, least recently used first, as a JSON array in UTF-8. */
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not reorder. The array is built under the lock, but the slow
            // write to the stream happens outside it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.filePath)
                            .put("state", item.state.name())
                            .put("progress", item.progress)
                            .put("pinned", item.pinned));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Adds the items that {@link #writeTo} wrote; IOException when the stream does not hold them. */
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // An empty stream parses as "" and fails, ending as an IOException.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filePath = object.getString("path");
                    // An unknown state name throws IllegalArgumentException, which is also wrapped
                    // below.
                    item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                    item.progress = object.getInt("progress");
                    item.pinned = object.getBoolean("pinned");
                    // Items go in file order, which restores the recency order that writeTo saved.
                    // Items read before a malformed entry stay added.
                    add(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private CacheItem track(String key) {
        // This get counts as a use, so a tracked key becomes the most recent.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /** Puts a new key, first dropping the least recently used unpinned item when the map is full. */
    private void add(String key, CacheItem item) {
        // When every item is pinned, nothing is removed and the map grows past size.
        if (items.size() >= size) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                if (!eldest.getValue().pinned) {
                    iterator.remove();
                    // Runs under the map's lock, because add is only called while holding it. So
                    // the deletion listener runs under that lock too.
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                    break;
                }
            }
        }
        items.put(key, item);
    }

    private void deleteFile(String key, String path) {
        if (path.length() > 0) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            boolean success = file.delete() || !file.exists();
            DeletionListener listener = deletionListener;
            if (listener != null) {
                listener.onDeleted(key, path, success);
            }
        }
    }
}
