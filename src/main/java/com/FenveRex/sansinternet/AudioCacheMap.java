/*
 * Holds the per-URI entries of one audio cache, up to a size limit, in access order. Both reads
 * and writes count as use, and the least recently used entry is dropped first, with its downloaded
 * file deleted in the background. Getters and setters lock on the map, while listeners are told
 * outside the lock. Entries round-trip through toJson and fromJson, which AudioCacheSaver and
 * AudioCacheLoader use for the cache file.
 */
package com.FenveRex.sansinternet;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs the audio files of a cache by their URI. It keeps at most
 * its size in entries: past that the least recently used entry
 * is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped entry has been deleted, or could not be.
     */
    public interface OnDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    // a placeholder for a cache that is not there.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener assigned on one thread is seen by the threads that call
     * setState.
     */
    public volatile StatusListener statusListener;

    public volatile OnDeleteListener deleteListener;

    private final int size;

    // in access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, OnDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put, with the new entry already counted.
                // With size 2, a third key makes size() 3, so the eldest entry is dropped and its
                // file deleted. A size of 0, as in EMPTY, drops each entry right after it is put.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a dropped entry in the background.
     */
    private void deleteFile(String key, CacheItem item) {
        final String path = item.path;
        // Only an entry with a downloaded file and a non-empty path has anything to delete.
        if (item.flag && path != null && path.length() > 0) {
            new FileDeleteTask((success) -> {
                // The listener is read when the background delete finishes, not when the entry is
                // dropped, so a listener set in between still hears the result.
                OnDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * @return The entry of the key, created if there is none.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // Putting the new entry may drop the least recently used one when the map is full.
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        // get also marks an existing entry as recently used. A missing key yields a fresh empty
        // item that is not stored, so changes made to it are lost; the setters store entries.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasCachedFile(String key) {
        return getItem(key).flag;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * @return The name of the item's file.
     */
    public String getItemName(String key) {
        return AudioCacheService.getFileName(getFilePath(key));
    }

    /**
     * @return The folder the cached files are downloaded to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "sansinternet").getPath();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Sets the state of an item and tells the status listener.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // The listener is read once into a local and called outside the lock, so clearing it from
        // another thread cannot lead to a call on null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setStateAt(String key, int index, CacheItem.CacheState state) {
        setIndex(key, index);
        setState(key, state);
    }

    /**
     * @return A path in the cache's folder that no file has yet and
     * no entry holds, named after the last segment of the URI.
     */
    public synchronized String getTempPath(String key) {
        // For a key whose last path segment is song.mp3, this tries song.mp3 in the music folder's
        // sansinternet folder, then 1_song.mp3, 2_song.mp3 and so on, until a name is neither on
        // disk nor held by any entry. A key with no last segment uses audio.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isHeld(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isHeld(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public synchronized void setIndex(String key, int index) {
        itemFor(key).index = index;
    }

    /**
     * Adds the entries of another map. The other map's entry wins,
     * unless the one already here has a cached file and it has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock, and this map's lock is taken only
        // afterwards, so the two locks are never held together and two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.flag || entry.getValue().flag) {
                    // The other map's CacheItem objects are put as they are, so both maps share
                    // them afterwards; each put can also drop this map's least recently used entry
                    // and delete its file.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return The entries as JSON, least recently used first.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("flag", item.flag)
                    .put("state", item.state.name())
                    .put("index", item.index));
        }
        return array.toString();
    }

    /**
     * Reads the entries that {@link #toJson()} wrote into a new map.
     */
    static AudioCacheMap fromJson(String json, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.path = object.getString("path");
            item.flag = object.getBoolean("flag");
            // An unknown state name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader and AudioCacheUpdater catch along with JSONException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.index = object.getInt("index");
            // Entries are put in the saved order, least recently used first, which restores the
            // access order. If there are more entries than size, the earliest are dropped and
            // their files deleted.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
