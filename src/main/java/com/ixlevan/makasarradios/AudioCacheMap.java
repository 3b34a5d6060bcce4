package com.ixlevan.makasarradios;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: audio URL (key) to CacheItem, holding at most maxSize items. When it grows past
 * that, the least recently used item goes, and its downloaded file is deleted. The map is read by
 * the cache file services while AudioCacheService changes it, so every access is synchronized.
 */
public class AudioCacheMap {

    /** Told when the map has deleted an item's file; result is whether the file is gone. */
    public interface FileDeletedListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** A map with room for nothing, shared; AudioCacheService never keeps it as its current map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileDeletedListener fileDeletedListener;
    public CacheServiceHandle.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            String key = eldest.getKey();
            String path = eldest.getValue().filePath;
            if (eldest.getValue().complete && path.length() > 0) {
                new DeleteFileTask(result -> {
                    if (fileDeletedListener != null) {
                        fileDeletedListener.onFileDeleted(key, path, result);
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeletedListener fileDeletedListener) {
        this.maxSize = maxSize;
        this.fileDeletedListener = fileDeletedListener;
    }

    /** The item of key, added in state NONE if the map has none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item of key, or an empty item that is not in the map. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getCacheItem(key).state;
    }

    /** Sets the state and tells the status listener if it changed. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChange(key, state);
        }
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).complete = downloaded;
    }

    /** True if the item's whole file has been downloaded to its path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** The cache folder, on the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MakasarRadios/AudioCache").getPath();
    }

    /** The path in the cache folder for the file of key: the URL's file name, after a hash of the whole URL. */
    public String createFilePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The path the file of key is or would be downloaded to. */
    public synchronized String getDownloadPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path : createFilePath(key);
    }

    /** Copies the items of other into this map; where both have a key, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.complete = item.complete;
        copy.filePath = item.filePath;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /** Writes the items, least recently used first, to a cache file. */
    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.complete);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads a cache file written by writeTo into a new map of the default size. */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = map.item(key);
                item.filePath = in.readUTF();
                item.complete = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
