/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and records a PlaylistStatus in shared preferences, which other
 * components read through the static getters. Load reads a file through a PlaylistLoader, rejects
 * it as stale when it is older than the max age, and keeps the result in the static
 * currentPlaylist. Expand builds a new playlist from four string-array resources plus
 * currentPlaylist's settings and can save it afterwards, while save writes currentPlaylist to a
 * file. Expand and save therefore need currentPlaylist to be set first. Cancel is handled on the
 * main thread in onStartCommand, which flags the shared loader and expander so that the running
 * handler reports a cancelled status.
 */
package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio175329_PlaylistManager extends IntentService {

	// declare variables.
	
	private static final String ACTION_LOAD = "com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ixlevan.makasarradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
    private static final String INTENT_ACTION_PREFIX = "com.ixlevan.makasarradios.Radio175329.PlaylistManager.";
    
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String PREFS_NAME = "com.ixlevan.makasarradios.Radio175329.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread and read on the worker thread, hence volatile. It is never reset, so
	 * once set, every later load or expand handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so it outlives each service instance (an IntentService stops when its queue empties)
	 * and can be read by other components through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status set, sent as the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;
	
	
	// constructor
	
	public Radio175329_PlaylistManager() {
		super("Radio175329_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
	 * > 0. Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio175329_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent only sees an
     * intent after the current one finishes. Cancel must act here to reach a load or expand that
     * is already running. The cancel intent is still queued via super, where onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) { playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED; }
				if (playlistExpander != null) { playlistExpander.cancel(); }
				this.stopSelf();			}
		}
		return super.onStartCommand(intent, flags, startId);
    }


	@Override
    public void onDestroy() {
		// An active loader is cancelled unless a save is in progress, so that stopping the service
		// does not interrupt writing the file.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
    	super.onDestroy();
    }

    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
		    	//
		    	// LOAD
		    	//
				
		    	setStatus(PlaylistStatus.LOADING);
		    	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				if (filename != null && !"".equals(filename)) {
				    Playlist pl = loadPlaylist(filename, maxAge);

					// Checked after loading, so a cancel wins even when a playlist was read.
					// currentPlaylist is then left unchanged.
					if (cancelRequested ||
						(playlistStore != null && playlistStore.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						
						if (pl != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = pl;
							
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						
							broadcastManager.sendBroadcast(msg);
						}
						
					} else {
						// The status extra is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND. It is LOADING if the loader failed or was cancelled without
						// throwing.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

		    	//
		    	// EXPAND
		    	//
	    		
		    	setStatus(PlaylistStatus.EXPANDING);

		    	Playlist pl = currentPlaylist;
				String plid = null;
				if (pl != null) {
					
					plid = pl.id;	    			

		    		// Missing extras default to 0, which is not a valid resource id, so callers
		    		// pass all four.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes the empty-string test. savePlaylist then rejects it
			    	// and reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			    	Playlist expanded;
			    	// Checked before any work, so a cancel sent during an earlier intent also
			    	// aborts this expansion.
			    	if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
			    	} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
						    this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the original's modes and owner class so the expanded
								// playlist keeps them.
								playlistExpander.expandMode = pl.expandMode;
								playlistExpander.playlistMode = pl.playlistMode;
								playlistExpander.repeatMode = pl.repeatMode;
								playlistExpander.ownerClass = pl.ownerClass;
								expanded = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
			    	} else {
			    		expanded = null;
			    	}
					// Checked after expansion, so a cancel that arrives while the playlist is being
					// expanded overrides the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else {
						if (expanded != null) {
							
							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced and before the broadcast goes out.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expanded);
				    		
							if (expanded != null) {
				    			Intent msg = new Intent();
				    			msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    			msg.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = expanded;
				    			msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    			broadcastManager.sendBroadcast(msg);
							}
							
							// Saving runs on the same worker thread. It moves the status through
							// SAVING to SAVED or ERROR_SAVING, so the final persisted status
							// reflects the save rather than EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING); 
							broadcastError(null, plid);
						}
					}
				} else {
					// No current playlist, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

		    	//
		    	// SAVE
		    	//
	    		
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		// A null currentPlaylist or a missing filename makes savePlaylist report
	    		// ERROR_SAVING.
	    		Playlist pl = currentPlaylist;
 				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
	    		
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.

			}
		}
	}


	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled, with
	 * the status set accordingly. For example, with maxAge 86,400,000 and a file stamped two days
	 * earlier, age is 172,800,000 > maxAge, so the status is STALE and the result is null. A
	 * timestamp in the future (age < 0) is also stale. maxAge 0 accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (playlistStore != null) {
			try {
				// Taken before open, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// If the loader was cancelled or failed, the status stays LOADING and null is
				// returned.
				if ( !playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
				    long age = now - playlistStore.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	
	/**
	 * Updates both the field and the preferences. commit writes synchronously, so getStatus
	 * reflects the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREF_STATUS, status);
	}
	
	
    private void saveStatus(String key, PlaylistStatus status) {
    	// Get applications preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);  
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();  
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
	
    
	/**
	 * Replaces playlistStore with a loader wrapping the playlist. This is why onDestroy checks for
	 * SAVING before cancelling it. Any failure, including a null playlist, a null or empty
	 * filename, or an IOException, ends as ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
  		if (playlist != null && filename != null && !"".equals(filename)) {
  			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) { return; }
            try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
  		}
  		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
  		}
	}
	
	
	/**
	 * Tells receivers which file was written.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * The status extra lets receivers tell a cancel from an error. The filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { msg.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { msg.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(msg);
	}
	

}
