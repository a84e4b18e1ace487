package com.mivorio.dev756127.app887496;

/**
 * Switches of the audio cache: whether audio files are kept at all, and whether entries left
 * QUEUED are downloaded again.
 */
public final class CacheSettings {

    /**
     * Volatile so a change made on one thread is seen by reads on any other thread without
     * locking.
     */
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
