/*
 * Keeps per-URL cache entries for one cache file, each with a flag, a file name relative to the
 * shared directory, a state and a progress. Setters create an entry on first use through item.
 * Getters return copies, empty values or "" for unknown or null keys, so they do not return null.
 * setStatus notifies the status listener only on a real change. merge folds another map in and
 * deletes superseded files in the background. write and read turn the map into a UTF-8 JSON object
 * and back; progress is not saved, so entries read back keep CacheItem's default progress.
 */
package com.mivorio.dev756127.app887496;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by key (the audio URL). Items keep their file's name
 * relative to the cache directory; getPath gives the full path. It is saved as a JSON object of
 * items.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fullPath, String relativePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the downloaded files, set by AudioCacheService. */
    static volatile String directory = "";

    /**
     * A ConcurrentHashMap lets entries be read and changed from several threads; it also rejects
     * null keys, which is why each public method checks key first.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public CacheHelper.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the live entry for key, adding a fresh CacheItem first if there is none. Only the
     * setters call this, so lookups never add entries.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Ready only means an entry exists, in any state; isCached also needs the flag and a non-empty
     * file name, so an entry flagged true with fileName "" is ready but not cached.
     */
    public final boolean isReady(String key) {
        return key != null && items.containsKey(key);
    }

    public final boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.flagged && item.fileName.length() > 0;
    }

    /** A copy, so later changes to the entry do not show in it. */
    public final CacheItem getItem(String key) {
        // An unknown or null key gives CacheItem.empty() rather than null, so getStatus can read
        // state without a check.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (key != null) {
            CacheItem item = item(key);
            // Setting the same state twice notifies the listener only once; the listener is copied
            // to a local so a concurrent change of the field between the null check and the call
            // cannot break the call.
            if (item.state != state) {
                item.state = state;
                CacheHelper.StatusListener listener = statusListener;
                if (listener != null)
                    listener.onStatusChanged(key, state);
            }
        }
    }

    public final void setProgress(String key, int progress) {
        if (key != null)
            item(key).progress = progress;
    }

    public final void setFlag(String key, boolean flag) {
        if (key != null)
            item(key).flagged = flag;
    }

    public final String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // For example, directory "dir" and fileName "T_song.mp3" give "dir/T_song.mp3"; no entry
        // or an empty file name gives "".
        return (item != null && item.fileName.length() > 0) ? new File(directory, item.fileName).getPath() : "";
    }

    public final void setPath(String key, String path) {
        // Only the last name segment is kept, so getPath always resolves the file under the
        // current directory.
        if (key != null)
            item(key).fileName = new File(path).getName();
    }

    /** A new file path in the directory, named after the time and the URL's file name. */
    public final String newPath(String key) {
        // For a key ending in song.mp3, fetched at millisecond time T, this gives
        // directory/T_song.mp3, so two downloads of the same URL get different names.
        return new File(directory, System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public final String getDirectory() {
        return directory;
    }

    /**
     * Adds the other map's entries that this one lacks or holds uncached. When both hold a cached
     * file for a key under different names, the other's file is deleted.
     */
    public final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // An absent key, or our unflagged entry against their flagged one, takes a copy of
            // theirs; in every other case ours is kept.
            if (mine == null || (!mine.flagged && theirs.flagged))
                items.put(entry.getKey(), theirs.copy());
            else if (theirs.flagged && theirs.fileName.length() > 0 && !theirs.fileName.equals(mine.fileName)) {
                String relativePath = theirs.fileName;
                String fullPath = new File(directory, relativePath).getPath();
                // The delete listener field is read when the deletion reports back, not when merge
                // runs.
                new FileDeleteTask(success -> {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(fullPath, relativePath, success);
                }).execute(fullPath);
            }
        }
    }

    final void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("flagged", item.flagged)
                .put("fileName", item.fileName)
                .put("state", item.state.name()));
        }
        // The file is truncated and fully rewritten; try-with-resources closes the stream even
        // when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file goes into one buffer sized from its length; readFully throws EOFException
        // if fewer bytes arrive.
        byte[] bytes = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A value that is not a JSON object makes getJSONObject throw JSONException, which
            // fails the whole read.
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields fall back to false, "" and NONE; a state name that is not a
            // CacheState constant makes valueOf throw IllegalArgumentException.
            item.flagged = o.optBoolean("flagged");
            item.fileName = o.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            map.items.put(key, item);
        }
        return map;
    }
}
