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
import java.util.concurrent.TimeUnit;

/**
 * An IntentService to asynchronously load, expand and save playlists.
 * 
 * Helper methods prepare Intents to perform these operations. The Intents can be passed to the context's
 * startService directly.
 */
public class Radio175327_PlaylistManager extends IntentService { 
	
	/**
	 * The name of this IntentService component, used to name its worker thread.
	 */
	private static final String TAG = "Radio175327_PlaylistManager";
	
	/**
	 * The name of the SharedPreferences file for this component.
	 */
	public static final String PREFS_NAME = "com.ixlevan.makasarradios.Radio175327.PlaylistManager";
	
	/**
	 * The key under which the current status is stored in the SharedPreferences file.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * The namespace for actions to be processed by this component.
	 */
	public static final String ACTION_NAME_PREFIX = "com.ixlevan.makasarradios.Radio175327.PlaylistManager.";

	/**
	 * The action for invoking the load method of this component.
	 */
	private static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD";
	
	/**
	 * The action for invoking the expand method of this component.
	 */
	private static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND";
	
	/**
	 * The action for invoking the save method of this component.
	 */
	private static final String ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE";
	
	/**
	 * The action for invoking the cancel method of this component.
	 */
	private static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";
    	
	/**
	 * An extra provided to the LOAD, EXPAND and SAVE methods; specifies the name 
	 * of the playlist file.
	 */
	private static final String INPUT_FILENAME = "com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME";
	
	/**
	 * An extra provided to the LOAD method; specifies the maximum age of an on-disk copy
	 * of the playlist before is considered obsolete.
	 */
	private static final String INPUT_MAX_AGE_MILLISECS = "com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * An extra provided to the EXPAND method; specifies the array resource to be used 
	 * for the files of the channels.
	 */
	private static final String INPUT_FILES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * An extra provided to the EXPAND method; specifies the array resource to use 
	 * for the titles of the channels.
	 */
	private static final String INPUT_TITLES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * An extra provided to the EXPAND method; specifies the array resource to use
	 * for the descriptions of the channels.
	 */
	private static final String INPUT_DESCRIPTIONS_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * An extra provided to the EXPAND method; specifies the 
	 * array resource encoding the types of the tracks.
	 */
	private static final String INPUT_TRACK_TYPES_RES_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * An extra provided to the EXPAND method; indicates if the expanded playlist should be
	 * saved to the file named by the filename extra. The playlist is saved after the response 
	 * to the EXPAND action has been broadcast.
	 */
	private static final String INPUT_SAVE_AFTER_EXPANDING = "com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A broadcast sent in reponse to successfully completing the load method.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast sent in reponse to failing to successfully complete the load method.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast sent in reponse to successfully completing the expand method.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast sent in reponse to successfully completing the save method.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * A broadcast sent in reponse to failing to successfully complete any method.
	 */
	static final String BROADCAST_ERROR = ACTION_NAME_PREFIX + "broadcast.ERROR";
	
	/**
	 * A broadcast extra indicating the filename of the playlist being loaded, expanded, or saved.
	 */
	static final String IN_FILENAME = "com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME";
	
	/**
	 * A broadcast extra indicating the identifier of the playlist being loaded, expanded, or saved.
	 */
	static final String IN_PLAYLIST_ID = "com.ixlevan.makasarradios.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A broadcast extra indicating the current status of this component.
	 */
	static final String IN_STATUS = "com.ixlevan.makasarradios.PlaylistManager.extra.STATUS";
	
	/**
	 * The PlaylistLoader which loads and saves a playlist to persisted storage.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The PlaylistExpander which expands the current playlist from array resources.
	 */	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A boolean field which indicates whether the current operation has been cancelled.
	 */
	private volatile boolean cancelled = false;
	
    /**
     * The broadcast manager used to send broadcasts to the local app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The Playlist loaded, expanded or saved most recently.
     */
    private static Playlist currentPlaylist;

	/**
	 * The current status of load/expand/save operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates the IntentService, naming its worker thread after this component.
     */
	public Radio175327_PlaylistManager() {
		super(Radio175327_PlaylistManager.TAG);		
	}
	
    /**
     * Creates an Intent which loads the specified playlist file, regardless of its age.
     */
	static Intent createLoadIntent(Context context, String fileName) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
        		Radio175327_PlaylistManager.class);
        loadIntent.putExtra(INPUT_FILENAME, fileName);
        loadIntent.putExtra(INPUT_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return loadIntent;
	}
	    
    /**
     * Loads the playlist from persisted storage.
     * 
     * @param fileName
     * 		The name of the playlist file to (attempt to) load.
     * @param maxAgeInMillis
     * 		The maximum age of the file; 0 or less accepts any age.
     * 
     * @return 
     * 		the loaded playlist, or null
     */
	private Playlist loadPlaylist(final String fileName, long maxAgeInMillis) {
        Playlist playlist = null;        
        playlistLoader = new Playlist.PlaylistLoader();        
        if (playlistLoader != null) {
        	try {
                long now = System.currentTimeMillis();
            	playlistLoader.open(this, fileName);
            	// If open was cancelled or failed, no status is set here and null is returned, so
            	// the status the caller set earlier is kept.
            	if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
            		long age = now - playlistLoader.timestamp;
            		// Example: with maxAgeInMillis of 86,400,000 and a file written 2 hours
            		// earlier, age is 7,200,000 and the file is loaded. A negative age, from a
            		// modification time later than now, counts as STALE unless the check is
            		// disabled by 0 or less.
            		if ((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis))) {
						playlist = playlistLoader.createPlaylist(this);
						// FRESH is also set when the age check is disabled.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
            	}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
	}
	
	/**
	 * Returns the PlaylistStatus save in persisted storage.
	 * 
	 * @param context
	 * 		the current application context
	 * @return
	 * 		the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(	PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_KEY_STATUS)) {
				// The stored string must be a PlaylistStatus constant name, as saveStatus writes
				// it with name(); any other string makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(settings.getString(
						PREFS_KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix for all action names handled by this service.
	 * 
	 * @return
	 * 		the prefix for all action names handled by this service
	 */
	public static String getActionPrefix() {
		return ACTION_NAME_PREFIX;
	}
	
    /**
     * Sets the current playlist.
     * 
     * @param playlist
     * 		the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance, which stops once its queue is
        // empty; a later EXPAND or SAVE in a new instance still finds it.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the addressed playlist to the specified file and broadcasts the outcome.
     * 
     * Saving fails unless:
     *   playlist != null
     *   fileName != null
     *   fileName != ""     
     */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field points a later CANCEL at this loader, while onDestroy leaves it
		// alone because status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
				
		boolean savedSuccessfully = false;
		try {
			playlistLoader.save(this, fileName);
			// Reached only if save returned without an IOException.
			savedSuccessfully = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if (savedSuccessfully) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
	}
	
	/**
	 * Sets the current status and saves it to persisted storage.
	 * 
	 * @param status
	 * 		the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
	}
	    
    /**
     * Builds the PLAYLIST_SAVED intent with the saved file name and hands it to broadcastManager.
     */
    private void sendSavedBroadcast(String fileName) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Radio175327_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Radio175327_PlaylistManager.IN_FILENAME, fileName);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
        
	/**
	 * Saves the specified status to persisted storage.
	 * 
	 * @param key
	 * 		the key under which to store the specified status
	 * @param status
	 * 		the value associated with the specified key
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
    /**
     * Builds the ERROR intent and hands it to broadcastManager.
     */
    private void sendErrorBroadcast(String fileName, String playlistID) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Radio175327_PlaylistManager.BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status set just before the call, such as ERROR_SAVING or
    	// CANCELLED_EXPANDING, so receivers can tell failures apart.
    	broadcastIntent.putExtra(IN_STATUS, status.name());
    	// Extras are added only when present, so a receiver must allow for a missing file name or
    	// playlist id.
    	if (fileName != null) {
			broadcastIntent.putExtra(IN_FILENAME, fileName);
    	}
    	if (playlistID != null) {
			broadcastIntent.putExtra(IN_PLAYLIST_ID, playlistID);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist.
     * 
     * @return
     *     the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    /**
     * Returns true if the playlistManager is currently expanding a playlist or
     * was so when the return value of readStatus(context) was acquired.
     * 
     * @param context
     *     the current application context
     * @return
     *     true if currently expanding, otherwise false
     */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works from any component without a reference to the
		// running service; the answer is whatever was last written.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Returns true if the playlistManager is currently loading or expanding a playlist or
     * was so when the return value of readStatus(context) was acquired.
     * 
     * @param context
     *     the current application context
     * @return
     *     true if currently loading or expanding, otherwise false
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
			   (status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Returns true if the playlistManager is currently saving or expanding a playlist or
     * was so when the return value of readStatus(context) was acquired.
     * 
     * @param context
     *     the current application context
     * @return
     *     true if currently saving or expanding, otherwise false
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
			   (status == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, so every
        // broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so the save can run to its end; only a pending or
    	// running load is marked CANCELLED.
    	if ((status != PlaylistStatus.SAVING)) {
	    	if ((playlistLoader != null)) {
	    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    	}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    	
    /**
     * Runs on the worker thread, one intent at a time. Each action records an in-progress status
     * before doing any work, so isLoadingOrExpanding and the like see it at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
                    
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String fileName = intent.getStringExtra(Radio175327_PlaylistManager.INPUT_FILENAME);
                // One day, 86,400,000 ms, used only when the intent lacks the extra.
                // createLoadIntent always supplies 0, so its loads accept a file of any age.
                final long defaultAgeInMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                final long maxAgeInMillis = intent.getLongExtra(Radio175327_PlaylistManager.INPUT_MAX_AGE_MILLISECS, defaultAgeInMillis);
                if ((fileName == null) || ("".equals(fileName))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
                    return;
                }
                
            	Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
            	
            	// A playlist read before cancellation is neither stored as current nor reported as
            	// loaded; the outcome is reported as CANCELLED_LOADING.
            	if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) 
            		|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
            		return;
            	}
            	
                // 
                // Notify listeners (i.e. anyone) whether the playlist 
                // has been successfully read and parsed.
                //
                if (playlist != null) {
                	if (playlist != null) {
                	    Intent loadedIntent = new Intent();
    	                loadedIntent.setAction(Radio175327_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                // Stored before the intent is handed to broadcastManager, so
    	                // getCurrentPlaylist() matches the id carried in the intent.
    	                setCurrentPlaylist(playlist);
    	                loadedIntent.putExtra(Radio175327_PlaylistManager.IN_FILENAME, fileName);
    	                loadedIntent.putExtra(Radio175327_PlaylistManager.IN_PLAYLIST_ID, playlist.id);
                	    broadcastManager.sendBroadcast(loadedIntent);
                	}                
                } else {
      	            Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction(Radio175327_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
	                // loader was cancelled or failed to open.
	                notLoadedIntent.putExtra(Radio175327_PlaylistManager.IN_STATUS, status.name());
	                notLoadedIntent.putExtra(Radio175327_PlaylistManager.IN_FILENAME, fileName);
	                broadcastManager.sendBroadcast(notLoadedIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	// EXPAND works on the playlist left by an earlier LOAD or set through
            	// setCurrentPlaylist; with none there is nothing to expand.
            	Playlist unexpandedPlaylist = getCurrentPlaylist();
            	
            	if (unexpandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);	                
	                return;
            	}
            	
                // Captured before expansion so the error intents below carry the id of the
                // playlist that was being expanded.
                String playlistID = unexpandedPlaylist.id;
                // Each id must name a string-array resource; a missing extra gives 0, for which
                // getStringArray throws Resources.NotFoundException.
                int filesArrayID = intent.getIntExtra(INPUT_FILES_RES_ID, 0);
                int titlesArrayID = intent.getIntExtra(INPUT_TITLES_RES_ID, 0);
                int descriptionsArrayID = intent.getIntExtra(INPUT_DESCRIPTIONS_RES_ID, 0);
                int typesArrayID = intent.getIntExtra(INPUT_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(Radio175327_PlaylistManager.INPUT_FILENAME);
                // A null fileName passes this test; savePlaylist then rejects it with ERROR_SAVING
                // and an error intent.
                boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(Radio175327_PlaylistManager.INPUT_SAVE_AFTER_EXPANDING, false);
                
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
            	} else {
	            	Resources resources = getResources();
	            	if (resources != null) {
		            	playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
		            	if (playlistExpander != null) {
			            	String[] files = resources.getStringArray(filesArrayID);
			                String[] titles = resources.getStringArray(titlesArrayID);
			                String[] descriptions = resources.getStringArray(descriptionsArrayID);
			                String[] types = resources.getStringArray(typesArrayID);
			                // Copies the fields the expander does not take from the resource
			                // arrays, so the expanded playlist keeps the original's settings.
			                playlistExpander.expandMode = unexpandedPlaylist.expandMode;
			                playlistExpander.playlistMode = unexpandedPlaylist.playlistMode;
			                playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
			                playlistExpander.ownerClass = unexpandedPlaylist.ownerClass;
			                playlist = playlistExpander.expand(files, titles, descriptions, types).toPlaylist();
		            	}
	            	}
            	}
                
            	// Cancellation wins over any result: an expanded playlist is dropped and not
            	// stored as current.
            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);
            		return;
            	}
            	
            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
            		return;
            	}
				
            	if (playlist != null) {
    	            Intent expandedIntent = new Intent();
    	            expandedIntent.setAction(Radio175327_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    	            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            setCurrentPlaylist(playlist);
    	            expandedIntent.putExtra(Radio175327_PlaylistManager.IN_PLAYLIST_ID, playlist.id);
            	    broadcastManager.sendBroadcast(expandedIntent);
            	} 
                
                if (saveAfterExpanding) {
                	savePlaylist(playlist, fileName); // save it last, after the expanded playlist has been broadcast
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or an empty
            	// file name.
            	setStatus(PlaylistStatus.SAVING);
            	
                final String fileName = intent.getStringExtra(Radio175327_PlaylistManager.INPUT_FILENAME);
                // Saves whatever playlist is current, loaded or expanded; with none, the result is
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
                
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
    		}
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent handles intents one at
     * a time on the worker thread. Checking CANCEL here lets it reach a load or expansion already
     * in progress instead of waiting behind it in the queue.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_CANCEL.equals(action)) {
           		// Volatile because it is written here on the main thread and read by
           		// onHandleIntent on the worker thread. It is never reset, so every later intent
           		// handled by this instance also sees it set.
           		cancelled = true;
           		
           		// cancel any running load or expansion
           		if (playlistLoader != null) {
           			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
           		}
           		
           		if (playlistExpander != null) {
           			playlistExpander.cancel();
           		}
           		
           		// stopSelf() with no start id stops the service even while intents are still
           		// queued; onDestroy then cancels whatever loader or expander is still pending or
           		// running.
           		stopSelf();
           	}          
        }
        
        // The CANCEL intent is still queued for onHandleIntent, whose CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
