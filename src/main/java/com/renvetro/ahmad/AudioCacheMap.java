/*
 * Keeps the download state of each URI in an access-ordered LinkedHashMap. Every get moves an item
 * to the most recent end, and every insert past maxSize evicts the eldest item and queues deletion
 * of its file on a FileDeleteTask. Queries and mutators lock the map object. Status setters
 * release the lock before calling statusListener, and deletion results reach deleteCallback later,
 * on the main thread. write and read turn the whole map into one JSON object and back, keeping
 * items in least recently used order so that a reloaded map keeps the same eviction order.
 */
package com.renvetro.ahmad;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by URI, least recently used first. Past its size the map drops its least recently
 * used item and deletes that item's file. The downloaded files live in a folder of their own in
 * the public music folder. A map is written to and read from a stream as one JSON object.
 */
public class AudioCacheMap {
    /**
     * Receives the outcome of deleting an evicted item's file; deleted is false when File.delete
     * returned false.
     */
    public interface DeleteCallback {
        void onDelete(String fromUri, String path, boolean deleted);
    }

    /**
     * Shared instance with maxSize 0 and no callbacks: the put that adds an item also evicts it at
     * once, so it never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listener fields are public and are copied into a local before use, so one can be
     * swapped or cleared while the map is in use without the null check and the call seeing
     * different values.
     */
    public DeleteCallback deleteCallback;
    public AudioCacheController.StatusListener statusListener;

    /**
     * Number of items kept; read takes it from the saved JSON, so a reloaded map keeps the size it
     * was written with.
     */
    private final int maxSize;
    private final String directory;
    /**
     * Access order (third constructor argument true) makes get and put, but not containsKey or
     * iteration, move an entry to the end.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        this.directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a new key. With maxSize 2, adding a third item
                // gives size 3 > 2, so the least recently read or written item is dropped.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }

                // Only the existence check runs here, while the caller still holds the map lock;
                // the delete itself is queued and reported later.
                deleteFile(eldest.getKey(), eldest.getValue().path);

                return true;
            }
        };
    }

    /**
     * Deletes a dropped item's file, if it has one, and reports the outcome.
     */
    private void deleteFile(final String fromUri, final String path) {
        // An empty path, or a file that no longer exists, starts no task, so deleteCallback is not
        // called at all.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // Read when the task finishes, not when it was queued, so a callback set after
                    // the eviction still hears the result.
                    DeleteCallback callback = deleteCallback;

                    if (callback != null) {
                        callback.onDelete(fromUri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // Uses get, not containsKey, so this check also marks the item as recently used.
        CacheItem item = items.get(key);

        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        // An untracked key yields a fresh default item that is not added to the map, so changes
        // made to it are lost; the result is never null.
        CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);

        // An untracked key gives an empty string, the same value as CacheItem's default path.
        return item != null ? item.path : "";
    }

    /**
     * The item's path relative to the cache directory; a path outside it is returned whole.
     */
    public String getRelativePath(String key) {
        // Not synchronized itself; the lookup takes the lock inside getFilePath.
        String path = getFilePath(key);
        // The separator is part of the prefix so that a sibling folder whose name merely starts
        // with AudioCache is not cut.
        String prefix = directory + File.separator;

        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file path for a URI in the cache directory: the same URI always gets the same name,
     * keeping the extension of the URI's last segment.
     */
    public String generatePath(String fromUri) {
        // getLastPathSegment looks at the path only, not the query or fragment, and gives null for
        // a URI with no path segments.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // dot > 0 excludes a segment that starts with its only dot, such as .hidden, so that name
        // gets no extension.
        String extension = dot > 0 ? segment.substring(dot) : "";

        // Only a dot followed by one to five letters or digits passes: song.mp3 keeps .mp3, while
        // take.backup has six letters after the dot and ends with no extension.
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }

        // nameUUIDFromBytes derives a name-based UUID from the URI's UTF-8 bytes, so the file name
        // depends only on the exact URI string; two spellings of the same resource get two files.
        return new File(directory, UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8))
                + extension).getAbsolutePath();
    }

    /**
     * The item of the key, tracked anew when the key is untracked.
     */
    private CacheItem track(String key) {
        // Shared by all setters, which run it under the lock. A first write creates the item, and
        // that put can evict the eldest item through removeEldestEntry.
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    public synchronized void setPath(String key, String path) {
        track(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            track(key).status = status;
        }

        // Called after the lock is released, so the map is not locked while listener code runs; by
        // then another thread may already have set a newer status.
        notifyStatus(key, status);
    }

    public void setItemStatusWithProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        // Progress and status are set under one lock, so a reader never sees the new status paired
        // with the old progress.
        synchronized (this) {
            CacheItem item = track(key);

            item.progress = progress;
            item.status = status;
        }

        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        AudioCacheController.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes the other map's items; on the same URI the other's item wins.
     */
    public void absorb(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> taken;

        // The other map is copied under its own lock, and that lock is released before this map is
        // locked, so the two locks are never held together.
        synchronized (other) {
            taken = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken) {
                // Entries go in the other map's order, oldest first, so its most recent items end
                // up most recent here. Each new key can evict this map's eldest item and delete
                // its file. The CacheItem objects are shared between the maps, not copied.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the size and the items, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();

            // Iteration does not count as access, so writing leaves the eviction order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("downloaded", item.downloaded)
                        .put("path", item.path));
            }

            JSONObject json = new JSONObject().put("maxSize", maxSize).put("items", array);

            // The caller owns the stream and closes it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that {@link #write} wrote; it has no callbacks yet.
     *
     * @throws IOException when the stream fails or holds no cache map.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        // Reads until the stream ends; the whole content is held in memory before it is parsed.
        for (int n; (n = in.read(buffer)) > 0; ) {
            content.write(buffer, 0, n);
        }

        try {
            JSONObject json = new JSONObject(content.toString("UTF-8"));
            JSONArray array = json.getJSONArray("items");
            // The map starts with no callbacks; the caller attaches deleteCallback and
            // statusListener through the public fields.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();

                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
                item.path = object.getString("path");
                // Items are put in file order, which rebuilds the least recently used order that
                // write produced.
                map.items.put(object.getString("uri"), item);
            }

            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map", e);
        }
    }
}
