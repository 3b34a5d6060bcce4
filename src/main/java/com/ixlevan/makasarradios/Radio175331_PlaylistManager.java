/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome as a local
 * broadcast. A load stores its result in the static loadedPlaylist. An expand reads that playlist
 * and replaces it with the expanded one, and a save writes whatever loadedPlaylist holds, so
 * expand and save depend on an earlier load or setLoadedPlaylist call. Every status change goes
 * through setStatus, which also persists the status to shared preferences so the static is-queries
 * can read it from any context. ACTION_CANCEL is acted on in onStartCommand on the main thread,
 * reaching the running loader or expander through volatile fields the worker checks.
 */
package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175331_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio175331_PlaylistManager() {
        // Intents are handled one at a time on that thread, so a load, expand and save queued in
        // that order also run in that order.
        super("Radio175331_PlaylistManager");
    }

    /**
     * Each action string equals getActionPrefix() followed by "action." and the verb; for example
     * getActionPrefix() + "action.LOAD" equals ACTION_LOAD.
     */
    public static final String ACTION_LOAD = "com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast";
    public static final String EXTRA_PREFIX = "com.ixlevan.makasarradios.PlaylistManager.extra";
    /**
     * Private shared-preferences file in which saveStatus keeps the current status under
     * STATUS_KEY.
     */
    public static final String PREFS_FILE = "com.ixlevan.makasarradios.Radio175331.PlaylistManager";

    public static String getActionPrefix() {
        return "com.ixlevan.makasarradios.Radio175331.PlaylistManager.";
    }

    public static final String STATUS_KEY = "STATUS";

    /**
     * Last value passed to setStatus. broadcastError and the not-loaded broadcast send its name,
     * so the status must be set before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand on the main thread and never cleared, so it
     * stays true for the rest of this service instance; volatile makes the write visible to the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Receivers must be registered with this in-process manager to get any of the broadcasts
     * below.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
     * object the worker thread is using; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range. It is the age limit a
     * load uses when its intent carries no MAX_AGE_MILLISECS extra.
     */
    public static final int MILLISECS_PER_SEC = 1000;
    public static final int MILLISECS_PER_HOUR = (60 * 60 * MILLISECS_PER_SEC);
    public static final int MILLISECS_PER_DAY = (24 * MILLISECS_PER_HOUR);
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the id, SAVED the filename, and ERROR the status plus whichever of filename or id is
     * non-null.
     */
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION       = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION   = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION     = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION        = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION= BROADCAST_PREFIX + ".ERROR";

    /**
     * The four *_RES_ID extras name string-array resources read during ACTION_EXPAND, and each
     * reads as 0 when absent.
     */
    public static final String STATUS_EXTRA_KEY         = EXTRA_PREFIX + ".STATUS";
    public static final String FILENAME_EXTRA_KEY       = EXTRA_PREFIX + ".FILENAME";
    public static final String PLAYLIST_ID_EXTRA_KEY    = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA_KEY   = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA_KEY  = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA_KEY    = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA_KEY = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS_EXTRA_KEY  = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    // most recently loaded or expanded playlist
    private static Playlist loadedPlaylist;

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no limit, unlike the
     * one-day default that applies when the extra is missing.
     */
    static Intent buildLoadIntent(Context ctx, String filepath) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Radio175331_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_KEY, filepath);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA_KEY, 0L); // no age limit
        return intent;
    }

    /**
     * Opens the file with a fresh loader and returns the playlist, or null when it is stale,
     * missing, unreadable, cancelled or failed. Stale, missing and unreadable files set their own
     * status, while a cancelled or failed loader leaves the status at LOADING. On success it sets
     * FRESH and hands the playlist to AudioService; the broadcast and the loadedPlaylist update
     * are left to onHandleIntent.
     */
    private Playlist loadPlaylist (String filepath, long maxAgeMillis) {
        Playlist playlist=null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent reading the file is not counted in the
                // playlist's age.
                final long currentMillis = System.currentTimeMillis();

                loader.open(this, filepath);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMillis = currentMillis - loader.timestamp;
                    // A limit of 0 or less disables the check. With the one-day limit of
                    // 86,400,000 ms, a file stamped two days earlier has an age of 172,800,000 and
                    // is stale. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        // playlist is too old
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and needs no running service instance. It returns
     * UNKNOWN when the key was never written. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences
                (PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {

            final String storedName = sharedPrefs.getString
                        (STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            readStatus = PlaylistStatus.valueOf(storedName);
        }
        return readStatus;
    }

    /**
     * Replaces the playlist that a later ACTION_EXPAND expands or ACTION_SAVE writes.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty path, with ERROR_SAVING and an error broadcast.
     * Otherwise it wraps the playlist in a new loader and ends in SAVED with a saved broadcast, or
     * in ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The status is already SAVING when this loader is stored, so onDestroy leaves its
            // state alone.
            loader =  new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filepath);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filepath, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // keep the status in the member variable and in shared preferences,
        // where other processes can read it
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * This and the other is-queries check the persisted status rather than the field, so code
     * without a reference to the running service can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filepath) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_KEY, filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum's name string, which readStatus turns back into a constant with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers run setStatus first. Filename and id are added
     * only when non-null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filepath != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filepath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here. onCreate runs before onHandleIntent, so every broadcast method can
        // rely on it being set.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader or expander that is still running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set first, so isLoadingOrExpanding reports true for the whole load,
            // including the empty-path check.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(FILENAME_EXTRA_KEY);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_KEY, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                Playlist playlist =null;

                if (filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {
                    playlist = loadPlaylist(filepath, maxAgeMillis);

                    // A cancel can arrive at any point during the load, so all three signals are
                    // checked after it returns. Any of them turns the result into
                    // CANCELLED_LOADING, even when a playlist was produced and FRESH was already
                    // set.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filepath);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filepath);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static field, so a setLoadedPlaylist call during
                // expansion does not change the input.
                final Playlist unexpandedPlaylist = loadedPlaylist;
                Playlist playlist =null;
                String playlistId = null;
                Resources resources;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);

                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);

                    final String filepath = intent.getStringExtra(FILENAME_EXTRA_KEY);
                    // Saving requires the extra to be true and a path other than the empty string.
                    // A null path passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filepath) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);


                    // A cancel that arrived before any work began ends this intent here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null && (resources = getResources()) != null) {

                        // A new expander for each intent, stored in the field so a cancel on the
                        // main thread can reach it. Modes and ownerClass are copied from the
                        // unexpanded playlist before the four arrays are expanded.
                        this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                            expander.expandMode = unexpandedPlaylist.expandMode;
                            expander.playlistMode = unexpandedPlaylist.playlistMode;
                            expander.repeatMode = unexpandedPlaylist.repeatMode;
                            expander.ownerClass = unexpandedPlaylist.ownerClass;

                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                    // Cancellation is checked before success, so a playlist returned by a
                    // cancelled expander is not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the expanded broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one, so a later
                            // ACTION_SAVE writes the expanded form.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // if SAVE_AFTER_EXPANDING extra was supplied, save the playlist to local storage
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filepath);
                        }
                    } else {
                        // handle failed expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // handle failed expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds now: the expanded form after a successful
                // ACTION_EXPAND, otherwise the last loaded or set playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filepath = intent.getStringExtra(FILENAME_EXTRA_KEY);
                savePlaylist(loadedPlaylist, filepath);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, before
            // IntentService queues it. A cancel therefore reaches a load or expand already running
            // on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy, which follows stopSelf, cancels again any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass like any other, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
