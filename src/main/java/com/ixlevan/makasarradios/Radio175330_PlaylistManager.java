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

/**
 * IntentService runs each intent in turn on one worker thread. Status is also written to shared
 * preferences so it can be read after the starting activity has gone.
 */
public class Radio175330_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.ixlevan.makasarradios.Radio175330.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.makasarradios.PlaylistManager.extra.";
	
	// Intent actions.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// Intent parameters
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Local broadcast actions.
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Shared Preferences info, to be independent of activity calling IntentService.
	static final String PREFS_DATA = "com.ixlevan.makasarradios.Radio175330.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	// Status of the thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so a loaded playlist outlives this service instance and a later EXPAND or SAVE
	 * intent can use it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy, and
	 * read by the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio175330_PlaylistManager() {
		super("Radio175330_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the queue status from the application private preferences.
	 * Used when the activity responsible for starting the IntentService
	 * is no longer available by the time the IntentService sends local
	 * broadcast messages.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_DATA, Context.MODE_PRIVATE);
		// With no stored status the result is UNKNOWN. A stored string that names no constant
		// makes valueOf throw.
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String storedName = PlaylistStatus.UNKNOWN.name();
			storedName = prefs.getString(PREF_STATUS, storedName);
			status = PlaylistStatus.valueOf(storedName);
		}
		
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING ||
			   status == PlaylistStatus.SAVING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING ||
			   status == PlaylistStatus.LOADING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Update playlist status and save it to shared preferences as well.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatusPref(PREF_STATUS, newStatus);
	}
	
	/**
	 * Store the status in Shared Preferences under the given key, so
	 * the main thread can read it.
	 */
	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_DATA, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the stored status is updated before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast any sort of error to radio application. Needs to pass
	 * a filename and/or playlist id back to the radio to use to tell user
	 * which file or playlist had the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the error lets receivers tell which step failed, for example
		// NOT_FOUND or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not cut
		// short. Loads are interrupted.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			// Interrupt loader
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			// Interrupt expander
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio175330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Max age = 0 means that an old playlist will not expire
		// If playlist is old enough status = STALE and the playlist doesn't load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the age limit is 86400000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename fails at once, before any loader is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loaded = loadPlaylist(filename, maxAge);
			
			// A cancel flag wins even if a playlist was loaded. In that case currentPlaylist is
			// not replaced.
			if (cancelled || 
				((loader != null) && loader.isCancelled()) || 
				((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (loaded != null) {
					if (loaded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = loaded;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
					// loader failed or was cancelled without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Use the current playlist to create a new playlist with audio files
			setStatus(PlaylistStatus.EXPANDING);

			// Read into a local once, so the whole branch works on one playlist even if
			// setCurrentPlaylist is called meanwhile.
			final Playlist curPlaylist = currentPlaylist;
			if (curPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four ids must be passed. The default 0 is not a valid resource id, and
			// getStringArray throws for it.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) &&	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// Kept so the cancel and error broadcasts below can name the playlist.
			final String playlistId = curPlaylist.id;
			
			// Build the expanded playlist
			Resources resources = null;
			Playlist expanded = null;
			
			// Check for cancellation
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curPlaylist.id);
				return;
			} else if (curPlaylist != null) { // Try to expand the current playlist
				resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						// The expanded playlist keeps the settings of the one it was
						// built from.
						expander.expandMode = curPlaylist.expandMode;
						expander.playlistMode = curPlaylist.playlistMode;
						expander.repeatMode = curPlaylist.repeatMode;
						expander.ownerClass = curPlaylist.ownerClass;
						expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			
			// Check for cancellation
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the audio player
				AudioService.onPlaylistExpanded(expanded);
				
				// Notify the user interface
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Save to a file
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist curPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
			savePlaylist(curPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Load a playlist from a file. Check that the playlist is up-to-date
	 * enough. An old playlist is "fresh" if maxAge is passed as zero.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so load time does not count toward the file's
				// age.
				final long before = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel or failure, null is returned and status is left unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86400000 and a timestamp 25 h old give fileAge 90000000, so
					// the playlist is STALE. A future timestamp (negative age) is also STALE.
					final long fileAge = before - loader.timestamp;
					
					// Check if playlist date field has expired
					if ((maxAge > 0) &&
						((fileAge < 0) || (fileAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, since FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader is replaced, so onDestroy will not interrupt the write.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Set the cancelled flag while the thread is running. Cancellation is
	 * handled here rather than in onHandleIntent so that it takes effect
	 * while the worker thread is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				// Interrupt loading
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null) {
				// Interrupt expanding
				expander.cancel();
			}
			// IntentService's onDestroy quits its looper, so intents still queued are dropped.
			stopSelf();
		}
	    // super queues the cancel intent too. It later reaches onHandleIntent, where it does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

}
