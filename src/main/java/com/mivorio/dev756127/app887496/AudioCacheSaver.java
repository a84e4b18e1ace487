package com.mivorio.dev756127.app887496;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService.getCache gives for FILENAME to that file in the app's
 * files folder, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, which asks for a
     * foreground notice at once.
     */
    static void startForeground(Service service) {
        // On Android 8 and later the audio_cache channel has to exist before this call.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
    }

    static void broadcast(Service service, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers see which FILENAME the result is for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the notice goes up on every start at once, before the work is
        // queued for the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev756127.app887496.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map kept under this name, ERROR is reported and the file is not touched.
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.mivorio.dev756127.app887496.AudioCacheSaver.broadcast." + result, intent);
    }
}
