package com.ixlevan.makasarradios;

/**
 * What the audio cache knows of one audio URL: its state, where its file is, and whether that file
 * holds the whole download.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True once the file at filePath holds the whole download (AudioCacheService.setDownloaded). */
    public boolean complete;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** The progress kept for the item (AudioCacheService.setProgress). */
    public int progress;

    /** A new item that is in no cache: state NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
