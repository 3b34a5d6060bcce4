/*
 * Shows one radio station's playlist in a RecyclerView and controls playback by sending intents to
 * AudioService, which it binds to in onStart and unbinds from in onStop. A background playlist
 * manager service loads, expands and saves the playlist, and reports back through local broadcasts
 * that PlaylistManagerReceiver handles. onCreate takes one of two paths: it builds the playlist
 * straight from the resource arrays, or, when the playlist is expandable, it asks the manager for
 * a saved copy. Context-menu actions share state across permission dialogs and system screens
 * through the pendingRequestCode and pendingTrackIndex pair. Track-info dialog text, spinner flags
 * and the status line are saved in the instance Bundle so they come back after recreation.
 */
package com.ixlevan.makasarradios;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the playlist adapter's item click and context-menu
 * callbacks, so every control, row tap and long-press comes back into this activity.
 */
public class Radio175331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
	private static boolean         firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable delegates to
	 * it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Menu items
	private MenuItem               refreshItem;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the spinner. Saved as StartProgressWhenActionReady.
	 */
	private boolean                progressPending;
	/**
	 * Decides whether the refresh menu item stays in the options menu; onCreateOptionsMenu removes
	 * the item when this is false. It is set true only when the playlist is expandable.
	 */
	private boolean                refreshNeeded;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It chooses between
	 * loading through the playlist manager and building from resources, and it gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean                playlistExpandable;

	// Current station info
	int stationId = -1;

	// State that gets saved/restored
	boolean           showingTrackInfo;
	/**
	 * These track fields hold the text for the track info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and they round-trip through the Bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	String            trackTitle;
	String            trackAlbum;
	String            trackArtist;
	String            trackYear;
	String            trackShoutcast;
	String            trackDescription;
	/**
	 * Compared with an item URL by isDifferentFromLast. When a live item's URL equals this value,
	 * the metadata fetch is skipped and empty metadata is shown. Saved under the key LastBad7Html.
	 */
	volatile String   lastHtml;
	/**
	 * The item whose info is being fetched while the "please wait" dialog (id 3) is up. If the
	 * restored Bundle has it, onCreate treats track info as showing. It is cleared when info
	 * arrives, when the fetch fails, when the dialog is cancelled, and in onDestroy.
	 */
	AudioItem         pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy both cancel it
	 * and set it to null.
	 */
	InfoTask          infoTask;
	/**
	 * Created by onCreateDialog(2) and filled on each showing by onPrepareDialog;
	 * onSaveInstanceState reads its scroll view.
	 */
	private View      trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. onSaveInstanceState captures it only while
	 * the dialog shows, onPrepareDialog reapplies it by posting a scroll, and showTrackInfo resets
	 * it to 0 for each new track.
	 */
	int               trackInfoScrollY;

	// For permissions request handling
	private int              pendingRequestCode  = -1;
	/**
	 * Playlist position waiting to become a ringtone, notification or alarm sound; -1 means
	 * nothing is pending. Alongside pendingRequestCode (1, 2 or 3) it survives the permission
	 * dialog and the system settings screen. Only this index is saved in the Bundle, as
	 * PendingRequestTrack.
	 */
	private int              pendingTrackIndex = -1;

	// Some UI elements we need to change directly
	private ImageButton             playButton;
	/**
	 * Buttons are looked up lazily and cached; onCreate and updatePlayPauseButtons both fill them
	 * when null.
	 */
	private ImageButton             pauseButton;
	private ImageButton             stopButton;
	protected RecyclerView          listView;
	/**
	 * onStop and playTrackAt set this to null on purpose. updateNowPlayingUi rewrites the title
	 * only when this is null, so clearing it makes the next update show the service's now-playing
	 * text.
	 */
	private TextView                titleView;
	private TextView                timeView;
	/**
	 * Looked up only when a Stopped broadcast arrives, and set to null in onStop. While it is
	 * null, the position updates change only the time text.
	 */
	private SeekBar                 progressBar;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists so that it can be
	 * saved and restored. Other checks compare it with the no_track string.
	 */
	private String                  statusText;
	/**
	 * Cancelled and set to null in onStop so that no cache scan outlives the visible activity.
	 */
	private CacheUpdateTask         cacheTask;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// LayoutManager for the above list
	protected LinearLayoutManager layoutManager;

	// Playback engine
	private AudioService       audioService;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean            configChanging;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType         playerType = PlayerType.STREAM;
	/**
	 * serviceBinding turns true when bindService is called and stays true until onStop unbinds;
	 * serviceBound turns true only once onServiceConnected runs. Together they keep onStart from
	 * binding a second time.
	 */
	private boolean            serviceBound = false;
	private boolean            serviceBinding = false;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and set
	 * to null in onStop, so registrations stay paired.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver  setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	// Playlist
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The first of
	 * onServiceConnected or refreshList that has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int   autoPlayTrack = -1;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int   displayRotation = -1;
	/**
	 * True only when the activity is created from scratch and not from a notification. It is
	 * cleared once a bound service and a loaded playlist have both been seen.
	 */
	private boolean autoPlayOnStart;

	// Audio cache
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound and cacheHandle are changed by cacheConnection's callbacks.
	 */
	private boolean           cacheBound;
	private CacheServiceHandle cacheHandle;
	/**
	 * One Toast reused by showToast, so a rapid run of mode messages replaces the visible text
	 * instead of queueing separate toasts.
	 */
	private Toast toast = null;

	// Theming
	private int  toolbarSwatch;
	/**
	 * Both colors are overwritten by applyToolbarTheme, which runs at the end of onCreate and
	 * again whenever the toolbar swatch is ready.
	 */
	private int  toolbarColor = 0xDFFFFFFF;
	private int  accentColor = 0xDFFFFFFF;

	/**
	 * Feature switches. onCreateItemContextMenu adds groups 1 to 4 only when the matching flag is
	 * true, and onContextItemSelected checks the flag again before acting. shareInMenu decides
	 * whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareInContext = true;
	private boolean shareInMenu = true;

	/**
	 * Flipped by the blink timer's runnable on each tick, so the time text alternates between
	 * shown and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, and used to post dialog changes and error runnables back onto the
	 * activity's thread.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics()
	{ return getString(R.string.Radio175331_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	public String[] getParentClassNamesArray()
	{ return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean isToolbarEnabled()
	{ return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{ return activityHelper.isParentReachable(this, "material"); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView()
	{ setContentView(R.layout.audio_main); }

	/**
	 * Reports telephony as present unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
	 * so a missing manager counts as a phone. The context menu and setAsRingtone use the answer to
	 * refuse ringtones on devices without a phone.
	 */
	private boolean hasTelephony()
	{
		boolean telephony = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager is treated as telephony-capable, not as its absence.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			telephony = true;
		return telephony;
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state; any other state string, a read-only mount
	 * included, fails the check.
	 */
	private static boolean isExternalStorageMounted()
	{ return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetRingtone.
	 * The result code is ignored and the permission is checked again directly. If the permission
	 * was granted and a request is pending, the flow moves on to the storage-permission step;
	 * otherwise the pending pair is cleared. super always runs afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Return from request to MANAGE_WRITE_SETTINGS
			if (canWriteSettings())
			{
				// We have permission to write settings - now check for write external storage permission
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// We do not have permission to write settings
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A color of -1 means no custom color. Otherwise the music controls bar gets that color as its
	 * background. In both cases the toolbar theme is applied with the given swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
	{
		if (color != -1)
		{
			toolbarSwatch = color;
			android.widget.LinearLayout ctrlbackground = (android.widget.LinearLayout)findViewById(R.id.music_controls);
			if(ctrlbackground != null) {
				ctrlbackground.setBackgroundColor(toolbarSwatch);
			}

		}
		applyToolbarTheme(swatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch of -1 takes the text color of the toolbar theme; any other swatch is used as is. If
	 * the theme attribute does not resolve (resId 0) and the swatch is -1, toolbarColor keeps its
	 * previous value. accentColor is derived from toolbarColor through the theme's highlight
	 * color. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
	 * but replaces its color; the title and time text take the same color.
	 */
	private void applyToolbarTheme(int swatch)
	{
		// When called from onToolbarSwatchReady, Primary color should be either custom color or -1
		if (swatch == -1)
		{
			// We must use appropriate toolbar theme's primary color
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{ toolbarColor = swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId)); }
		}
		else
		{ toolbarColor = swatch; }

		// Compute the accent color (is either custom color or appropriate accent color)
		accentColor = toolbarColor;
		// The theme is resolved again here because the first lookup happens only on the swatch ==
		// -1 path.
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			accentColor = ThemeUtils.getHighlightColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);

		// Color the media controls
		android.widget.ImageView playView = (android.widget.ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		android.widget.ImageView pauseView = (android.widget.ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		android.widget.TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(toolbarColor);

		android.widget.TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(toolbarColor);

		android.widget.ImageView stopView = (android.widget.ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Routes each control by view id. Play, pause and stop need a bound service and otherwise do
	 * nothing. Previous and next go through the service only while it holds this playlist;
	 * otherwise they move the local cursor and redraw the list without starting playback. Shuffle
	 * toggles between two modes, and repeat cycles through three.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent;

		if (v == null)
			return;

		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or from index 0 when there is no
				// playlist.
				intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
				intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// isPlaylistPlaying is true only when audioService is non-null, so using the service
			// here cannot hit a null reference.
			if (isPlaylistPlaying())
			{
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as shuffle, so one click always switches
			// between the two.
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// A null playlist counts as OFF, so the next mode is ONE_TRACK. The cycle runs OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Second step of setting a sound: it needs permission to write external storage, then calls
	 * setAsRingtone. Request codes 1, 2 and 3 stand for ringtone, notification and alarm. They
	 * double as permission request codes, so onRequestPermissionsResult can finish the same job.
	 * pendingTrackIndex carries the playlist position chosen in the context menu. Both pending
	 * fields go back to -1 however the request ends.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int position)
	{
		// Stored before the permission check because the rationale dialog's listener and
		// onRequestPermissionsResult both read these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		// When the permission is already granted, the method skips straight to the switch below
		// and finishes at once.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says to show a rationale, the user confirms first. OK requests the
			// permission with pendingRequestCode as the request code; any other outcome clears the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio175331.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// default falls through into the negative case, so any button other
							// than OK abandons the request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// The ringtone type code doubles as the permission request code, so
				// onRequestPermissionsResult knows which sound type to set.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Returns without resetting the pending pair; onRequestPermissionsResult or the dialog
			// listeners reset it later.
			return;
		}
		// We have permission to write to external storage
		switch (requestCode)
		{
			// Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
			// code does nothing, but the pending pair is still cleared below.
			case 1:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared after a synchronous finish so that a later permission result cannot replay this
		// request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{ return "Radio".toLowerCase() + "_event"; }

	/**
	 * Builds the controls, the list and the playlist source, then restores saved UI state. The
	 * order matters: the list view and the layout manager must exist before refreshList or
	 * restoreListScroll can run on the resource-built path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		View       playerView;
		ViewStub   stub;
		Intent     intent;

		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the three receivers in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio175331_activity_title);
		// Set up the music controls
		stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is inflated with radio_controls; if inflation yields nothing, the stub
		// is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id declared in its own layout.
			stub.setInflatedId(View.NO_ID);
			playerView = stub.inflate();
			if (playerView == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already cached, and gets this activity as its click
		// listener only when found.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler view is assumed to exist in audio_main; setHasFixedSize tells it that item
		// changes do not change its own size.
		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		// The station id is fetched only once per instance.
		if (stationId == -1)
			stationId = StationInfo.getStationId(this);

		boolean showingTrackInfoInitially = false;
		boolean fromNotification = false;

		// Restores what onSaveInstanceState wrote. A pending info request also counts as showing
		// track info, so the playlist reload below keeps its max age at 0.
		if (savedInstanceState != null)
		{
			showingTrackInfoInitially = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// Absent when no fetch was pending, since onSaveInstanceState writes this key only for
			// a non-null item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfoInitially = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Defaults to -1, so a Bundle without the key leaves nothing pending.
			pendingTrackIndex = savedInstanceState.getInt("PendingRequestTrack", -1);
			// The saved status line is shown again at once instead of waiting for a broadcast.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null)
		{
			// Defaults to -1 when the extra is missing, which means no specific track is
			// requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play if activity created from scratch, EXCEPT if it was from notification
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Here is where we determine which playlist source we use
		if (!Radio175331_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If the manager is neither loading nor expanding, this instance decides the source
			// itself. If it is busy, the manager's result will arrive through
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio175331_track_types,
				R.array.Radio175331_track_files);
			if (playlistExpandable)
			{
				// The playlist is loaded (or expanded) by the playlist manager in the background
				refreshNeeded = true;
				// Max age is one day, 60 * 60 * 24 * 1000 = 86,400,000 ms, computed in long
				// arithmetic because of the cast. It is 0 when track info is showing or was
				// restored as showing.
				long maxAge = (!showingTrackInfo && !showingTrackInfoInitially)? (long)(60 * 60 * 24) * 1000: 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This builder path matches the one expandPlaylist uses, so both sources describe
				// the same playlist.
				builder.path = "Radio175331/radio_playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio175331_track_files,
					R.array.Radio175331_track_titles,
					R.array.Radio175331_track_descriptions,
					R.array.Radio175331_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On recreation, the flags restored from the Bundle stand; only a fresh create
			// recomputes them while the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio175331_track_types, R.array.Radio175331_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If an expand is already running, the spinner starts now, or is deferred until the
			// menu exists.
			if (Radio175331_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad placement uses the contentAdLayout container; onDelayedAdLoad loads into the same
		// container again.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is read only if a default display is returned.
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take its color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{ super.onRestoreInstanceState(savedInstanceState); }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate; a renamed key is silently read back
	 * as null, false or its default.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written only when non-null, so onCreate reads null for a finished or cancelled fetch.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestTrack", pendingTrackIndex);
	}

	/**
	 * Saves the list scroll position and the playlist's player state and current index to the
	 * activity's private preferences each time it leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Runs before configChanging is reset.
		saveListState();
		configChanging = false;
	}

	/**
	 * Applies only to expandable playlists. The manager's saved status decides the next step:
	 * EXPANDED triggers a fresh expand, SAVED reloads with a one-day max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			// Read from the manager, not from this instance, because a background save or expand
			// may have finished while the activity was stopped.
			PlaylistStatus status = Radio175331_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = (long)(60 * 60 * 24) * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds to the audio service and registers receivers for playback, ringtone and
	 * playlist-manager broadcasts; onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Refreshed on every start, so a changed preference takes effect after returning to the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;
		// Don't rebind if we were bound before
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so that a second onStart cannot bind again before the
			// connection callback arrives.
			serviceBinding = true;
			intent = new Intent("com.ixlevan.makasarradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// If we weren't stopped, we're still registered for broadcasts
		if (audioReceiver == null)
		{
			IntentFilter filter;

			// Playback events from the service: state, now-playing text, position, track change
			// and error.
			filter = new IntentFilter("com.ixlevan.makasarradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.makasarradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Outcomes from SetRingtoneService.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.makasarradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Load, not-loaded, save, expand and error results from the playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter managerFilter;

			managerFilter = new IntentFilter("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
		}

		// The service may not be connected yet, in which case this does nothing;
		// onServiceConnected calls it again.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saved only when the manager is not already saving or expanding, so two saves of the same
		// file do not race.
		if (playlistExpandable && !Radio175331_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// A cancelled task's onPostExecute does not run, so no list update happens after stop.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Keyed on serviceBinding rather than serviceBound, so a bind that never connected is
		// still released.
		if (serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after restart; clearing titleView also makes
		// updateNowPlayingUi rewrite the title.
		titleView = null;
		progressBar = null;

		// Collapses the spinner and drops any pending start, so a restart begins without a stale
		// spinner.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any in-flight info fetch so that it cannot post dialogs to a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{ return super.onPrepareOptionsMenu(menu); }

	/**
	 * Inflates the options menu and trims it: share is forced into the toolbar or removed, and
	 * refresh is kept only for expandable playlists. A deferred spinner request starts here
	 * because refreshItem exists only from this point on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Forces the share item into the toolbar with its icon.
		if (shareInMenu)
		{
			MenuItem shareItem;

			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keeping refreshItem lets startRefreshSpinner and stopRefreshSpinner reach the action
		// view; with refresh removed, refreshItem is null and spinner requests are only recorded.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the base class with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A context item's id is the playlist position and its group id chooses the action;
	 * onCreateItemContextMenu sets both. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to
	 * 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or reset progress, and 19
	 * deletes from the cache. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items with id -1 carry no position and are passed to super.
		if (item.getItemId() != -1)
		{
			Intent intent = null;

			// Context menu specific to this item or group of items
			int position = item.getItemId();
			// Every matched group returns true, even when its guard skips the action.
			switch(item.getGroupId())
			{
				// Sound groups go straight to the storage step if system settings are already
				// writable; otherwise they first ask for write-settings permission, and
				// onActivityResult then continues to the storage step.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetRingtone(1, position);
						else
							requestWriteSettingsAndSetRingtone(1, position);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetRingtone(2, position);
						else
							requestWriteSettingsAndSetRingtone(2, position);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetRingtone(3, position);
						else
							requestWriteSettingsAndSetRingtone(3, position);
					}
					break;

				// Shares the item's formatted now-playing text as plain text through ACTION_SEND;
				// a missing playlist or item shows a toast and sends nothing.
				case 4:
					if (shareInContext)
					{
						String shareText;

						shareText = null;
						// shareText stays null on both error paths, which is what stops the share
						// intent below.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								shareText = getNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationInfo.getName(this, stationId));
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareText != null)
						{
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						if (intent != null)
							startActivity(intent);
					}
					break;

				// Records the item and shows the "please wait" dialog; onPrepareDialog(3) starts
				// the actual fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							pendingItem = playlistItem;
							showDialog(3);
						}
					}
					break;

				// Download-then-play applies only to downloadable, non-live items. The play intent
				// carries the position, playlist id, manager action prefix, optional title, and a
				// PendingIntent that reloads the saved playlist, so the service can play the track
				// after the download even if this activity is gone.
				case 11:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
						{
							// A fresh request code for each PendingIntent keeps one download's
							// play intent from replacing another's.
							int id = IdGenerator.nextId();
							String title = playlistItem.title;
							// Intent that plays the track once it has been downloaded
							Intent playIntent = new Intent("com.ixlevan.makasarradios.audio.action.PLAY", null, this, AudioService.class);
							// Player type 3 matches the value sent by every other play request in
							// this activity.
							playIntent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								playIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_MANAGER_PREFIX",
								Radio175331_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.ixlevan.makasarradios.extra.TITLE", title);
							// The reload request points at the same JSON file that savePlaylist
							// and loadPlaylist use.
							Intent loadIntent = Radio175331_PlaylistManager.buildLoadIntent(this, "Radio175331_playlist.json");
							playIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							// Flags 0 create or reuse a PendingIntent for this request code.
							PendingIntent pending = PendingIntent.getService(this, id, playIntent, 0);
							if (pending != null)
							{
								// With the cache service bound, the download is started directly;
								// otherwise the cache service is started with a DOWNLOAD action
								// that carries the same play intent.
								if (audioCacheService != null)
								{
									// Downloads, then plays
									audioCacheService.startDownload(playlistItem.url, false, true, pending);
								}
								else
								{
									intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", playlistItem.url);
									intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only, with autoplay false; the same downloadable, non-live guard
				// applies.
				case 12:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLive())
						{
							if (audioCacheService == null)
							{
								intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", playlistItem.url);
								intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								audioCacheService.downloadFile(playlistItem.url);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; with none bound, nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
							audioCacheService.cancelDownload(playlistItem.url);
					}
					break;

				// Both groups play the row; playTrackAt handles positions that have no item.
				case 14:
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the current track, the service queue is cleared and the cached resume
				// position is set to 0; for any other row, only the cached position is reset, and
				// only when the cache service is bound. The list is redrawn only if something
				// changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.clearQueue();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUrl(position), 0);
							needRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUrl(position), 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = listView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached file, either directly or by starting the cache service with a
				// DELETE action when it is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							if (audioCacheService == null)
							{
								intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", playlistItem.url);
								startService(intent);
							}
							else
							{
								audioCacheService.deleteFromCache(playlistItem.url);
							}
						}
					}
					break;

				// Groups not handled here, 5 and 7 to 10 among them, go to super.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called on every showDialog. For id 2 it fills the info view from the track fields; for id 3
	 * it starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Only while the dialog is meant to be showing; once OK or cancel has cleared
			// showingTrackInfo, the view is left as it was.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title shows the track_has_no_title text.
					textView.setText((trackTitle != null && trackTitle.length() > 0)? trackTitle:
									(getString(R.string.track_has_no_title)));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, separator and text only when its value is non-empty; otherwise all
				// three are GONE and take no space.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Copied into a final local so the listener below can capture it.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Live streams get stream metadata instead of file tags.
				if (audioItem.type.isLive())
				{
					// Live streams: fetch the stream metadata unless it was the last one fetched
					if (isDifferentFromLast(audioItem.url))
					{
						// pendingItem is reassigned so that it stays set while the task runs.
						pendingItem = audioItem;
						// The metadata listener and the task are kept in infoTask, so the progress
						// dialog's cancel can stop them.
						MetadataLoadTask.ResolverListener listener = new Radio175331MetadataListener(this, audioItem);
						MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(audioItem.url);
						return;
					}
					// Same URL as lastHtml: shows empty metadata at once without another fetch.
					showTrackInfo(audioItem, Metadata.empty());
					return;
				}

				// Files and assets go through InfoTask, whose listener forwards the result to
				// showTrackInfo.
				pendingItem = audioItem;
				InfoTask.Listener listener = new InfoTask.Listener()
				{
					@Override
					public void onInfoLoaded(Metadata metadata)
					{
						showTrackInfo(audioItem, metadata);
					}
				};
				// Asset paths are prefixed with the playlist folder when it is non-empty; folder
				// "music" and url "a.mp3" open "music/a.mp3".
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String path = audioItem.url;
						String rawFolder = playlist != null ? playlist.folder : null;
						if (rawFolder != null && !"".equals(rawFolder))
							path = rawFolder + "/" + path;
						AssetFileDescriptor afd = getAssets().openFd(path);
						assetTask.execute(afd);
					}
					catch (IOException e)
					{
						// On an open failure, task and item are cleared and the error runnable is
						// posted instead of calling it inline.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Radio175331TrackInfoErrorRunnable(this));
						}
					}
				}
				else
				{
					UrlInfoTask urlTask = new UrlInfoTask(listener);
					infoTask = urlTask;
					urlTask.execute(audioItem.url);
				}
			}
			else
			{
				// A missing pendingItem, for example after a cancel, also reports an error instead
				// of leaving the dialog waiting.
				if (mainHandler != null)
				{
					mainHandler.post(new Radio175331TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Builds each dialog once. Id 2 is the track info dialog around trackInfoView; id 3 is a
	 * cancellable indeterminate progress dialog. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:
				// Inflated here so onPrepareDialog and onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Radio175331.this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both closing paths clear showingTrackInfo, so a later save does not
						// restore the dialog.
						@Override
						public void onClick(DialogInterface dialog, int buttonId)
						{ showingTrackInfo = false; }
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
					}).
					create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(Radio175331.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch, forgets the item and removes the cached dialog; the
				// next showDialog(3) then builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Nothing is done if the fetch has already finished.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Handled items set success; anything left false goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;

		switch(item.getItemId())
		{
			// Saves the scroll position first, because the expanded playlist replaces the list
			// contents.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;

			// Text order: the service's now-playing text, then the current item's URL; otherwise
			// the local playlist's current item; otherwise the station name. Example: now-playing
			// "Song" with item URL U gives the listening_to text for "Song", then a space and U.
			case R.id.share:
			{
				String shareText = "";
				// The no_track text is a placeholder and is never shared.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service holds no track but the local playlist has a
					// current index.
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing else to say, the share names the station.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationInfo.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				success = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				success = true;
				break;

			// Shuffle changes leave success false, so super also sees these items.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			// Repeat changes count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;

			default:
				break;
		}

		// Unhandled items and those left false above fall back to super.
		if (!success)
			success = super.onOptionsItemSelected(item);
		return success;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument;
		// cancelListener covers back and outside taps.
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

//////////////////////////////////////////////////////////////////////////////
//
// UI elements
//
//////////////////////////////////////////////////////////////////////////////

	private void setTrackTitle(String title)
	{
		// Recorded even when the view is missing, so the text can still be saved and restored.
		statusText = title;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if(titleView != null)
			titleView.setText(title);
	}

	// Toggles the time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Visibility uses INVISIBLE rather than GONE, so the time text keeps its space and the
		// controls do not shift while blinking.
		@Override
		public void run()
		{
			if(timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The view is looked up lazily and cached; text is dropped if the view does not exist.
	 */
	private void setTimeText(String time)
	{
		if(timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);

		if(timeView != null)
			timeView.setText(time);
	}

	/**
	 * Reads the service position and reposts itself every 1000 ms while the service reports
	 * playing; once it does not, the loop ends. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int position;

				if (progressBar != null)
				{
					position = audioService.getPosition();
					// A -1 position means none is available.
					if (position != -1)
					{
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					// Rescheduling only while playing means a pause or stop ends the loop without
					// an explicit cancel.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Get the string for the UI: "Now listening to ..." */
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Format is title, then optional "(artist, album, year)" with only the present parts, then
		// the URL. Example: title T, artist A, no album, year Y, URL U gives "T (A, Y) U". With no
		// title only the URL is used; a null item gives empty text. The result is always wrapped
		// in listening_to.
		String text = "";

		if (audioItem != null)
		{
			String artist;
			String album;
			String year;
			boolean hasArtist;
			boolean hasAlbum;
			boolean hasYear;
			String trackTitle;

			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				text = trackTitle;
				// Parentheses appear only if at least one of artist, album or year is present.
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						text += year;
					}
					text += ")";
				}
				if (audioItem.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.url;
				}
			}
			else
			{
				// With no title, the URL stands alone, without metadata.
				trackTitle = audioItem.url; // no title supplied
				if (trackTitle != null && trackTitle.length() > 0)
					text = audioItem.url;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Records the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes from there; any
	 * other choice clears the pending pair.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app.
						intent.setData(Uri.parse("package:com.ixlevan.makasarradios"));
						startActivityForResult(intent, 50);
						break;
					// default falls through to the negative case, so any button other than OK
					// abandons the request.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Codes 1 to 3 set the matching sound only if the first result is granted. An empty result
	 * array, which a cancelled request can give, counts as denied. Other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			// Other types throw IllegalArgumentException; this activity only passes the three
			// RingtoneManager constants.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * A null URL counts as not different.
	 */
	private boolean isDifferentFromLast(String sourceUrl)
	{
		boolean different = false;

		if (sourceUrl != null && !sourceUrl.equals(lastHtml))
			different = true;
		return different;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// Created once with empty text and reused after that.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

//////////////////////////////////////////////////////////////////////////////
//
// Audio playback service
//
//////////////////////////////////////////////////////////////////////////////

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance comes from the binder's serviceRef. A null result leaves
			// audioService null, and the checks below then skip every playlist handoff.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			// The two playlists are reconciled. If the service holds nothing, it receives this
			// playlist with auto-start off; if it holds the same playlist, this activity takes
			// over the service's instance and gives it to the adapter.
			if (playlist != null && audioService != null)
			{
				Playlist loaded = audioService.getPlaylist();
				if (loaded == null || loaded.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(loaded))
				{
					// Taking over the service's instance keeps the current index and player state
					// in step with what is actually playing.
					playlist = loaded;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(loaded);
				}

				// A track requested by the launching intent wins over start-of-list auto-play.
				// Both requests are consumed here, so a later reconnect does not start playback
				// again. Auto-play only starts when the service is stopped, or paused on another
				// playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (mayAutoPlay)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/** Defines callbacks for the cache service binding */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be the shared ServiceBinder whose serviceRef holds the
			// cache service.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The merge runs after the current file is set.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio175331_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheHandle is dropped together with the bound flag.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses its action code as the group and the row position as the item id, which
	 * is what onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			// Invalid positions get an empty menu.
			if (playlist.isValidIndex(position))
			{
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null)
				{
					menu.setHeaderTitle(playlistItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone item also needs telephony, so devices without a phone never offer
				// it.
				if (ringtoneEnabled && hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareInContext)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist separately, since they may be
	 * different objects, and persists the enum name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the value is on disk before the toast appears.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0)
			showToast(showMessage);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist separately, because they
	 * are not always the same object, then persists the enum name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String showMessage)
	{
		if (playlist != null)
			playlist.playlistMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.playlistMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0)
			showToast(showMessage);
	}

	// Set Ringtone
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid item, not live, and a
		// phone for the ringtone type. Each failure shows a toast; only a full pass starts
		// SetRingtoneService with the item, the playlist folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					// Live streams have no file to set, so every sound type is refused.
					if (audioItem.type.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder goes along because item URLs may be relative to it, as in the
						// asset lookup in onPrepareDialog.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter, not as an intent extra. It
	 * must be set before startService, so the service reads this instance.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.SAVE", null, this, Radio175331_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175331_playlist.json");
		// Set before the service starts so that the save picks up the current playlist.
		Radio175331_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the controls from service broadcasts, but only while the service holds this
	 * activity's playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;

			if("com.ixlevan.makasarradios.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixlevan.makasarradios.extra.STATE");
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
				// or unknown names.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing resets the progress bar and time to zero, stops blinking and shows
					// the pause button.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true); // true = is playing
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if(progressBar != null)
							progressBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					// A pause starts the blink loop on the time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// The seek bar is looked up here if missing. A real status line is blanked,
					// but the no_track placeholder is kept.
					case Stopped:
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
					break;
				}
				// The list is redrawn after every state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position comes from the SEEK_POSITION extra in milliseconds, defaulting to 0.
				if (progressBar != null)
				{
					int msec = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					progressBar.setProgress(msec);
					setTimeText(TimeFormatter.format(msec));
				}
				else
				{
					int msec = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(msec));
				}
			}
			else if ("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. While stopped, a real status line is
				// replaced by blank text instead of the new value.
				String text = intent.getStringExtra("com.ixlevan.makasarradios.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.ixlevan.makasarradios.broadcast.ERROR".equals(action))
			{
				// Error text replaces the status line only when present.
				String message = intent.getStringExtra("com.ixlevan.makasarradios.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlevan.makasarradios.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps the playlist in, then restores the scroll.
	 * If a service is bound, it consumes any pending auto-play request with the same rule as
	 * onServiceConnected; with no service, the requests wait for the connection.
	 */
	private void refreshList()
	{
		if(listView == null)
			return;

		// The adapter is created only once and then reused across playlist changes.
		if(listView.getAdapter() == null)
		{
			listView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio175331));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		// Start the requested track, if any, unless this playlist is already playing
		if (playlist != null && audioService != null)
		{
			// An explicit track index wins over start-of-list auto-play.
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on another playlist;
				// a paused or playing run of this playlist is never restarted.
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrackAt(0);
			}
			else
			{
				// With no request pending, autoPlayOnStart is left unchanged.
				return;
			}
			// Reached after either request, so the start-of-list play happens at most once.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that position. An
	 * out-of-range position moves the cursor but plays nothing.
	 */
	private void playTrackAt(final int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		// The item is taken from the adapter, so the position must refer to the adapter's current
		// playlist.
		final AudioItem audioItem = (adapter != null)? adapter.getItem(position): null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so that updateNowPlayingUi rewrites the title with the new track's text.
				titleView = null;
				// If not yet bound, the play intent doubles as the bind intent; otherwise the UI
				// updates at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateNowPlayingUi();
			}
		}
	}

	// Brings the loaded playlist in line with the one the audio service is playing
	private void syncPlaylistWithService(Playlist loaded)
	{
		// Aligns the loaded playlist's current index and player state with the service, then hands
		// the loaded playlist to the service. If the service's playlist matches neither the
		// current playlist nor the loaded one, it returns and changes nothing.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkDefaults();
				// A matching playlist needs no index fix; only the player state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loaded))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is the one playing.
					// Otherwise the playing item is looked up in the loaded list, first as an
					// item, then by URL. Example: index 3 holding item X while Y plays means Y is
					// searched for.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
								index = loaded.indexOfUrl(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the loaded cursor untouched.
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				// Player state is copied whenever the service has a playlist, whether or not the
				// indexes matched.
				loaded.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist as well, so a loaded playlist is then
			// always handed over.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache
	 * service's path exists.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

//////////////////////////////////////////////////////////////////////////////
//
// Playlist loading
//
//////////////////////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager reads the named JSON file and may refuse a copy older than the max age; its
		// answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.LOAD", null, this, Radio175331_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175331_playlist.json");
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist, sync it with the
	 * service and refresh the list; NOT_LOADED falls back to an expand, and ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it must compare with the old list.
				// It is true when a service exists and holds either no playlist or the same one;
				// it is false without a service.
				boolean playingThis = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// The result comes through the manager's static field, the same channel that
				// savePlaylist and expandPlaylist fill.
				Playlist loaded = Radio175331_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = initialRepeatMode;
					playlist.playlistMode = playlistMode;

					// Syncing before refreshList means the list shows the service's current track.
					syncPlaylistWithService(playlist);

					refreshList();
					// A loaded playlist is saved right away; the expand path relies on
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (playingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlaylistPlaying())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingThis = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loaded = Radio175331_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = initialRepeatMode;
					playlist.playlistMode = playlistMode;

					syncPlaylistWithService(playlist);
					refreshList();
					if (playingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stopped even when no playlist came back, so the spinner cannot stay on.
				stopRefreshSpinner();
			}
			else if ("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.makasarradios.Radio175331.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ixlevan.makasarradios.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; other errors are
					// ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache state of each playlist item with the files on disk and with playback,
	 * off the main thread, and returns whether anything changed; onPostExecute then redraws the
	 * list. It reads all state through its activity field.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Radio175331 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Both the playlist and a bound cache service are needed; otherwise the scan returns
			// false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Policy flags are read once per scan.
				boolean cacheEnabled = ConnectionPolicy.isCacheEnabled();
				boolean autoDownload = ConnectionPolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, an empty item stands in as the
					// current item, so no row matches as playing.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist)? activity.audioService.getCurrentItem(): AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The cancel check sits in the loop condition, so a cancel stops the scan at
					// the next item.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean audioItemIsPlaying = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Complete entries stay cached only while caching is enabled and
								// their file still exists.
								if (cacheItem.complete)
								{
									// A complete entry is demoted when caching is off or its file
									// is missing.
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry that is not complete is promoted when its
									// file exists and caching is on; otherwise it is reset to
									// NONE. Either way the list counts as changed.
									if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued items start downloading only with auto-download on, and
								// only if downloadable and not live.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
										activity.audioCacheService.downloadFile(audioItem.url);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any item that is not the one
									// playing becomes STOPPED.
									if (!playingThisPlaylist || !audioItemIsPlaying)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing item gets STREAMING, PLAYING or PAUSED from the service,
							// even when it has no cache entry.
							if (playingThisPlaylist && audioItemIsPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file-existence checks run; playback marks are
					// left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object booleanObject)
		{
			Boolean changed = (Boolean)booleanObject;
			// Results of a cancelled task are dropped.
			if (!isCancelled())
			{
				if (changed && activity.listView != null)
				{
					RecyclerView.Adapter adapter = activity.listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

//////////////////////////////////////////////////////////////////////////////
//
// Playlist expanding
//
//////////////////////////////////////////////////////////////////////////////

	private void expandPlaylist()
	{
		// Seeds the manager with a playlist built from the same path and modes as onCreate, then
		// asks it to expand from the four resource arrays and save to the JSON file. Results
		// arrive as PLAYLIST_EXPANDED or ERROR broadcasts.
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175331_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio175331/radio_playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();

		// Set before startService so that the manager expands this instance.
		Radio175331_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175331_track_files);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175331_track_titles);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175331_track_descriptions);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175331_track_types);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175331_playlist.json");
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Deferred through progressPending if the menu is not created yet.
		startRefreshSpinner();
	}

//////////////////////////////////////////////////////////////////////////////
//
// Utilities
//
//////////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPrefs()
	{ return getSharedPreferences("com.ixlevan.makasarradios.AudioActivity", MODE_PRIVATE); }

	/**
	 * Uses the local playlist's mode first, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.playlistMode;
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void restoreListScroll()
	{
		// Uses the activity's private preferences, the same file saveListState writes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top row when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// If no row is fully visible, for example with an empty list or one row taller than
			// the screen, NO_POSITION is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Player state and current index are stored next to the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether or not audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		else
			return false;
	}

	private void startRefreshSpinner()
	{
		// Without a menu item the request is only recorded; onCreateOptionsMenu starts it later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			// Started once the menu item exists
			progressPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// The pending flag is cleared even when there is no item, so a later menu creation does
		// not start the spinner.
		progressPending = false;
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist. The progress
	 * loop is started one second out when playing, so each call may add another pending update.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null)
		{
			if (isPlaylistPlaying())
			{
				if (audioService.hasTrack())
				{
					// The title is rewritten only when titleView is null, which onStop and
					// playTrackAt arrange.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					setTimeText((position != -1)? TimeFormatter.format(position): "0:00");
					// setTimeText just ran, so timeView is looked up if the layout has it.
					if (audioService.isPlaying())
					{
						if (timeView != null)
							timeView.postDelayed(progressUpdater, 1000);
					}
				}
				else
					setTimeText("0:00");

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrent = isPlaying && isPlaylistPlaying();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(isCurrent)
				playButton.setVisibility(android.view.View.GONE);
			else
				playButton.setVisibility(android.view.View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(isCurrent)
				pauseButton.setVisibility(android.view.View.VISIBLE);
			else
				pauseButton.setVisibility(android.view.View.GONE);
		}

	}

//////////////////////////////////////////////////////////////////////////////
//
// Track info
//
//////////////////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem audioItem, final Metadata metadata)
	{
		// Cleared at once so that a cancel arriving before the post finds no task to cancel.
		infoTask = null;
		pendingItem = null;
		// Post so the dialogs are changed on the UI thread
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the "please wait" dialog before showing the result.
					removeDialog(3); // Get rid of "please wait"
					// Null or empty metadata shows the plain title and blanks the stream status
					// section.
					if (metadata == null || metadata == Metadata.empty())
					{
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						// The stream description is appended under the title after a blank line.
						if (metadata.getDescription().length() > 0)
							trackTitle = audioItem.title + newline + newline + metadata.getDescription();
						else
							trackTitle = audioItem.title;
						// A non-zero status reads as online. The lines list current and unique
						// listeners, peak, maximum and bitrate, joined by the platform line
						// separator.
						trackShoutcast = getString(metadata.status != 0? R.string.metadata_status_online:
								R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					// A new track starts at the top of its text; showingTrackInfo must be true
					// before showDialog, or onPrepareDialog leaves the view empty.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(audioItem.url);
				}
			});
		}
	}
}
