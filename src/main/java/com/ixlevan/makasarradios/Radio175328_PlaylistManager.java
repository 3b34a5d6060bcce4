/*
 * Runs playlist loading, expansion and saving as an IntentService, so queued intents are handled
 * one at a time on a worker thread and results go out as local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under "STATUS", so the
 * static query helpers can read progress from any ContextWrapper. The latest loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so they need an earlier LOAD or
 * setLastPlaylist call. Cancel intents are caught in onStartCommand, which flags the running
 * loader and expander for the worker to see.
 */
package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175328_PlaylistManager extends IntentService {
   private static final String TAG = "Radio175328_PlaylistManager";
   private static final String BC_PREFIX;
   private static final String CLASSNAME;
   private static final String A_PREFIX;
   private static final String A_LOAD;
   private static final String A_EXPAND;
   private static final String A_SAVE;
   private static final String A_CANCEL;
   private static final String X_FILENAME;
   private static final String X_PLAYLIST_ID;
   private static final String X_FILES_RES_ID;
   private static final String X_TITLES_RES_ID;
   private static final String X_DESCRIPTIONS_RES_ID;
   private static final String X_TRACK_TYPES_RES_ID;
   private static final String X_SAVE_AFTER_EXPANDING;
   private static final String X_MAX_AGE_MILLISECS;
   private static final String X_STATUS;
   /**
    * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
    * the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel intent and never reset, so it stays true for the rest of this service
    * instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives a single service instance and is shared by every EXPAND and SAVE
    * request in the process.
    */
   private static Playlist lastPlaylist;
   private LocalBroadcastManager broadcaster;

   static {
      // Also used as the SharedPreferences file name; action and broadcast names extend it, e.g.
      // A_LOAD becomes CLASSNAME + ".action.LOAD", while the extras keys use their own separate
      // prefix.
      CLASSNAME = "com.ixlevan.makasarradios.Radio175328.PlaylistManager";
      BC_PREFIX = CLASSNAME + ".broadcast.";
      A_PREFIX = CLASSNAME + ".action.";
      A_LOAD = A_PREFIX + "LOAD";
      A_EXPAND = A_PREFIX + "EXPAND";
      A_SAVE = A_PREFIX + "SAVE";
      A_CANCEL = A_PREFIX + "CANCEL";
      X_FILENAME = "com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME";
      X_PLAYLIST_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.PLAYLIST_ID";
      X_FILES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID";
      X_TITLES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID";
      X_DESCRIPTIONS_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      X_TRACK_TYPES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      X_SAVE_AFTER_EXPANDING = "com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      X_MAX_AGE_MILLISECS = "com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
      X_STATUS = "com.ixlevan.makasarradios.PlaylistManager.extra.STATUS";
   }

   public Radio175328_PlaylistManager() {
      super(TAG);
   }

   /**
    * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
    * the extra gets one day instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(A_LOAD, null, context, Radio175328_PlaylistManager.class);
      intent.putExtra(X_FILENAME, fileName);
      intent.putExtra(X_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null for a cancelled or failed open, a stale file, a missing file or an I/O error;
    * the first case sets no status, so it stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist result = null;
      PlaylistStatus failure = PlaylistStatus.UNKNOWN;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Captured before open so the time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               return null;
            }

            long age = now - this.loader.timestamp;
            // With maxAgeMillis = 86,400,000 (one day) and a timestamp written 90,000,000 ms ago,
            // age exceeds the limit and the load is STALE; a negative age, meaning a timestamp in
            // the future, is treated as stale too.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            result = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(result);
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         // failure is changed only by the catch blocks, so a successful load keeps FRESH.
         if(failure != PlaylistStatus.UNKNOWN) {
            this.setStatus(failure);
            result = null;
         }
      }

      return result;
   }

   /**
    * Reads the persisted value rather than the field, so it shows the last status committed by any
    * instance, even one already destroyed; with no stored key it yields UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(stored);
      }

      return result;
   }

   public static String getActionPrefix() {
      return CLASSNAME + ".";
   }

   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty name goes straight to ERROR_SAVING, with the error
    * broadcast carrying whatever name was given.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(fileName, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from an earlier load, so a later cancel or onDestroy acts on this
      // save's loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
         return;
      }

      try {
         this.loader.save(this, fileName);
         this.setStatus(PlaylistStatus.SAVED);
         this.sendSavedBroadcast(fileName);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(fileName, null);
      }

   }

   /**
    * Keeps the in-memory and stored copies in step; commit writes synchronously, so the stored
    * status is updated before the next step or broadcast.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   /**
    * The status name lets receivers tell which failure occurred, such as NOT_FOUND, STALE or
    * CANCELLED_LOADING; name and id are added only when present.
    */
   private void sendErrorBroadcast(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BC_PREFIX + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(X_STATUS, this.status.name());
      if(fileName != null) {
         intent.putExtra(X_FILENAME, fileName);
      }

      if(playlistId != null) {
         intent.putExtra(X_PLAYLIST_ID, playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   private void sendSavedBroadcast(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BC_PREFIX + "PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(X_FILENAME, fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /**
    * All three queries read the stored status, so they work without a reference to a running
    * service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus current = getStatus(wrapper);
      if(current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus current = getStatus(wrapper);
      if(current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast method uses this, and onCreate runs before any intent reaches
      // onHandleIntent.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader doing a save is not marked cancelled here, so a save in progress is left alone
      // while any active load or expansion is stopped.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName;
      if(intent != null) {
         String action = intent.getAction();
         if(A_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(X_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent sends 0, which
            // disables the age check.
            long maxAge = intent.getLongExtra(X_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAge);
               // Any of the three cancellation signals suppresses the load result and reports
               // CANCELLED_LOADING instead, even if a playlist was built.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded == null) {
                     Intent notLoaded = new Intent();
                     notLoaded.setAction(BC_PREFIX + "PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                     // failed without throwing.
                     notLoaded.putExtra(X_STATUS, this.status.name());
                     notLoaded.putExtra(X_FILENAME, fileName);
                     this.broadcaster.sendBroadcast(notLoaded);
                  } else {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BC_PREFIX + "PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLastPlaylist see the
                        // new playlist.
                        lastPlaylist = loaded;
                        loadedIntent.putExtra(X_FILENAME, fileName);
                        loadedIntent.putExtra(X_PLAYLIST_ID, loaded.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                     }

                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(fileName, null);
               }
            } else {
               // A missing or empty file name is reported as ERROR_LOADING without touching the
               // loader.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(fileName, null);
            }
         } else if(A_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the whole expansion works on one playlist even if the static
            // field is replaced meanwhile.
            Playlist current = lastPlaylist;
            if(current != null) {
               String currentId = current.id;
               boolean saveAfter = false;
               // Each resource id defaults to 0 when its extra is absent.
               int filesResId = intent.getIntExtra(X_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(X_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(X_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(X_TRACK_TYPES_RES_ID, 0);
               Playlist expanded = null;
               String saveFileName = intent.getStringExtra(X_FILENAME);
               // A null name passes this test, so saveAfter can be true with no name, and
               // savePlaylist then reports ERROR_SAVING.
               if(!"".equals(saveFileName)) {
                  if(intent.getBooleanExtra(X_SAVE_AFTER_EXPANDING, false)) {
                     saveAfter = true;
                  }
               }

               // Checked before any resources are read, so a cancel that arrived earlier skips the
               // expansion entirely.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, current.id);
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander takes the id and name of the source playlist, so the expanded
                     // playlist is broadcast under the same id.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carries the source playlist's settings over to the expanded one.
                        this.expander.expandMode = current.expandMode;
                        this.expander.playlistMode = current.playlistMode;
                        this.expander.repeatMode = current.repeatMode;
                        this.expander.ownerClass = current.ownerClass;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                     }
                  }
               }

               // Cancellation wins over a result: an expander cancelled mid-run reports
               // CANCELLED_EXPANDING even if expand returned.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, currentId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(BC_PREFIX + "PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaces the stored playlist, so a later SAVE writes the expanded version.
                     lastPlaylist = expanded;
                     expandedIntent.putExtra(X_PLAYLIST_ID, expanded.id);
                     this.broadcaster.sendBroadcast(expandedIntent);
                  }

                  // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                  // ends as SAVED or ERROR_SAVING.
                  if(saveAfter) {
                     this.savePlaylist(expanded, saveFileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendErrorBroadcast(null, currentId);
               }
            } else {
               // No playlist has been loaded or set yet, so there is nothing to expand and no id
               // to report.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
            }
         } else if(A_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            fileName = intent.getStringExtra(X_FILENAME);
            // Saves whatever the last LOAD, EXPAND or setLastPlaylist left in the static field.
            this.savePlaylist(lastPlaylist, fileName);
         } else if(A_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, so the flags reach a job the worker
      // is already running instead of waiting in the queue behind it.
      if(intent != null && A_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the service to stop, which leads to onDestroy cancelling any loader or expander
         // still running or pending.
         this.stopSelf();
      }

      // The superclass still queues the cancel intent, which onHandleIntent receives and ignores.
      return super.onStartCommand(intent, flags, startId);
   }
}
