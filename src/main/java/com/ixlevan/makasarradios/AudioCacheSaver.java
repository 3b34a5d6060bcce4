package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under EXTRA_FILENAME to that file in the app's files
 * directory, and broadcasts SAVED, or ERROR when there is no such map or it can't be written. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache registered under " + filename);
            }
            map.writeTo(getFileStreamPath(filename));
        }
        catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheLoader.broadcastResult(this, "com.ixlevan.makasarradios.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Puts a service that writes a cache file in the foreground, as a service started with startForegroundService must be. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .build());
    }
}
