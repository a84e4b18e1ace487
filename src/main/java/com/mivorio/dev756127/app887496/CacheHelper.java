package com.mivorio.dev756127.app887496;

import android.app.PendingIntent;

/**
 * What a screen may ask of the audio cache: downloads of keys (audio URLs), their removal, and the
 * state of each key's entry.
 */
public interface CacheHelper {

    /**
     * Gets each change to a key's entry, with the key it belongs to.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String key, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean startDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    void setFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isCached(String key);

    String getPath(String key);
}
