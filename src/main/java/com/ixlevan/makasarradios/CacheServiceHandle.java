package com.ixlevan.makasarradios;

/** What a client can ask of the audio cache service; AudioCacheService implements it. */
public interface CacheServiceHandle {

    /** Told of each change of an item's cache state. */
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String key);
}
