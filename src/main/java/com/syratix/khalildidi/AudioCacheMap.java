/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap whose removeEldestEntry drops the
 * least recently touched record once the size exceeds capacity. Every setter edits under the
 * object lock, then calls deleteDropped outside it to delete the dropped records' files and notify
 * deleteListener; setState and setProgressAndState then notify statusListener. Readers return
 * copies or plain values, never the stored CacheItem. load and save move the whole map to and from
 * a JSON array in the app's private files.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a map from audio URI to CacheItem holding at most capacity entries. When a new
 * URI would go over the capacity, the least recently used entry is dropped and its downloaded
 * file deleted, which deleteListener is told about. Every method may be called from any thread.
 */
public class AudioCacheMap {

    /** Told when a dropped entry's downloaded file was deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String file, String path, boolean deleted);
    }

    /**
     * With capacity 0 every insert is evicted at once, so EMPTY never holds a record and its
     * getters give NONE, -1 and "".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * volatile so a listener set on one thread is seen by the threads calling setters, which read
     * the field once into a local before calling it.
     */
    public volatile DeleteListener deleteListener;
    /** Called each time the state of a URI is set. */
    public volatile StatusListener statusListener;

    private final int capacity;
    /**
     * Filled inside removeEldestEntry while the lock is held and emptied by deleteDropped, so file
     * deletion and listener calls never run under the lock.
     */
    private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > capacity) {
                dropped.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry for the key, added when missing; called with the lock held. */
    private CacheItem edit(String key) {
        // Both the get and a new put count as uses, so editing moves the key to the most recent
        // end, and a new key may evict another record into dropped.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Deletes the files of the entries dropped for capacity; called without the lock. */
    private void deleteDropped() {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // Copying and clearing under the lock means two threads racing here never handle the
            // same dropped record twice.
            if (dropped.isEmpty()) return;
            entries = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            String path = entry.getValue().path;
            // A record with no path, or whose file is already gone, is dropped without a listener
            // call.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    private void statusChanged(String key, CacheItem.CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized boolean isTracked(String key) {
        // containsKey is not an access, so checking never changes which record is evicted next.
        return items.containsKey(key);
    }

    /** A copy of the key's entry, or an empty item when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy keeps callers from changing the record outside the lock; the get still counts
        // as a use for eviction order.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setState(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            edit(key).status = status;
        }
        deleteDropped();
        // The listener runs after deleteDropped and outside the lock, so it may call back into
        // this map.
        statusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public void setProgress(String key, int ms) {
        synchronized (this) {
            edit(key).progress = ms;
        }
        deleteDropped();
    }

    public void setProgressAndState(String key, int ms, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.progress = ms;
            item.status = status;
        }
        deleteDropped();
        statusChanged(key, status);
    }

    public void setKeep(String key, boolean keep) {
        synchronized (this) {
            edit(key).keep = keep;
        }
        deleteDropped();
    }

    /** True when the key's downloaded file is kept by the cache. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // A record that exists but is not kept reports false, even if its path names a file.
        return item != null && item.keep;
    }

    /** The key's file path, "" when there is none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized String getLocalName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localName : "";
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.path = path;
            // localName keeps only the last path element, so ".../Music/ep1.mp3" gives "ep1.mp3".
            item.localName = new File(path).getName();
        }
        deleteDropped();
    }

    /**
     * The directory downloads go to: the app's Music folder on external storage, the one
     * getExternalFilesDir(DIRECTORY_MUSIC) names. It is built from Environment because the service
     * creates its map before it has a Context.
     */
    public String getDirectory() {
        // With external storage at /storage/emulated/0 this gives
        // /storage/emulated/0/Android/data/com.syratix.khalildidi/files/Music.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syratix.khalildidi/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /** The download path for the key: the cache directory and the file name of the URI. */
    public String generatePath(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /** Copies every entry of source into this map; where both have a key, source's entry wins. */
    public void mergeFrom(AudioCacheMap source) {
        // source's records are copied under source's lock first and inserted under this lock
        // afterwards, so the two locks are never held together.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (source) {
            for (Map.Entry<String, CacheItem> entry : source.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll goes through put, so if the merge pushes the size over capacity, this map's
            // least recently used records are evicted here.
            items.putAll(entries);
        }
        deleteDropped();
    }

    /** Reads a map saved by save from the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, which
        // AudioCacheLoader reports separately.
        FileInputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Each element must have every field; a missing one throws JSONException and the whole
        // load fails.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The loaded map gets AudioCacheService's default capacity and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.keep = json.getBoolean("keep");
            item.localName = json.getString("localName");
            item.path = json.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
            item.progress = json.getInt("progress");
            // save wrote the records least recently used first, so inserting them in file order
            // rebuilds the same access order.
            map.items.put(json.getString("key"), item);
        }
        return map;
    }

    /** Writes the entries, least recently used first, to a file in the app's files. */
    void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only the JSON snapshot is taken under the lock; the file write happens after the lock is
        // released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("keep", item.keep);
                json.put("localName", item.localName);
                json.put("path", item.path);
                json.put("status", item.status.name());
                json.put("progress", item.progress);
                array.put(json);
            }
        }
        // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
