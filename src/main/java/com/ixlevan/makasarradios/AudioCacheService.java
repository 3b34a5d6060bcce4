/*
 * Runs a background Android service that owns one current AudioCacheMap for a named cache file,
 * plus a static registry of maps keyed by file name. Callers reach it through start intents
 * (onStartCommand) or through the CacheServiceHandle methods of a bound instance. Loading, saving,
 * downloading and cross-cache updates are each handed to a separate worker service by intent:
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers registered in onCreate. Those receivers update item
 * states, the pendingDownloads set and the activeDownloads count that keeps the service in the
 * foreground, and then re-broadcast the outcome under the BROADCAST_* actions. The loadingFile,
 * savingFile and pendingFile fields keep loads and saves from being started twice, and
 * lastUpdateTime compared with lastSaveTime decides whether there are unsaved changes.
 */
package com.ixlevan.makasarradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService - Background service that manages audio file caching, downloading, and loading
 * for the Makasar Radios application. Extends Service and implements CacheServiceHandle to provide
 * cache control operations including file downloading, cache loading and saving, and file deletion.
 * Keeps track of pending downloads, maintains cache state, and broadcasts status updates.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {

    // Initial Variables and Constants
    private static final String ACTION_BASE = "com.ixlevan.makasarradios.AudioCache";
    
    /**
     * onStartCommand compares the incoming action against these with equals; START brings the
     * service up and then waits for a cache file to be chosen, and LOAD_CACHE and SAVE_CACHE fall
     * back to currentFile when no file name is given.
     */
    public static final String ACTION_START = ACTION_BASE + ".action.START";
    public static final String ACTION_LOAD_CACHE = ACTION_BASE + ".action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = ACTION_BASE + ".action.SAVE_CACHE";
    
    /**
     * SET_ITEM is accepted by onStartCommand but does nothing; DOWNLOAD and DELETE read the item
     * key from EXTRA_FROM_URI.
     */
    public static final String ACTION_SET_ITEM = ACTION_BASE + ".action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_BASE + ".action.DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_BASE + ".action.DELETE";
    
    /**
     * Each outcome is re-sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this app's process see it; item events carry the key in EXTRA_FROM_URI and the
     * local path in EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = ACTION_BASE + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = ACTION_BASE + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = ACTION_BASE + ".broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = ACTION_BASE + ".broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = ACTION_BASE + ".broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = ACTION_BASE + ".broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = ACTION_BASE + ".broadcast.LOADED";
    public static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    
    /**
     * EXTRA_FILENAME names a cache file in the intents sent to the loader and saver and in their
     * result broadcasts, while EXTRA_FILE carries an item key in the status and error broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.ixlevan.makasarradios.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlevan.makasarradios.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.ixlevan.makasarradios.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlevan.makasarradios.extra.FILENAME";
    public static final String EXTRA_FILE = "com.ixlevan.makasarradios.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.makasarradios.extra.ERROR_MESSAGE";
    
    /**
     * OVERWRITE is only read from DOWNLOAD requests; startDownload makes the overwrite decision
     * itself and then always sends false on to FileDownloader.
     */
    public static final String EXTRA_OVERWRITE = "com.ixlevan.makasarradios.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixlevan.makasarradios.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.makasarradios.extra.AUTOPLAY_INTENT";
    /**
     * With ONLY_IF_CHANGED set to true, a SAVE_CACHE request is skipped unless hasChanges reports
     * updates newer than the last completed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlevan.makasarradios.extra.ONLY_IF_CHANGED";
    /**
     * Set by mergeAndDelete on the loader intent; the loader receiver reads the same extra from
     * the result broadcast to tell a merge load from an ordinary load.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlevan.makasarradios.extra.MERGE_AND_DELETE";

    // Shared Preference
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of boolean preference keys: "notfound_" plus a cache file name is set to true once
     * that file has been merged away, or reported missing during a merge, and mergeAndDelete then
     * skips that file.
     */
    private static final String PREFERENCE_FILE_NOT_FOUND = "notfound_";

    // Notification
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Static registry shared by every instance and by the worker services through getCache; it is
     * created lazily by registerCache, so getCache returns null until something has been
     * registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Empty means no cache file has been chosen yet: SAVE_CACHE and LOAD_CACHE without a file name
     * then return early, and setCurrentFile merges into the first file chosen.
     */
    private String currentFile = "";    // currently loaded cache
    /**
     * When a save finishes, is cancelled or fails, the saver receiver loads this file if it is
     * non-empty and clears it; loadFile clears it as well when it starts loading that name.
     */
    private String pendingFile = "";    // cache to load once the running save has finished
    /**
     * Null until onCreate sets it to empty; saveCache refuses to start a second save under the
     * same name, and the saver receiver only acts on results whose file name equals this value.
     */
    private String savingFile;          // cache being saved (empty if not saving)
    /**
     * Keys of downloads started or reported for the current cache; it is set back to null whenever
     * it becomes empty, so isPending and every removal site check for null first.
     */
    private Set<String> pendingDownloads;     // contains key of items being downloaded

    // this callback receives the result of file deletions in the current AudioCacheMap object
    private AudioCacheMap.FileDeletedListener mapCallback = (key, path, result) -> {
        if (result) {
            AudioCacheService.this.broadcastDeleted(key, path);
        }
        else {
            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    
    /**
     * Built when the service object is constructed, before onCreate, so only the deletion callback
     * is attached here; onCreate attaches statusCallback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);


    // this callback is used to notify of status changes of the current AudioCacheMap object
    private CacheServiceHandle.StatusListener statusCallback = (key, status) -> {
        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
        AudioCacheService.this.broadcastStatusChange(key, status);
        if (AudioCacheService.this.statusListener != null) {
            AudioCacheService.this.statusListener.onStatusChange(key, status);
        }
    };

    /**
     * Optional extra listener; it is null-checked before every call, so with none set status
     * changes are only broadcast.
     */
    private CacheServiceHandle.StatusListener statusListener;

    /**
     * Broadcast receiver for file loading operations.
     * Handles completion, cancellation, missing file and error states from background loading operations.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two modes chosen by EXTRA_MERGE_AND_DELETE: a merge load folds another cache
         * file into the current one, and an ordinary load installs the loaded map. CANCELLED,
         * FILE_NOT_FOUND and ERROR clear loadingFile only when they name the file being loaded, so
         * results of an earlier load are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load only acts when the file is not the current one and getCache
                    // finds its map in the static registry; if no map is registered, nothing
                    // changes and nothing is broadcast.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean doBroadcast = false;
                        // delete if exists:
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // load cache and delete:
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The adopted map gets this service's callbacks, so its status
                                    // and deletion events reach statusCallback and mapCallback
                                    // like those of any current cache.
                                    cacheMap.fileDeletedListener = mapCallback;
                                    cacheMap.statusListener = statusCallback;
                                    // replace current:
                                    if (cacheMap != currentCache) {
                                        if (currentCache != null) {
                                            // The old current map is merged into the loaded map,
                                            // the loaded map becomes current, and it is registered
                                            // under currentFile, so the other file's entries
                                            // continue under the current file's name.
                                            cacheMap.merge(currentCache);
                                        }
                                    }
                                    currentCache = cacheMap;
                                    registerCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted on a DeleteFileTask and the
                                // result is ignored, because the entries already live on in the
                                // merged map.
                                File cacheFile = getFileStreamPath(filename);
                                String filepath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new DeleteFileTask(result -> {
                                        // nothing to do once the file is deleted
                                    }).execute(filepath);
                                }
                                // The not-found flag stops mergeAndDelete from trying this name
                                // again, and dropping it from the registry keeps getCache from
                                // handing out the merged map under the old name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                doBroadcast = true;
                            }
                        }
                        if (doBroadcast) {
                            // The merge counts as an update, so the next saveIfChanged writes the
                            // merged map under currentFile.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // Only the current or in-flight file is accepted, so a stale load for a
                        // file that was switched away from is dropped. switchToFile with merge
                        // true installs the registered map and folds the previous current map into
                        // it when the two differ.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            // clear pending file:
                            pendingFile = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so loadFile can start another load of the same name from
                        // here on.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel matters only for the load in flight; loadingFile is cleared so the same
                // file can be loaded again.
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only recorded as not found, with no error
                // broadcast; an ordinary load of the file in flight reports an error and clears
                // loadingFile.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load are dropped silently; only the ordinary load in
                // flight is reported and cleared.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Broadcast receiver for cache saving operations.
     * Handles completion, cancellation, and error states for cache data.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * All three outcomes act only on the file named in savingFile: each clears savingFile so
         * the next save can start, and then starts loading pendingFile if one is waiting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only SAVED moves lastSaveTime forward, and it uses the start time of the save
                // rather than the finish time, so changes made while the save ran still count as
                // unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    // hasChanges compares lastUpdateTime with this value, so any status change
                    // stamped after this save started makes the cache dirty again.
                    AudioCacheService.this.lastSaveTime = savingTime;
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent(AudioCacheService.BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));

                    // Cleared before the pending load starts, so a save requested during that load
                    // is not refused by saveCache.
                    savingFile = "";

                    // load pending file:
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile itself when the names match; the assignment
                        // after it also covers the case where loadFile returns early because the
                        // same file is already loading.
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";

                    // load pending file:
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";

                    // load pending file:
                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Created and registered once in onCreate, and unregistered and set back to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Millisecond timestamps that both start at 0, so hasChanges is false until the first status
     * change or merge stamps lastUpdateTime.
     */
    private long lastSaveTime;
    private long savingTime;            // when the save of savingFile started
    private long lastUpdateTime;
    /**
     * Raised by one in startForegroundNotification for each queued download and lowered by one in
     * the receivers; it is clamped at 0, and reaching 0 saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads; // count of active download operations, corresponds to foreground state

    /**
     * Broadcast receiver for the results of AudioCacheUpdater, which marks downloads in other caches.
     * Handles completion, cancellation, and error states of these updates.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results, which record a finished download in a cache file
         * other than the current one; item key and path come back in the KEY and PATH extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.makasarradios.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlevan.makasarradios.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The caller's autoplay PendingIntent is fired once the download is recorded;
                    // if it has been cancelled, the error is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // Only a key still pending here changes activeDownloads; a key started from
                    // another instance or cache is just broadcast as downloaded.
                    if (isPending(fromUri)) {

                        // remove from pending:
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // no longer pending, broadcast downloaded:
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // reduce active downloads count:
                        activeDownloads--;
                        // Example: with two downloads running the count is 2; the first result
                        // brings it to 1 and the notification stays, the second brings it to 0,
                        // saves if changed, and stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            // quit foreground state:
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.makasarradios.extra.KEY");
                // A cancelled update releases the pending key and the foreground count the same
                // way a successful one does, but sends no broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // remove from pending:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // reduce active downloads count:
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // quit foreground state:
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.makasarradios.extra.KEY");
                // A failed update also only releases the pending key and the foreground count; no
                // error is broadcast here.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // remove from pending:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // reduce active downloads count:
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // quit foreground state:
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Broadcast receiver for file download operations.
     * Handles download progress, completion, cancellation, and error states from background download operations.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * current is the cache file name that startDownload stamped on the download intent;
         * isCurrentFile is true when the download was started for the file that is still current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String current = intent.getStringExtra("com.ixlevan.makasarradios.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = current != null && current.equals(currentFile);
            if ("com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // An event is applied when it belongs to the current file or when the key also
                    // exists in the current map, so downloads started under an earlier file still
                    // update a shared entry.
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the key pending here lets a later DOWNLOADED, CANCELLED or ERROR
                        // result lower activeDownloads for it.
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // mark as pending:
                        addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Starts a new if chain, but each intent carries only one action, so at most one
            // branch runs per broadcast.
            if ("com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag and the DOWNLOADED state are both set on the current
                        // map before the autoplay intent is fired.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from pendingDownloads, since
                        // isPending would return false afterwards.
                        boolean isPendingFile = isCurrentFile || isPending(fromUri);

                        // remove from pending:
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // update active downloads only for pending or current file downloads
                        if (isPendingFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // quit foreground state:
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download was started under a different cache file, so the result is
                    // forwarded to AudioCacheUpdater to be recorded in that file; this happens
                    // even when the key was also updated in the current map.
                    if (!isCurrentFile) {
                        // invoke AudioCacheUpdater to mark the file as downloaded in the other cache:
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (current != null && !current.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            // The update intent copies every extra of the download result,
                            // including the autoplay ones, then sets the cache file name, key and
                            // path explicitly, and starts the updater as a foreground service.
                            Intent updateIntent = new Intent("com.ixlevan.makasarradios.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlevan.makasarradios.extra.AUDIO_CACHE_FILENAME", current);
                            updateIntent.putExtra("com.ixlevan.makasarradios.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlevan.makasarradios.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // Missing progress extras default to 0, which gives an empty progress bar.
                        long loadedBytes = intent.getLongExtra("com.ixlevan.makasarradios.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlevan.makasarradios.extra.TOTAL_BYTES", 0);

                        // file name shown in the notification:
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String summary = "";
                        if (toPath != null) {
                            String name;
                            // The notification shows only the last path segment, for example
                            // "/data/files/a/b.mp3" gives "b.mp3"; a backslash is tried when there
                            // is no slash, and with neither the whole path is shown.
                            int indx = toPath.lastIndexOf('/');
                            if (indx < 0) {
                                indx = toPath.lastIndexOf('\\');
                            }
                            if (indx >= 0) {
                                name = toPath.substring(indx + 1);
                            }
                            else {
                                name = toPath;
                            }
                            summary = name;
                        }

                        // update notification:
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(summary)
                                .setProgress((int) totalBytes, (int) loadedBytes, false)
                                .build();

                        // Notifying under the same id that startForeground used replaces the
                        // ongoing foreground notification rather than adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // The cancelled state is written to the map even when the key is not
                        // pending, but the count is only lowered for pending or current-file
                        // downloads.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // remove from pending:
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // reduce active downloads count:
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // quit foreground state:
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.makasarradios.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // The downloader's own error text is forwarded with the key when present;
                        // otherwise a plain error with an empty EXTRA_FILE is broadcast.
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }

                        // remove from pending:
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // reduce active downloads count:
                            activeDownloads--;
                            if (activeDownloads <= 0) {

                                // quit foreground state:
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private NotificationManager notificationManager;

    /**
     * A single builder is shared by all downloads and changed in place, so progress and text set
     * for one download stay until the next update; startDownload resets the text to empty for each
     * new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call must be matched by exactly one decrement in a receiver; otherwise the count never
     * returns to 0 and the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set is created on first use; adding a key that is already present leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when no download is pending, so callers need no null checks
     * of their own.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A null or empty name is ignored, a null map removes the entry, and a repeated name replaces
     * the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the registry exists; callers such as
     * switchToFile treat null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String filename) {

        return filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null;

    }

    /**
     * Static so it can be called from the receivers with the service as context; apply() writes
     * the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFERENCE_FILE_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * AudioCacheSaver receives only the file name, so the map is handed over through the static
     * registry and must be registered before the saver starts. A second request for the file
     * already saving is dropped; a request for a different file replaces savingFile, and results
     * for the earlier save are then ignored by the saver receiver.
     */
    private void saveCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {

                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                // Recorded so a successful SAVED sets lastSaveTime to the moment this save began.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    private void saveToCache(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * With no map registered under the name, a fresh empty placeholder is registered and a load is
     * started; when LOADED arrives the receiver calls this again with merge true, and whatever map
     * is then registered under the name replaces the placeholder, with the placeholder merged into
     * it when the two differ.
     */
    private void switchToFile(String filename, boolean merge) {
        // switch cache:
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // empty cache map:
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);

            // load:
            loadFile(filename);
        }
        else {
            // replace callbacks:
            cache.fileDeletedListener = mapCallback;
            cache.statusListener = statusCallback;

            // merge previous into loaded:
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }
        // currentFile is updated in both branches and only after currentCache has been swapped, so
        // later download results are judged against the new file.
        currentFile = filename;
    }

    /**
     * A load of the name already in flight is not started twice; AudioCacheLoader is started as an
     * ordinary service, unlike the saver and updater, which are started as foreground services.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                // start loading:
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);

                loadingFile = filename;
                startService(loadIntent);

                // no longer pending:
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Null until onCreate sets it to empty; the loader receiver clears it again after every result
     * for the in-flight file.
     */
    private String loadingFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance; onUnbind returns true, so a later
        // bind goes through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel cacheChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);
            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(cacheChannel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one before attaching statusCallback,
        // so status listeners are never set on the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
        }
        currentCache.statusListener = statusCallback;

        // Each receiver is registered once, only for the actions of its own worker service, and
        // before any work can be started through onStartCommand.
        if (downloaderReceiver == null) {
            android.content.IntentFilter downloadListFilter = new android.content.IntentFilter("com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADED");
            downloadListFilter.addAction("com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADING");
            downloadListFilter.addAction("com.ixlevan.makasarradios.FileDownloader.broadcast.PROGRESS");
            downloadListFilter.addAction("com.ixlevan.makasarradios.FileDownloader.broadcast.CANCELLED");
            downloadListFilter.addAction("com.ixlevan.makasarradios.FileDownloader.broadcast.ERROR");
            downloadListFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadListFilter);
            }
        }
        if (saverReceiver == null) {
            android.content.IntentFilter saverFilter = new android.content.IntentFilter("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlevan.makasarradios.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset to empty so that saveCache and the saver receiver compare file names
                // against a non-null value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            android.content.IntentFilter loaderFilter = new android.content.IntentFilter("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlevan.makasarradios.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }

        }
        if (updaterReceiver == null) {
            android.content.IntentFilter updaterFilter = new android.content.IntentFilter("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlevan.makasarradios.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * The name must not be null. An unchanged name does nothing. With a previous file set, that
     * file's map is registered and saved and the new file is switched in without merging; with no
     * previous file, items added before any file was chosen are merged into the new one.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return; // no change
                }

                // save current:
                if (currentFile != null && currentFile.length() > 0) {
                    // save previous cache:
                    registerCache(currentFile, currentCache);
                    saveToCache(currentFile);

                    switchToFile(filename, false);
                }
                else {
                    // merge cache with incoming:
                    switchToFile(filename, true);
                }
            }
            else {
                switchToFile(filename, false);
            }
        }
    }

    /**
     * Example: lastUpdateTime 2000 and lastSaveTime 1500 gives true; equal values, including both
     * 0 at start, give false.
     */
    private boolean hasChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; when no file has been chosen, saveCache receives an empty name and
     * does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, currentCache);
        }
    }

    /**
     * The item key goes into EXTRA_FROM_URI even though the parameter is named filename, matching
     * the extras that FileDownloader uses.
     */
    private void broadcastDownloading(String filename, String path) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, filename)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastDownloaded(String filename, String path) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, filename)
                .putExtra(EXTRA_TO_PATH, path));
    }

    private void broadcastAlreadyInCache(String filename, String path) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, filename)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastDeleted(String filename, String path) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, filename)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * The state goes out as its enum name string, so receivers must turn it back with valueOf to
     * get a CacheState.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATUS_CHANGE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
                .putExtra(EXTRA_FILE, filename));
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * Sends no message and an empty item key; broadcastErrorMessage is the variant that carries
     * both.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE, ""));
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
                .putExtra(EXTRA_FILE, file));
    }

    /**
     * Receivers are unregistered first so no late result can act on a cache being torn down; the
     * final saveIfChanged runs while currentCache is still set, and only then are the listeners
     * detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        // release receiver:
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache:
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.fileDeletedListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reads the action without a null check, so every start intent must carry an action;
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // start service, wait for file:
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing file name falls back to currentFile, and with no current file the request
            // is ignored.
            String filename = intent.getStringExtra(EXTRA_FILENAME); // optional
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                else {
                    return START_NOT_STICKY;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts, even when nothing has changed since
            // the last save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanges()) {
                saveToCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                else {
                    return START_NOT_STICKY;
                }
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The PendingIntent to fire once the file is available is passed through unchanged; it
            // travels on the download intent and comes back in the result broadcast.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of deleteFromCache is dropped; callers learn the outcome only
            // through the DELETED and ERROR broadcasts.
            deleteFromCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebind:
        return true;
    }

    /**
     * Passed as the size argument whenever the service builds a new AudioCacheMap.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns CacheItem.empty() instead of null once onDestroy has dropped the current map.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The query methods below delegate to the current map and return false or an empty string once
     * onDestroy has cleared it.
     */
    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getDownloadPath(String key) {
        if (currentCache != null) {
            return currentCache.getDownloadPath(key);
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * The state setters below only act while a current map exists; after onDestroy they do
     * nothing.
     */
    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setProgressState(key, progress, cacheState);
        }
    }

    public final void setState(String key, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setState(key, cacheState);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Each download queued raises activeDownloads by one and enters foreground state. A key
     * already pending returns true with no further work.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending key returns true without queuing again, so
        // activeDownloads is not raised twice for one download.
        if (isPending(key)) {
            // already pending:
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // Without overwrite, an item marked cached whose file still exists is set READY and
            // reported as ALREADY_IN_CACHE; if the file is gone, the item is downloaded again.
            if (!overwrite && currentCache.isCached(key)) {
                // with no overwrite, check for existing:
                String filepath = currentCache.getFilePath(key);
                if (new File(filepath).exists()) {
                    // send already in cache reply:
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filepath);
                    return true;
                }
                // else: download new file
            }

            // When ConnectionPolicy refuses, nothing changes and false is returned.
            if (ConnectionPolicy.isAllowed()) {
                // start foreground:
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                // new download, queue it:
                new File(currentCache.getDirectory()).mkdirs();
                String filePath = currentCache.createFilePath(key);
                currentCache.setFilePath(key, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
                intent.putExtra("com.ixlevan.makasarradios.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name travels with the download, so FileDownloaderReceiver
                // can tell whether the file is still current when the result arrives.
                intent.putExtra("com.ixlevan.makasarradios.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlevan.makasarradios.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Overwrite was already decided above, so the downloader is always told not to
                // overwrite.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // An HTML response is listed as unacceptable so a page served in place of the
                // audio is not kept as the file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlevan.makasarradios.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // mark as pending:
                addPendingDownload(key);

                return true;
            }
        }
        // Reached for a null or empty key, a missing current map, or a refused connection policy.
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled; the downloader's CANCELLED broadcast then
     * releases the pending key and the foreground count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlevan.makasarradios.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra("com.ixlevan.makasarradios.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlevan.makasarradios.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }
    /**
     * Returns false when ConnectionPolicy refuses or the item is not cached, and true otherwise,
     * even when no file path is stored. An existing file is deleted on a DeleteFileTask and the
     * result is broadcast; a missing file is only reset in the map, with no broadcast.
     */
    public final boolean deleteFromCache(String key) {

        if (currentCache != null && key != null && key.length() > 0) {
            if (!ConnectionPolicy.isAllowed()) {
                return false;
            }

            if (currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file != null && file.exists()) {

                        new DeleteFileTask(result -> {
                            if (result) {
                                currentCache.setDownloaded(key, false);
                                currentCache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else {
                        currentCache.setDownloaded(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The name must not be null. Files flagged as not found and the current file are skipped;
     * otherwise the loader is started with the merge flag, and AudioCacheLoaderReceiver merges the
     * loaded map into the current one, deletes the file and sets the flag.
     */
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {
            boolean mergeAndDelete = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    if (prefs.getBoolean(PREFERENCE_FILE_NOT_FOUND + filename, false)) {
                        mergeAndDelete = false;
                    }
                }
            }

            if (mergeAndDelete) {
                if (!filename.equals(currentFile)) {
                    // load, delete, merge to current
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loadIntent);
                }
            }
        }
    }
}
