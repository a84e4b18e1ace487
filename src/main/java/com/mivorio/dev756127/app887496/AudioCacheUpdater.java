package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the open
 * one: in its map if one is kept for it, else in the file alone. Broadcasts SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same foreground notice as AudioCacheSaver, raised before the work is queued.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no kept map, the file is read, or an empty map is started if there is no file,
            // so the update is still written.
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // Path and flag are set before the status, so a status listener already sees them.
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev756127.app887496.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
            result = "SAVED";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev756127.app887496.AudioCacheUpdater.broadcast." + result, intent);
    }
}
