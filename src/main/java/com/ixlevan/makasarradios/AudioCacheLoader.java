package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file (EXTRA_FILENAME, in the app's files directory) for AudioCacheService: the map
 * read from it is registered under the file name, then LOADED is broadcast; FILE_NOT_FOUND or ERROR
 * when it can't be read. Each broadcast carries the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcastResult(this, "com.ixlevan.makasarradios.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Sends a local broadcast of the action with the extras of the request. */
    static void broadcastResult(Context context, String action, Intent request) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
