package com.mivorio.dev756127.app887496;

/**
 * One key's entry in an {@link AudioCacheMap}. flagged means the file named fileName, in the map's
 * directory, holds the downloaded audio.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean flagged;
    /**
     * Empty rather than null until a file is assigned.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy leaves the original entry as it is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
