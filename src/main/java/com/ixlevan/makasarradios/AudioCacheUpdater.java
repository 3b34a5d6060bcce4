package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH): the item of KEY becomes
 * DOWNLOADED at PATH in that cache (the registered map, else the file's), which is then saved.
 * It broadcasts SAVED, or ERROR, with the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlevan.makasarradios.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlevan.makasarradios.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFilePath(key, intent.getStringExtra("com.ixlevan.makasarradios.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheLoader.broadcastResult(this, "com.ixlevan.makasarradios.AudioCacheUpdater.broadcast." + result, intent);
    }
}
