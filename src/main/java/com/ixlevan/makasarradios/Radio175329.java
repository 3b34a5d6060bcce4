/*
 * Runs a radio station screen that lists a playlist of streams and tracks, binds to a playback
 * service and mirrors that service's state in a small control bar. The playlist either comes from
 * a playlist manager service, which loads or expands it in the background and reports back through
 * local broadcasts, or is built directly from resource arrays when it cannot be expanded. Playback
 * commands go to the audio service as intents, and broadcasts from that service update the title,
 * elapsed time, seek bar and play/pause buttons. Binding and all receivers are set up in onStart
 * and removed in onStop. Most UI updates first check that the service is playing this screen's
 * playlist. Context menu actions can set a track as a ringtone, notification or alarm sound
 * through a permission flow, share it, show its metadata in a dialog, or manage its cached
 * download.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio175329 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

	/**
	 * Shared by every instance of the screen; here it is only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Station whose name goes into share text. It stays -1 until onCreate resolves it from
	 * StationInfo, and a value set before onCreate is kept.
	 */
	int stationId = -1;

	/**
	 * Sound type waiting for a permission: 1 for ringtone, 2 for notification, 3 for alarm, and -1
	 * when nothing is pending. The same number is used as the runtime permission request code,
	 * which is how onRequestPermissionsResult knows which sound to set.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index of the track waiting for that permission, or -1. It is saved across
	 * recreation under PendingRequestTrack.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Playback service once the binding connects. It is null before that and after onDestroy, so
	 * nearly every method null-checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist shown in the list. It can be replaced by the service's copy when the binding
	 * connects, or by a playlist delivered from the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * Last text written to the title view. It survives recreation, and the receiver uses it to
	 * tell whether the no-track message is currently showing.
	 */
	private String statusText;
	private AudioCacheService cacheService;

	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first chance to auto-play track 0.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index taken from the AutoPlayTrack launch extra, or -1. When set it takes priority
	 * over autoPlayOnStart, and it is cleared once used.
	 */
	private int autoPlayTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound means the connection callback has fired. bindRequested means bindService was
	 * called and must be matched by unbindService in onStop. Keeping both flags prevents a second
	 * bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean cacheBound;

	/**
	 * Feature switches for the context menu and the options menu. The three sound options start
	 * disabled; sharing starts enabled.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Cache reconcile task; onStop cancels it if one is running.
	 */
	private PlaylistCacheSyncTask cacheTask;

	/**
	 * Whether the track resources need expanding through the playlist manager. This also decides
	 * whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
	 * remembers to start its spinner if the menu did not exist yet when expansion began.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * State for the track info dialog (id 2) and its progress dialog (id 3). All of it is saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Background lookup that feeds the dialog. It is cleared when the lookup finishes, fails or is
	 * cancelled.
	 */
	InfoTask trackInfoTask;
	/**
	 * Item being looked up. A non-null value at save time means a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * This is written from a MetadataLoadTask callback. volatile makes the latest value visible to
	 * every thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Root of the inflated info dialog layout. It is assigned in onCreateDialog and then filled in
	 * onPrepareDialog.
	 */
	View trackInfoView;
	int trackInfoScrollY;

	private CacheServiceHandle pendingCacheTask;

	protected android.support.v7.widget.RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * Created during construction on the UI thread, so runnables posted through it run on the main
	 * thread. Dialog work from lookup callbacks goes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation time, or -1 if no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * Single reused toast; see showToast.
	 */
	private Toast toast = null;

	/**
	 * Toolbar swatch applied as the control bar background.
	 */
	private int toolbarColor;

	/**
	 * Icon and text tint for the control bar, defaulting to white at alpha 0xDF (223 of 255).
	 * highlightColor starts with the same value and may be replaced from the toolbar theme.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;

	@SuppressWarnings("deprecation")
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
		// A swatch of -1 means none was found, so the control bar keeps its layout background. The
		// tint is refreshed in either case.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);

	}

	private void applyThemeColors(int textColor) {
		// -1 means no text color was given; onCreate passes -1. A resolved theme id of 0 means the
		// attribute is unset, and the previous tint is kept.
		if (textColor == -1) {
			// No text color given; look it up from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			// Use detected toolbar text color
			tintColor = textColor;
		}
		// highlightColor starts as the tint so it still has a value when no toolbar theme is set.
		highlightColor = tintColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			highlightColor = ThemeUtils.getHighlightColor(ThemeUtils.getThemedContext(this,
					toolbarThemeId), tintColor);
		}

		// Each control is null-checked because the control bar comes from a ViewStub and may not
		// have been inflated.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Control views cached after lookup. trackTitleView and seekBar are cleared in onStop and
	 * looked up again lazily.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Flipped on every blink tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Blinks the elapsed time while paused: each tick switches the time view between visible and
	 * invisible. stopBlinking leaves it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeVisible ?
								View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	/**
	 * Polls the service position once a second while it plays. The runnable reposts itself only
	 * when isPlaying is true, so the loop ends on its own at pause or stop; refreshPlaybackUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known. The seek bar still receives -1, but
					// the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar only the label is updated, and the next tick is posted on
					// the label view.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Connection to the playback service; binding is started in onStart and in playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/*
		* Called by Android when our activity is bound to the service.
		*/
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds the service behind serviceRef. The later steps still check
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refresh UI
			refreshPlaybackUi();

			// Restarts the blinking time when reconnecting to a paused service that is playing
			// this playlist.
			if (audioService != null && isCurrentPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Keeps one playlist shared between the screen and the service. If the service already
			// holds this playlist, its copy replaces ours, including its current index and state.
			// If the service holds none or an empty one, ours is handed over. A different
			// non-empty playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				// Get modified copy of current playlist from service, if any
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// We got a playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Current playlist has same ID as newly-loaded,
						// so update it with current playlist state
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					// Initialize service with resources playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play runs only on a connection that finds a playlist. Both auto-play flags
				// are cleared afterwards, so a later reconnect does not replay. It only starts when
				// the service is stopped, or paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		/*
		* Called by Android if the service crashed or was killed.
		*/
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/*
		* Called by Android when our activity is bound to the service.
		*/
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file, then calls mergeAndDelete with this screen's own
			// cache file name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio175329_cache.dat");
		}

		/*
		* Called by Android if the service crashed or was killed.
		*/
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Any pending cache task is dropped along with the connection.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Starts a track by index. It moves the playlist cursor, hands the playlist to the service,
	 * and sends a play intent carrying the index. The adapter must have an item at that index and
	 * the service must be bound; otherwise only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			// Initialize service with local playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again, because it only sets the title while this view is null.
			trackTitleView = null;

			// If not yet bound, the service is bound with the same play intent, and the UI refresh
			// happens in onServiceConnected instead.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * True only when the service is bound and holds a playlist with the same identity as ours.
	 * Receivers and the UI refresh use this to ignore another playlist's playback.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Lower-cases the type name and appends _event, giving radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Handles the control bar buttons and the mode indicators. Every branch returns, and play,
	 * pause and stop do nothing while the service is unbound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Initialize service with local playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Without a playlist the play request starts at index 0.
					int currentIndex = playlist != null ?
							playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			else if (id == R.id.prev) {
				// When the service is playing our playlist, prev and next go to the service.
				// Otherwise only the local cursor moves and the list is redrawn, so no audio
				// starts.
				if (isCurrentPlaylistActive()) {
					// Use prev/next functions in service
					// if our playlist is current
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					// Otherwise let playlist determine previous track
					playlist.previous();
					// Update all affected view items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					// Use prev/next functions in service
					// if our playlist is current
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					// Otherwise let playlist determine next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// Update all affected view items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and announces the new one with a toast.
				if (getPlayOrder() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
				// playlist the current mode counts as OFF, so the first tap sets ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {

					// Was repeat off then set repeat one
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					// Was repeat one then set repeat all
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					// Was repeat all then set repeat off
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				return;
			}
		}
	}

	/**
	 * Sets a track as a system sound once storage write permission is held. The request is
	 * recorded first so a later permission callback knows what to do. On the already-granted path
	 * it acts at once and clears the record. The type must be 1, 2 or 3; any other value sets
	 * nothing.
	 */
	private void setTrackAsSoundWithPermission(int type, int trackIndex) {

		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// Check storage permission; the track is copied to external
		// storage before the system can set it as a default sound
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only OK asks for the permission; Cancel or any other button
								// drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask user for permission and wait
										// for onRequestPermissionsResult()
										// callback
										ActivityCompat.requestPermissions(
												Radio175329.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Reset pending values and abort
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				// Explain why the storage permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Reset pending values and abort
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Request types 1, 2 and 3 map to ringtone, notification and alarm
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset pending values
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types from setTrackAsSoundWithPermission. A grant sets
	 * the pending track as that sound. A denial, or an empty result from a cancelled request, sets
	 * nothing. Pending values are cleared afterwards in every case, including codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
			}
			break;
		}

		// Reset pending values
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 50 is the write-settings screen opened by requestWriteSettingsForSound. On return
		// the check runs again. If writing is now allowed and a request is still pending, the
		// storage-permission step runs next.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission was granted;
				// Go back to setTrackAsSoundWithPermission()
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setTrackAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// No permission granted;
				// reset pending values and abort
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in this order: mounted external storage, a valid playlist index, a non-live item,
	 * and phone hardware for ringtones. Each failure shows a toast and stops. The work itself goes
	 * to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int type) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// Live streams can't be set as a sound
				if (audioItem.type.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone can't be set without phone hardware
				if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this,
						SetRingtoneService.class);
				intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing telephony service counts as having phone hardware; only a reported phone type of
	 * NONE returns false.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer there is
	 * always true.
	 */
	private boolean canWriteSettings() {
		// Is this device running Marshmallow or higher?
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow
			return Settings.System.canWrite(this);
		}
		else {
			// Lollipop and earlier
			return true;
		}
	}

	/**
	 * Records the request and asks the user to open the system page that lets this app modify
	 * settings. The result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsForSound(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Load the permission settings page
								intent = new Intent(android.provider.Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app directly.
								intent.setData(Uri.parse("package:"
										+ "com.ixlevan.makasarradios"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset pending values and abort
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

		// No write settings permission; show confirmation dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset pending values and abort
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant. Dismissing
	 * with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else. Callers must pass a RingtoneManager constant, not the 1 to 3 request code.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty. Otherwise the service
	 * resolves the path and the file system is checked.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the time visible, so it never stays hidden after stopping halfway
	 * through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * <p>Broadcast receiver for broadcasts from the {@link AudioCacheService}.</p>
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * <p>Broadcast receiver that handles broadcasts from the {@link AudioService}, updating
	 * the controls when it broadcasts its state, playback position, now playing text or
	 * errors.</p>
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				// Events for another playlist are ignored
				return;
			}

			// State changed
			if ("com.ixlevan.makasarradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra(
						"com.ixlevan.makasarradios.extra.STATE");
				// The STATE extra must be the exact name of a PlaybackState constant. valueOf
				// throws for any other string, and a missing extra fails as well.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// Stopped resets the position to zero and clears the title, unless the title
					// already shows the no-track message.
					case Stopped:
						// Reset progress bar and time
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole bar, which also restarts the once-a-second
					// position poll.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Preparing shows the new title straight away and zeroes the position while
					// the next track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						// Reset progress bar and time
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				// Update all affected view items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every row is redrawn after a state change so each one reflects the new playback
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Track position changed
			else if ("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from SEEK_POSITION, defaulting to 0 when the extra is absent.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			// Now playing text changed
			else if ("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.ixlevan.makasarradios.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track message. A real text that arrives
				// while the service is stopped is blanked, unless the no-track message is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED".equals(action)) {

			}

			// Error occurred
			else if ("com.ixlevan.makasarradios.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.ixlevan.makasarradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * <p>Broadcast receiver for broadcasts from the {@link SetRingtoneService}.</p>
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			// An error occurred
			else if ("com.ixlevan.makasarradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * <p>Broadcast receiver that handles broadcasts from the {@link Radio175329_PlaylistManager},
	 * which generates events when the {@link Playlist} is loaded, saved, or expanded.</p>
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is handed the playlist only when it is connected and holds either no
				// playlist or one with the same ID. This guarantees audioService is non-null in
				// the later updateService block.
				boolean updateService = true;

				// This check runs before playlist is replaced below, so it compares the service
				// against the playlist this screen showed until now.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// A loaded playlist starts with repeat off but keeps the current shuffle order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playOrder = getPlayOrder();

				// Get loaded playlist
				Playlist loadedPlaylist = Radio175329_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playOrder;

					// Carries the service's current track and player state over before the list is
					// drawn.
					syncWithService(playlist);

					refreshPlaylistView();

					// Sends the playlist back to the manager for saving under
					// Radio175329_playlist.json.
					savePlaylist();

					if (updateService) {
						// Initialize service with playlist we loaded
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refresh UI
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Generate data for new playlist if none could be loaded
				expandPlaylist();
			}
			else if ("com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service is handed the playlist by the same rule as on load: it must be connected
				// and must not hold a different playlist.
				boolean updateService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// Handled like a load, except the result is not saved here, and the refresh
				// spinner stops whether or not a playlist arrived.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playOrder = getPlayOrder();

				// Get loaded playlist
				Playlist loadedPlaylist = Radio175329_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playOrder;

					syncWithService(playlist);

					refreshPlaylistView();

					if (updateService) {
						// Initialize service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.ixlevan.makasarradios.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has
					// an effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the current track and player state over from the service's
	 * playlist to a newly loaded one, then hands it to the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a playlist is given. It returns early,
		// leaving the service untouched, when the service's playlist neither matches ours nor
		// shares the new one's identity. Otherwise the service's current track is located in the
		// new copy: first by the stored index if it still names the playing item, then by item
		// equality, then by URL. The player state is copied and the new playlist goes to the
		// service.
		if (audioService != null && newPlaylist != null) {
			Playlist prevPlaylist = audioService.getPlaylist();
			if (prevPlaylist != null) {
				Playlist.checkDefaults();
				if (!prevPlaylist.matches(playlist)) {
					if (!prevPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, the old copy's cursor is 4, but the service is playing an item
					// that sits at index 6 in the new copy. indexOf finds 6 and the new cursor
					// becomes 6. The cursor only moves when isValidIndex accepts the index found.
					int currentTrack = prevPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(
							prevPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						// Track in the player may have changed; find it
						// in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Sync the new playlist with the player
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Takes the mode from our playlist, otherwise from the service, otherwise SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlayOrder() {
		Playlist.PlaylistMode playOrder = null;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playlistMode;
			}
			else {
				if (audioService != null) {
					playOrder = audioService.getPlaylistMode();
				}
				else {
					playOrder = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playOrder;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The answer arrives at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.LOAD", null, this,
				Radio175329_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175329_playlist.json");

		// Maximum age of an in-memory playlist before it is reloaded
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. A bare playlist with
	 * this screen's path, modes and owner is registered with the manager first, then the four
	 * resource array ids travel in the intent. The manager saves after expanding and reports
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio175329_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio175329/radio_playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		Radio175329_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio175329_track_files);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio175329_track_titles);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio175329_track_descriptions);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio175329_track_types);

		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175329_playlist.json");
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The playlist is registered with the manager before the intent is started, so the save covers
	 * the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175329.PlaylistManager.action.SAVE", null, this,
				Radio175329_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175329_playlist.json");
		Radio175329_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences(MODE_PRIVATE), which reads this activity's own file with the list position
	 * and player state.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.ixlevan.makasarradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the row stored by saveListState, or to the top when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int topIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1 from the layout manager, meaning no row is fully
	 * visible, is stored as 0. When a playlist exists, its player state name and cursor are stored
	 * too. commit writes synchronously on the calling thread.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", topIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. Then it restores
	 * the scroll position and applies any pending auto-play once both the playlist and the service
	 * exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio175329));
		}
		else {
			// Resync the rows in the playlist adapter with
			// the rows in the playlist it renders
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An explicit track index takes priority over auto-start. Either one plays only when
			// the service is stopped, or paused on a different playlist, so it never interrupts
			// this playlist's playback.
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayOnStart) {
				boolean isCurrent = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			// autoPlayOnStart is cleared even when nothing played, so a later refresh does not
			// start playback.
			autoPlayOnStart = false;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Check index bounds
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone && hasPhoneHardware()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * If the menu item already exists the spinner starts now; otherwise the flag makes
	 * onCreateOptionsMenu start it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and also cancels any start that was deferred to menu creation.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio175329_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the screen in this order: inflate the control bar stub, wire the buttons, set up the
	 * list, restore saved state, read launch extras, then obtain a playlist. Theme colors are
	 * applied last so the inflated controls exist when they are tinted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio175329_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own ids, so the findViewById calls for
			// play, pause and stop can find them.
			stub.setInflatedId(android.view.View.NO_ID);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize player controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationInfo.getStationId(this);
		}

		// Set when a track info lookup was running at save time; that forces an immediate playlist
		// reload below.
		boolean prevTrackInfoVisible = false;
		// Restore track info state
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			prevTrackInfoVisible = this.trackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is written back to the title right away.
			statusText = savedInstanceState.getString("StatusText");
			pendingTrackIndex = savedInstanceState.getInt("PendingRequestTrack", -1);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack selects a track to start once both the playlist and the service are ready.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start applies only to a fresh launch that did not come from the notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is loading or expanding, nothing is loaded or rebuilt here; its broadcast
		// delivers the playlist.
		boolean managerBusy = Radio175329_PlaylistManager.isLoadingOrExpanding(this);

		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio175329_track_types,
					R.array.Radio175329_track_files);
			// Expandable playlists are loaded through the manager with a 24 hour age limit
			// (24*60*60*1000 = 86,400,000 ms). The age drops to 0 when the track info dialog was
			// open or being fetched.
			if (playlistExpandable) {
				needRefreshAction = true;
				long staleTime = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || prevTrackInfoVisible) {
					staleTime = 0;
				}
				loadPlaylist(staleTime);
			}
			else {
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio175329/radio_playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
						R.array.Radio175329_track_files,
						R.array.Radio175329_track_titles,
						R.array.Radio175329_track_descriptions,
						R.array.Radio175329_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.playlistMode = getPlayOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClass = getClass().getName();
				playlist = tracksBuilder.build();
				// Load the main list using the playlist's track items
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, only flags are set here; the receiver fills the list when
			// the broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio175329_track_types,
						R.array.Radio175329_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}
			if (Radio175329_PlaylistManager.isExpanding(this))
			{
				// A playlist expansion is in progress, so notify user
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The share action is pinned to the toolbar when showShareAction is set and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and it is stored so
	 * showRefreshAction and hideRefreshAction can expand or collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Should we have refresh icon spinning?
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			// Not needed; remove from action bar/menu
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle items, and the repeat items when there is no
	 * playlist, are also passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.PlaylistMode playOrder;
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {

			// Share text prefers the service's track: the now-playing text wrapped in
			// listening_to, followed by the item URL. Otherwise the label of the playlist's
			// current item is used. When both are empty, the station name goes into listening_to.
			case R.id.share: {
				// Share the track playing in the service, or else
				// the current track of the playlist
				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							trackInfo = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackInfo = buildTrackLabel(audioItem);
				}
				String shareText = trackInfo.length() == 0 ? getString(
						R.string.listening_to, StationInfo.getName(
								this, stationId)) : trackInfo;
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.refresh: {
				// Save the current scroll position, then expand the playlist
				saveListState();
				// The scroll position is saved first so refreshPlaylistView can return the list to
				// it after the expanded playlist is drawn.
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				playOrder = Playlist.PlaylistMode.SEQUENTIAL;

				setShuffleMode(playOrder, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				playOrder = Playlist.PlaylistMode.SHUFFLE;

				setShuffleMode(playOrder, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The group id selects the action and the item id is the row position. Groups 1 to 3 set
	 * sounds, going through the write-settings screen first when that permission is missing. Group
	 * 4 shares, 6 opens track info, 11 to 13 and 19 drive the download cache, and 14 to 18 control
	 * playback. An item id of -1 is left to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			case 1: {
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsForSound(1, itemId);
					}
				}
				break;
			}

			case 2: {
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsForSound(2, itemId);
					}
				}
				break;
			}

			case 3: {
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsForSound(3, itemId);
					}
				}
				break;
			}

			case 4: {
				if (canShare) {
					Intent intent = null;
					AudioItem audioItem;

					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackInfo = buildTrackLabel(audioItem);
							String shareText = trackInfo.length() == 0 ? getString(
									R.string.listening_to, StationInfo.getName(
											this, stationId)) : trackInfo;
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									shareText);
						}
						else {
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 6: {
				AudioItem audioItem;

				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog case 3, which starts
						// the lookup for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			}

			// Downloads the track and plays it when done. A play intent carries the index, player
			// type, playlist id and a pending load intent for the playlist, and it is wrapped in a
			// PendingIntent that the cache service sends after the download. A bound cache service
			// is called directly; otherwise a DOWNLOAD intent carries the same data. Live and
			// non-downloadable items are ignored.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type
								.isLive()) {
							// A fresh request code per download keeps each track's PendingIntent
							// separate. The system treats PendingIntents whose intents differ only
							// in extras as the same one.
							int requestId = IdGenerator.nextId();
							// Have service play track when its cached
							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent autoPlayIntent = new Intent("com.ixlevan.makasarradios.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", itemId);
							autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_MANAGER_PREFIX",
									Radio175329_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.TITLE", trackTitle);
							}

							Intent managerIntent = Radio175329_PlaylistManager
									.createLoadIntent(this, "Radio175329_playlist.json");
							autoPlayIntent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.nextId(),
											managerIntent, 0));

							PendingIntent pendingIntent =
									PendingIntent.getService(this,
											requestId,
											autoPlayIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									// Have AudioCacheService download the URL
									// and send the pending intent when done
									cacheService.startDownload(
											audioItem.url, false, true, pendingIntent);
								}
								else {
									// Have AudioCacheService download the URL
									// and send the pending intent when done
									Intent downloadIntent = new Intent(
											"com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									// Store URL to be downloaded in extras
									downloadIntent.putExtra(
											"com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra(
											"com.ixlevan.makasarradios.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.ixlevan.makasarradios.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);

								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string
												.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			// Queues a download without auto-play; live and non-downloadable items are skipped.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type
								.isLive()) {
							if (cacheService != null) {
								// Have AudioCacheService queue the URL
								cacheService.downloadFile(audioItem.url);
							}
							else {
								// Have AudioCacheService queue the URL
								Intent downloadIntent = new Intent(
										"com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								// Store URL to be downloaded in extras
								downloadIntent.putExtra(
										"com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra(
										"com.ixlevan.makasarradios.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}

			// Cancel only works through the bound cache service; without a binding nothing
			// happens.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}


			// Resets the track's saved progress to 0 in the cache. For the current track of the
			// active playlist, the service queue is cleared as well. The list is redrawn only if
			// something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					boolean isCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.clearQueue();
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getItemUrl(itemId), 0);
						}
						needUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getItemUrl(itemId), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy, directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.url);
						}
						else {
							// Have AudioCacheService delete the cached URL
							Intent deleteIntent = new Intent(
									"com.ixlevan.makasarradios.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);

						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Applies the order to both our playlist and the service's copy, since they may be different
	 * objects, then stores its name under PLAYLIST_MODE. A null or empty toast text keeps it
	 * silent; the menu callers pass null.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playOrder,
	                            String toastText) {
		if (playlist != null) {
			playlist.playlistMode = playOrder;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = playOrder;
		}

		// Store the mode in case we need to refer to it later
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through setRepeatMode, while our playlist's field is set directly. The
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Store the mode in case we need to refer
		// to it later
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast, so rapid taps replace its text instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * List position and player state are stored on every pause, so they are in place before the
	 * screen may be destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Store the list position and playlist state
		saveListState();

		configRetained = false;
	}

	/**
	 * Called when a previously created dialog is about to be shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown. Id 2 copies the trackInfo fields into the info layout.
		// Id 3 starts the background lookup whose result later opens id 2.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Also returns when the layout has not been inflated yet.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					textView.setText(titleText);
				}

				// Artist info
				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when the value is
				// non-empty, and hides all three otherwise, so empty fields leave no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album info
				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year info
				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the text is laid out, so the saved scroll offset
							// can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3: {

				if (trackInfoItem != null) {
					final AudioItem audioItem = trackInfoItem;
					// Live streams fetch stream metadata, unless this URL is the last one that
					// returned bad data; in that case only the item's own fields are shown.
					if (audioItem.type.isLive()) {
						// Streaming audio
						if (isNewBadHtml(audioItem.url)) {
							trackInfoItem = audioItem;
							MetadataLoadTask.ResolverListener listener;
							listener = new Radio175329MetadataListener(this, audioItem);
							MetadataLoadTask streamCheckTask =
									new MetadataLoadTask(listener);
							trackInfoTask = streamCheckTask;
							// The listener gets this activity and the item, and reports the result
							// back here.
							streamCheckTask.execute(audioItem.url);
						}
						else {
							// This stream already returned bad data, so
							// show the track's own info only
							showTrackInfo(audioItem, Metadata.empty());
						}
					}
					else {
						// Local audio
						trackInfoItem = audioItem;
						InfoTask.Listener listener = new InfoTask.Listener() {
							@Override
							public void onInfoLoaded(Metadata foundInfo) {
								// Display the info we obtained (if any)
								showTrackInfo(audioItem, foundInfo);
							}
						};

						// Asset tracks are opened inside the playlist folder: folder music and url
						// a.mp3 open music/a.mp3. A null or empty folder uses the url alone.
						if (audioItem.isAsset()) {
							AssetInfoTask assetCheckTask =
									new AssetInfoTask(listener);
							trackInfoTask = assetCheckTask;

							try {
								String from_url = audioItem.url;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									from_url = audioFolder + "/" + from_url;
								}
								AssetFileDescriptor fileDescriptor =
										getAssets().openFd(from_url);
								assetCheckTask.execute(fileDescriptor);
							} catch (IOException e) {
								// A missing asset still ends in the info dialog with empty
								// metadata, posted to the handler like a normal result.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								// Show the track's own info only
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, Metadata.empty());
										}
									});
								}
							}
						}
						else {
							UrlInfoTask urlCheckTask =
									new UrlInfoTask(listener);
							trackInfoTask = urlCheckTask;
							urlCheckTask.execute(audioItem.url);
						}
					}
				}
				else {
					// Nothing to look up; remove the progress dialog
					if (handler != null) {
						handler.post(new Radio175329TrackInfoErrorRunnable(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * True for any non-null URL other than the last stream that returned bad data.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Receives the lookup result, possibly from a task callback, and posts the dialog swap to the
	 * main thread. The order matters: the progress dialog is removed, the fields are set, and then
	 * dialog 2 is shown, so onPrepareDialog reads the new values.
	 */
	void showTrackInfo(final AudioItem audioItem,
	                           final Metadata trackMetadata) {

		// Clear the track info task
		trackInfoTask = null;
		trackInfoItem = null;
		// Display the info we obtained (if any)
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Metadata.empty() is compared by reference, so only that shared instance counts as no
	 * metadata. With metadata, a non-empty description follows the title after a blank line: title
	 * Jazz with description Live gives Jazz, a blank line, then Live. The status text lists online
	 * or offline (status 0 means offline), listener counts and bitrate. Artist, album and year are
	 * cleared, so their dialog sections stay hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, Metadata trackMetadata) {
		String shoutcastText;
		if (trackMetadata != null && trackMetadata != Metadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = trackMetadata.getDescription().length() > 0 ?
					(audioItem.title + newLine + newLine + trackMetadata.getDescription()) :
					audioItem.title;
			shoutcastText = getString(trackMetadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners,
							trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners,
							trackMetadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners,
							trackMetadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate,
							trackMetadata.bitrate);
		}
		else {
			// No stream metadata; show the track's own info
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog. Closing
	 * it with OK or cancel clears showingTrackInfo so it is not restored. Dialog 3 is an
	 * indeterminate progress dialog, and cancelling it stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {

				// Show the track info
				dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView = LayoutInflater.from(this).inflate(
										R.layout.audio_track_info, null))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			}
			case 3: {
				// Modal dialog
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop the track info retrieval task if the
						// user cancels the progress dialog
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog drops the cached instance, so the next lookup gets a
							// fresh dialog.
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}


	/**
	 * Cancels a running lookup so it does not open a dialog on a destroyed activity. audioService
	 * is dropped here; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * When a stopped screen comes back, an expandable playlist is refreshed: EXPANDED expands
	 * again, SAVED reloads with the 24 hour limit, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus loadStatus =
					Radio175329_PlaylistManager.getStatus(this);
			switch (loadStatus) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					long maxAgeMillis = 24 * 60 * 60 * 1000;
					loadPlaylist(maxAgeMillis);
					break;
			}
		}
	}

	/**
	 * Binds at most once per start; bindRequested stops a second bind from here or from playTrack
	 * before the connection callback arrives. The three local receivers are created and registered
	 * only if not already present, and onStop removes them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.ixlevan.makasarradios.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			// Initialize broadcast receiver that listens for state
			// changes while media is playing
			IntentFilter stateFilter = new IntentFilter(
					"com.ixlevan.makasarradios.broadcast.STATE_CHANGED");
			stateFilter.addAction(
					"com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction(
					"com.ixlevan.makasarradios.broadcast.POSITION_CHANGED");
			stateFilter.addAction(
					"com.ixlevan.makasarradios.broadcast.TRACK_CHANGED");
			stateFilter.addAction(
					"com.ixlevan.makasarradios.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Initialize broadcast receiver for ringtone events
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.ixlevan.makasarradios.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Initialize broadcast receiver for playlist events
			IntentFilter playlistFilter = new IntentFilter(
					"com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.ixlevan.makasarradios.Radio175329.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
	 * views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save the playlist unless the playlist manager is still busy with it
			if (!Radio175329_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// serviceBound is cleared here because onServiceDisconnected is not called for a normal
		// unbind.
		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again when the activity is restarted
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Only acts while the service is playing our playlist. With a track, the title is set only if
	 * the title view is not yet cached, and the position poll starts if the service is playing.
	 * Without a track the time reads 0:00. The buttons always follow isPlaying.
	 */
	@SuppressWarnings("deprecation")
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				// Update track title
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update track position
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(
						currentPosition != -1 ?
								TimeFormatter.format(currentPosition) : "0:00");

				// If service is already playing music, keep the
				// position updated
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText is updated even when no title view exists, so it can still be saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Play and pause swap visibility; pause shows only while the service is playing this screen's
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds share text for one item and always wraps it in the listening_to string. For example,
	 * title Song, artist A, album B and url u give Song (A, B) u. With no title the url alone is
	 * used, and with neither the wrapped text is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					title += title.length() > 0 ? " " : "";
					title += item.url;
				}
				trackInfo = title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackInfo = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Saves the track info and pending request state that onCreate reads back. The scroll offset
	 * is taken from the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (this.trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && this.trackInfoView != null) {
			final View innerView = this.trackInfoView.findViewById(
					R.id.scrollview);
			if (innerView != null) {
				this.trackInfoScrollY = innerView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
		state.putInt("PendingRequestTrack", this.pendingTrackIndex);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the player's state; returns whether anything changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Walks every track and corrects its cache state. It stops early when cancelled and
		 * returns true if any state was written.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean cacheUsable = ConnectionPolicy.isCacheEnabled();
				boolean autoDownload = ConnectionPolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist active, currentItem is AudioItem.empty(), and the
					// false active flag keeps the current-track branches below from running.
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String url = track.url;
						boolean isCurrent = track.isSameAs(currentItem);
						if (cacheService.containsItem(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							// A complete entry whose file is gone, or whose cache is disabled, is
							// marked not downloaded. An incomplete entry marked DOWNLOADED is
							// promoted when its file exists and reset to NONE otherwise.
							if (cacheItem.complete) {
								if (!(cacheUsable && cacheFileExists(cacheItem.filePath))) {
									cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheUsable && cacheFileExists(cacheItem.filePath)) {
									cacheService.setDownloaded(url, true);
								}
								else {
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are queued again only while auto-download is enabled.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLive()) {
									cacheService.downloadFile(track.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!active || !isCurrent)) {
								// A row left PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								cacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track of the active playlist takes the live state: STREAMING
						// or PLAYING while playing, PAUSED when paused.
						if (active && isCurrent) {
							if (audioService.isPlaying()) {
								cacheService.setState(url, audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (audioService.isPaused()) {
								cacheService.setState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run, and play states are left as they
					// are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String url = track.url;
						if (cacheService.containsItem(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.complete) {
								if (cacheUsable && cacheFileExists(cacheItem.filePath)) {
									continue;
								}
								cacheService.setDownloaded(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheUsable && cacheFileExists(cacheItem.filePath)) {
									cacheService.setDownloaded(url, true);
								}
								else {
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when the task finished without being cancelled and changed
		 * something.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
