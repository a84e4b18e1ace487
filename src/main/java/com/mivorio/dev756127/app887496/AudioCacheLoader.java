package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder into a map put under that name with
 * AudioCacheService.putCache, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // The result stays FILE_NOT_FOUND unless the file exists. A read or parse failure gives
        // ERROR, and no map is put.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The request's extras go back in the broadcast, so a receiver can tell which FILENAME and
        // MERGE_AND_DELETE it answers.
        AudioCacheSaver.broadcast(this, "com.mivorio.dev756127.app887496.AudioCacheLoader.broadcast." + result, intent);
    }
}
