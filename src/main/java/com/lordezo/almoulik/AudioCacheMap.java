/*
 * Keeps audio cache entries keyed by URL in an access-ordered LinkedHashMap, whose
 * removeEldestEntry enforces maxSize by evicting the least recently used item. The synchronized
 * setters create items on demand and report only real changes to statusListener. makeFilename and
 * getCacheDirectory turn a URL into the item's file location. save and load write and read the
 * whole map as a binary stream in the app's private files, and processItems merges the entries of
 * another map.
 */
package com.lordezo.almoulik;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache keyed by URL, the least recently used first. Holding more items than
 * its size drops the oldest one, deletes its file and tells the removal listener; every change of
 * an item's state, downloaded flag or progress is told to the status listener. Safe to use from
 * several threads.
 */
public class AudioCacheMap {
    /**
     * Told after the eldest item is evicted. file is its full path, or "" when it had none;
     * deleted is false only when an existing file could not be removed.
     */
    interface RemovalListener {
        void onRemoved(String url, String file, boolean deleted);
    }

    /**
     * Stands for "no usable map"; it keeps no item.
     */
    static final AudioCacheMap INVALID_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are public fields. Callbacks run on the thread that made the change, while it
     * holds this map's lock.
     */
    public AudioCacheApi.StatusListener statusListener;
    public RemovalListener removalListener;

    /**
     * Upper bound on the item count; save writes it to the file and load restores it.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, RemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
        // Access order (true) moves an entry to the end on every get or put, so the eldest entry
        // is the least recently used. containsKey does not count as an access, so contains leaves
        // the order alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put. Example: with maxSize 2 and items a then b, putting c
                // makes the size 3, so a is dropped and removed.
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a dropped item; an item without a file counts as deleted.
     */
    private void drop(String url, CacheItem item) {
        // An empty fileName gives an empty path, which counts as deleted without touching the
        // disk.
        String file = item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
        // A file that is already gone also counts as deleted; false only means that delete failed.
        boolean deleted = file.length() == 0 || !new File(file).exists() || new File(file).delete();
        if (removalListener != null)
            removalListener.onRemoved(url, file, deleted);
    }

    /**
     * The item of the key, made when absent.
     */
    private CacheItem item(String key) {
        // The get also marks the key as most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Putting a new item can evict the eldest one through removeEldestEntry.
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, or CacheItem.getInvalidItem() when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The live item is returned; changes made to it directly are not reported to the status
        // listener.
        return item != null ? item : CacheItem.getInvalidItem();
    }

    public synchronized CacheItem.ItemState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Each setter creates the item when it is missing and tells the listener only when the value
     * really changes, so setting the same value twice reports once.
     */
    public synchronized void setItem(String key, CacheItem.ItemState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setItem(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setItem(String key, int progress) {
        CacheItem item = item(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setItemProgress(String key, int progress, CacheItem.ItemState state) {
        CacheItem item = item(key);
        // One report covers both fields, even when only one of them changed.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setItemFile(String key, String filename) {
        // Not reported to the status listener.
        item(key).fileName = filename;
    }

    /**
     * The full path of the item's file in the cache directory, "" when it has none.
     */
    public synchronized String getItemFile(String key) {
        String filename = getItemFilename(key);
        // Example: fileName "x.mp3" gives the cache directory's path followed by "/x.mp3".
        return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    public synchronized String getItemFilename(String key) {
        return getItem(key).fileName;
    }

    /**
     * A file name that is always the same for the URL and safe on any file system: a name-based
     * UUID of the URL followed by the extension of its last path segment (".mp3").
     */
    public String makeFilename(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String extension = "";
        // A segment without a dot gets no extension.
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
            // Only 1 to 5 letters or digits after the last dot count. So "track.mp3" keeps ".mp3",
            // while "a.tar-gz" or a trailing "." gives no extension.
            if (!extension.matches("\\.[A-Za-z0-9]{1,5}"))
                extension = "";
        }
        // nameUUIDFromBytes builds a version-3 UUID from the MD5 of the UTF-8 bytes, so a given
        // URL always maps to the same name.
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /**
     * The app's folder for cached audio on external storage (where getExternalFilesDir puts
     * "audio_cache"); the map holds no Context to ask for it.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lordezo.almoulik/files/audio_cache").getPath();
    }

    /**
     * Takes over the items of the other map that this one lacks.
     */
    public void processItems(AudioCacheMap other) {
        // Copies the other map's entries under its lock first and adds them under this map's lock
        // afterwards, so the two locks are never held together and two maps merging into each
        // other cannot deadlock.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Existing keys keep this map's item. New keys share the same CacheItem objects
                // with the other map, and puts past maxSize evict this map's eldest entries.
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to a file of the app's files folder.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The layout is maxSize, the item count, then for each item its key, fileName,
            // downloaded flag, state name, progress and resumePosition; load reads the same order,
            // so any change to one needs the same change in the other.
            out.writeInt(maxSize);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // The state is stored by name, so renaming an ItemState constant makes load of
                // older files fail with IllegalArgumentException.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.resumePosition);
            }
        }
    }

    /**
     * Reads a map written by save; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Both listeners start as null.
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.resumePosition = in.readInt();
                // Entries are put in saved order, eldest first, which rebuilds the
                // least-recently-used order the map had when it was saved.
                map.items.put(key, item);
            }
            return map;
        }
    }
}
