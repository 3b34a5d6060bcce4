/*
 * Shows a radio station's playlist in a list, drives a bound audio service to play, pause, stop
 * and step through its tracks, and mirrors that service's state in a small control bar. onCreate
 * either builds the playlist from resource arrays at once or asks a playlist manager service to
 * load or expand it. In the second case the manager's broadcasts install the playlist, sync it
 * with the service's copy and set up the list. onStart binds the audio service and registers local
 * receivers, which onStop unregisters; the connection callback reconciles the two playlists and
 * may auto-play one track per launch. Context menu entries set a track as ringtone, notification
 * or alarm sound after permission checks, share it, show its details in dialogs fed by background
 * tasks, or steer downloads through a cache service.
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

/**
 * Receives clicks from its own control buttons, and item taps and context-menu requests from the
 * playlist adapter. The playlist and audioService fields are read and replaced by the service
 * callbacks, the broadcast receivers, the dialogs and the background task, all through this one
 * instance.
 */
public class Radio175327 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
	/**
	 * Shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The activity's own playlist. onServiceConnected can replace it with the service's instance
	 * of the same playlist, and the manager's LOADED and EXPANDED broadcasts replace it with the
	 * manager's current playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means not looked up yet; onCreate then fills it from StationInfo, and sharing uses it for
	 * the station-name fallback text.
	 */
	int stationId = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first chance to auto-play, whether or not playback actually started.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's EXTRA_AUTO_PLAY_TRACK, or -1 when absent. It takes
	 * priority over autoPlayPending and is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Pending ringtone/notification/alarm request (codes 1, 2, 3) kept across the permission
	 * dialog, the system settings screen and their callbacks. -1 in either field means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused with new text for each message.
	 */
	private Toast toast = null;
	/**
	 * Both colors are recomputed in applyToolbarColor; highlightColor starts equal to iconColor
	 * and is then adjusted from the toolbar theme when one resolves.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
	 * set when bindService is called and stops onStart or playTrack from binding a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until the audio connection delivers it, and again after onDestroy; nearly every caller
	 * checks for null first.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set when the cache connection connects; when it is null, download and delete requests are
	 * sent as intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private CacheServiceHandle cacheHandle;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags decide which context menu entries appear and are checked again when an entry is
	 * chosen; the three sound flags start false, so those entries stay hidden unless changed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * True when the playlist comes from the manager service (load or expand) rather than being
	 * built directly in onCreate. It is saved across recreation and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog is up. OK or cancel clears it, and it is saved so the
	 * dialog can be refilled after recreation.
	 */
	private boolean showingTrackInfo;
	/**
	 * Toggled on each blink tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity, so its posts run on the activity's thread; task callbacks use it
	 * for dialog changes.
	 */
	private final Handler mainHandler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * refreshItem exists only while the menu shows the refresh action. refreshAnimating remembers
	 * an animation that was requested before that item existed.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean refreshAnimating;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Blinks the current-time text while playback is paused; pauseTimeView starts it and
	 * restoreTimeView stops it and forces the text visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is looked up lazily and dropped by nothing else, so a tick before the
			// first lookup does nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});
	/**
	 * Polls the service's position once a second to move the seek bar and time text;
	 * updateNowPlayingUi first posts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int newPos = audioService.getPosition();
					// The service reports -1 when it has no position, which shows as 0:00.
					if (newPos != -1)
					{
						seekBar.setProgress(newPos);
						setCurrentTimeText(TimeFormatter.format(newPos));
					} else
					{
						seekBar.setProgress(newPos);
						setCurrentTimeText("0:00");
					}

					// It reposts itself only while the service is playing, so pausing or stopping
					// ends the chain until updateNowPlayingUi posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else
				{
					// Without a seek bar only the time text is updated, and the repost goes
					// through the time view instead.
					int newPos = audioService.getPosition();
					if (newPos != -1)
						setCurrentTimeText(TimeFormatter.format(newPos));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Connection for the audio service; binding happens in onStart and, when needed, in playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the checks below still guard
			// audioService against null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update UI according to the current state of the audio service.
			updateNowPlayingUi();
			// If the service is paused on this same playlist, the time text starts blinking at
			// once to show it.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					pauseTimeView();
			}

			// If the service holds no playlist, it gets ours. If it holds the same playlist, we
			// adopt the service's instance so both share one current index and state. A different
			// playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(otherPlaylist))
				{
					playlist = otherPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// This will update the colors and state of the list controls
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(otherPlaylist);
				}

				// An explicit track from the launching intent takes priority over the default of
				// track 0. Both flags are cleared afterwards, so auto-play happens at most once
				// per launch. Auto-play only starts when the service is stopped, or paused on
				// another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};
	/**
	 * Connection for the cache service. On connect it selects the shared cache file and then calls
	 * mergeAndDelete with this activity's cache file name. A disconnect also drops the cache
	 * handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio175327_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Contents of the track-info dialog. onSaveInstanceState saves them so onPrepareDialog can
	 * refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, or null. A non-null value is saved and makes onCreate
	 * treat the state as restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	InfoTask infoTask;
	/*
	 * The last unusable HTML page; see differsFromLastBad().
	 */
	volatile String lastBadHtml;

	/**
	 * Ids for the managed showDialog/removeDialog calls, handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the maximum playlist age when loading.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

	public static final String FROM_NOTIFICATION = "fromNotification";

	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys in the getPrefs file, which is separate from the getPreferences file used for list
	 * state.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code used to open the system settings for the WRITE_SETTINGS permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private String getNowPlayingText(AudioItem item)
	{
		// Builds "title (album, artist, year)" with only the non-empty parts, adds the url after a
		// space when the item has one, and wraps the result in the listening_to string. Example:
		// title "Morning", no album, artist "Band", year "1999", no url gives "Morning (Band,
		// 1999)". With no title only the url is used, and a null item yields listening_to with an
		// empty string.
		String text = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;
					text += ")";
				} else
					text = title;

				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			} else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets this track as the new ringtone, notification sound, or alarm sound,
	 * asking for the WRITE_EXTERNAL_STORAGE permission first if needed.
	 */
	private void requestSetSound(int requestCode, int position)
	{
		// The request is stored first because the permission result and the rationale dialog's
		// buttons arrive later and need to know which sound and track were meant.
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;

		if (ContextCompat.checkSelfPermission(Radio175327.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio175327.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// After the rationale, OK requests the permission with the stored code; Cancel,
				// any other button or dismissing the dialog clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio175327.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio175327.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else
		{
			// Permission has already been granted
			switch (requestCode)
			{
			case 1:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The immediate path consumes the request, so the pending state is cleared.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxMillis)
	{
		// Asks the manager service to load the playlist from its JSON file, passing maxMillis as
		// the maximum age. The answer arrives in PlaylistManagerReceiver as LOADED or NOT_LOADED,
		// and NOT_LOADED leads to expandPlaylist. onCreate passes 0 when restoring dialog state
		// and one day otherwise.
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175327.PlaylistManager.action.LOAD", null, this, Radio175327_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175327_playlist.json");
		intent.putExtra(
				"com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final Metadata metadata)
	{
		// Clearing these first means onSaveInstanceState no longer records a fetch in progress.
		// The dialog swap is posted to the main handler because task callbacks call this method.
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					// A freshly fetched info view starts scrolled to the top; only restored state
					// keeps an older scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, String text)
	{
		// The activity's playlist and the service's playlist can be different objects, so both are
		// updated. The mode name is then stored so getPlaylistMode and later builds can read it
		// back.
		if (playlist != null)
			playlist.playlistMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.playlistMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// The repeat mode goes to the service through its own setter; the activity's playlist
		// field is set directly.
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
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void setTrackInfo(AudioItem item, Metadata metadata)
	{
		String shoutcast;
		// Metadata.empty() is compared by identity, so only that exact instance counts as having
		// no server data.
		if (metadata != null && metadata != Metadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// A non-empty description is appended to the title after a blank line.
			if (metadata.getDescription().length() > 0)
				trackInfoTitle = item.title + newline + newline + metadata.getDescription();
			else
				trackInfoTitle = item.title;
			// The status text has five lines: online or offline (from status != 0), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
					metadata.uniqueListeners) + newline;
			shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
			shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
			shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Counts as playing only when the service is playing our playlist. Exactly one of the play
		// and pause buttons is visible; both are looked up lazily.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if a cached copy of this file exists.
	 */
	private boolean isCachedFile(String url)
	{
		// Also false when the cache service is not bound or the url is null or empty.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	private boolean differsFromLastBad(String url)
	{
		// A null url counts as not differing, so a live item without a url skips the network fetch
		// and shows empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestWriteSettings(int requestCode, int position)
	{
		// The pending request is stored before the dialog, because the answer returns through
		// onActivityResult after the system settings screen closes.
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this app's package; the result
							// comes back with REQUEST_CODE_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.ixlevan.makasarradios"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS:
			// If the user granted write-settings access, the stored request resumes through
			// requestSetSound, which may then ask for the storage permission. Otherwise the
			// pending request is dropped.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					requestSetSound(permissionRequestCode, permissionTrackIndex);
			} else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Synchronizes the given playlist with this activity's playlist
	 * and its related audio service, then hands it to the audio service.
	 */
	private void syncPlaylist(Playlist newplaylist)
	{
		// Nothing happens until the service is connected and a playlist has been given.
		if (audioService != null && newplaylist != null)
		{
			Playlist oldplaylist = audioService.getPlaylist();
			if (oldplaylist != null)
			{
				Playlist.checkDefaults();
				// When the service's playlist already matches ours, its current index is trusted
				// as is. Otherwise syncing only goes ahead when the new list is the same playlist
				// as the service's.
				if (!oldplaylist.matches(playlist))
				{
					if (!oldplaylist.isSamePlaylist(newplaylist))
					{
						// Cannot sync playlists -- there were no matching playlists
						return;
					}
					// The service playlist's index is kept only if it points at the item actually
					// playing. Otherwise the playing item is searched in the new list, first as an
					// item and then by url. Example: the service plays "A" at index 4 and the new
					// list holds "A" at index 2, so the new current index becomes 2.
					int newindex = oldplaylist.getCurrentIndex();
					if (newindex == -1 || !AudioItem.areSame(oldplaylist.getItem(newindex), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							// Search for the same item, or an item with the same url
							newindex = newplaylist.indexOf(oldItem);
							if (newindex == -1)
								newindex = newplaylist.indexOfUrl(oldItem.url);
						} else
							newindex = -1;
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newplaylist.isValidIndex(newindex))
						newplaylist.setCurrentIndex(newindex);
				}
				// The new list carries the service's playback state, which saveListState later
				// stores by name.
				newplaylist.playerState = audioService.getPlaybackState();
			}

			// Playlist sync complete: update the audio service
			audioService.setPlaylist(newplaylist);
			audioService.playerType = 3;
		}
	}

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int newIconColor)
    {
        // -1 means the icon color is taken from the toolbar theme's text color. If the theme
        // attribute does not resolve, iconColor keeps its previous value.
        if (newIconColor == -1)
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                newIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = newIconColor;
            }
        } else
            iconColor = newIconColor;
        highlightColor = this.iconColor;
        // The highlight color is derived from the icon color through the toolbar theme. It falls
        // back to the icon color itself when no theme resolves.
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
            highlightColor = ThemeUtils.getHighlightColor(ThemeUtils.getThemedContext(this, theme), iconColor);

        // Tints the play, pause and stop images and colors the title and time text with the same
        // icon color.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;
        // Items that do not set done fall through to the base class after the switch.
        switch (item.getItemId())
        {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
        case R.id.refresh:
        {
			// Refresh saves the list position and asks the manager to rebuild the playlist from
			// resources; the refresh animation runs until the EXPANDED or ERROR broadcast.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			done = true;
            break;
        }
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				done = true;
			}
			break;
		case R.id.share:
		{
            String subtitle = "";
            // Sharing prefers what the service is playing, plus its url. Next it uses our
            // playlist's current item, and last the station name.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // The service's no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                	subtitle = getString(R.string.listening_to, title);
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl())
                {
					if (subtitle.length() > 0)
						subtitle += " ";
					subtitle += current.url;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
				subtitle = getNowPlayingText(playlist.getCurrentItem());
			}
			// This fallback is reached when neither source produced any text.
			if (subtitle.length() == 0)
				subtitle = getString(R.string.listening_to, StationInfo.getName(this, stationId));
			// Share a plain text message.
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, subtitle);
			startActivity(sendIntent);
			done = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			done = true;
			break;
		}
        if (!done)
            done = super.onOptionsItemSelected(item);
        return done;
    }

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio175327_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBinding)
		{
			// An explicit unbind does not trigger onServiceDisconnected, so both flags are reset
			// here; the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Each receiver is unregistered and nulled so onStart registers a fresh one.
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again; a null title view also lets
		// updateNowPlayingUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, the share item is forced into the toolbar with its share icon; otherwise
		// it is removed from the menu.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item exists only when the playlist can be refreshed; an animation requested
		// before the menu existed starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload rather than the platform method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The info dialog fills each section from the trackInfo fields and hides the heading, line
		// and text of any section whose text is null or empty.
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}


				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
								    {
								    	scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
					}
				} else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The progress dialog starts the fetch here, each time it is prepared, for the item
			// stored in trackInfoItem.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams ask the stream server for status metadata unless the url equals
				// lastBadHtml; in that case empty metadata is shown without a request.
				if (item.type.isLive())
				{
					if (differsFromLastBad(item.url))
					{
						trackInfoItem = item;
						MetadataLoadTask.ResolverListener callback = new MetadataLoadTask.ResolverListener()
						{
							@Override
							public void onMetadataLoaded(Metadata metadata)
							{
								showTrackInfo(item, metadata);
							}
							@Override
							public void onError(String html, int code)
							{
								// Only these two error codes record the returned page in
								// lastBadHtml.
								if (code == MetadataLoadTask.BAD_FIGURES || code == MetadataLoadTask.NOT_A_STATUS_PAGE)
									lastBadHtml = html;
							}
						};
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoTask = task;
						task.execute(item.url);
					} else
					{
						showTrackInfo(item, Metadata.empty());
					}
					// The live branch ends here; the code below handles non-live items.
					return;
				}

				trackInfoItem = item;
				InfoTask.Listener callback = new InfoTask.Listener()
				{
					@Override
					public void onInfoLoaded(Metadata metadata)
					{
						showTrackInfo(item, metadata);
					}
				};

				// Asset items are read from the app's assets, with the playlist folder as a prefix
				// when it is non-empty. Example: folder "radio" and url "a.mp3" open
				// "radio/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;

					// The file is one of our assets, so open a descriptor for it.
					try
					{
						String url = item.url;
						String asset_folder = playlist != null ? playlist.folder : null;
						if (asset_folder != null && !"".equals(asset_folder))
							url = asset_folder + "/" + url;
						AssetFileDescriptor afd = getAssets().openFd(url);
						task.execute(afd);
					} catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null)
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, Metadata.empty());
								}
							});
					}
				} else
				{
					// Any other item is fetched by its url.
					UrlInfoTask task = new UrlInfoTask(callback);
					infoTask = task;
					task.execute(item.url);
				}
			} else
			{
				// With no item to fetch, the progress dialog is removed again.
				if (mainHandler != null)
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so it can restart after recreation.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under this key so onCreateOptionsMenu can start an animation that was running
		// before recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		// Only the track index is saved; the request code is not.
		outState.putInt("PendingRequestTrack", permissionTrackIndex);
    }

    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while trackInfoItem's details are fetched.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the task, clears the pending item and removes the
							// dialog, so the next showDialog creates it afresh.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads ads into the content ad container once the base class signals the delayed load.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled so its callback does not post dialogs for a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart()
    {
    	super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. The START intent carries the
        // player-type extra, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.makasarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered with LocalBroadcastManager, so it receives only this app's
        // in-process broadcasts; the null checks keep registration to one per onStart/onStop
        // cycle.
        if (audioReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.ixlevan.makasarradios.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.ixlevan.makasarradios.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        	localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

        if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.makasarradios.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

        // Refreshes the title, time and buttons if the service is already connected.
        updateNowPlayingUi();
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed. An EXPANDED status leads to a new expand,
		// SAVED to a load with a one-day maximum age, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Radio175327_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(MILLISECS_PER_DAY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and player state are saved on each pause.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 resume the stored track's sound request when granted. The pending state
		// is cleared afterwards in every case, including codes passed to the base class.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio175327_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int newIconColor)
	{
		// -1 keeps the current background of the control bar; the icon color is applied either
		// way.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(newIconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio175327_activity_title);

        // Inflates the radio control bar into its stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

        // The control buttons report their clicks to onClick.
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

		// Assumes the layout contains the recycler; the rest of the activity reads recyclerView
		// without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationInfo.getStationId(this);

        boolean restoreState = false;

        // After recreation the dialog contents, status text, pending permission track and refresh
        // flags come back. A showing dialog or a pending fetch marks the state as restored.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoreState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			permissionTrackIndex = savedInstanceState.getInt("PendingRequestTrack", -1);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean playbackStartedFromNotification = false;
		Intent dataIntent = this.getIntent();
		if (dataIntent != null)
		{
			autoPlayTrack = dataIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			playbackStartedFromNotification = dataIntent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		// Rotation and launches from the notification do not restart playback; only a fresh launch
		// from elsewhere plays track 0 by default.
		autoPlayPending = savedInstanceState == null && !playbackStartedFromNotification;

        // If the manager is not already busy, this decides where the playlist comes from: a
        // manager load for expandable playlists, or a direct build from the resource arrays.
        if (!Radio175327_PlaylistManager.isLoadingOrExpanding(this))
        {
		    playlistExpandable = Playlist.isExpandable(this,
				    R.array.Radio175327_track_types,
				    R.array.Radio175327_track_files);
		    if (playlistExpandable)
		    {
			    needRefresh = true;

			    // Load the playlist from the asynchronous manager
			    long maxAgeInMillis = !showingTrackInfo && !restoreState ? MILLISECS_PER_DAY : 0;
			    loadPlaylist(maxAgeInMillis);
		    } else
		    {
				// Builds a playlist with the same path that expandPlaylist uses, so both produce
				// the same playlist identity.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio175327/radio_playlist_0";
				builder = builder.withResources(this,
						R.array.Radio175327_track_files,
						R.array.Radio175327_track_titles,
						R.array.Radio175327_track_descriptions,
						R.array.Radio175327_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClass = getClass().getName();
                // Immediately read the playlist items so the user can play them
                playlist = builder.build();

			    // This will set up the list and update the colors and touch handlers
			    setupList();
            }
        } else
        {
			// While the manager is busy its broadcast will deliver the playlist. A fresh instance
			// still recomputes whether the playlist is expandable, and a running expand shows the
			// refresh animation.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio175327_track_types,
						R.array.Radio175327_track_files);
			if (Radio175327_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}

    private boolean isPlayingPlaylist()
    {
        // True only when the service is connected and holds the same playlist as the activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private void savePlaylist()
	{
		// The playlist is published through setCurrentPlaylist before the SAVE action is started.
		Intent intent = new Intent("com.ixlevan.makasarradios.Radio175327.PlaylistManager.action.SAVE", null, this, Radio175327_PlaylistManager.class);
		intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175327_playlist.json");
        Radio175327_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int position)
	{
		// The current index is set before the adapter lookup. If there is no adapter or no item at
		// that position, nothing is played.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null)
		{
			// The service receives our playlist and a play action carrying the track index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
			startService(intent);
			// A null title view lets updateNowPlayingUi write the new title.
			trackTitleView = null;

			// If the audio service is not bound yet, bind to it now.
			if (!serviceBound)
			{
				// If not bound yet, it binds with the same play intent and returns;
				// onServiceConnected then updates the UI.
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	private void setupList()
	{
		// The adapter is created on first use and otherwise given the new playlist, then the saved
		// scroll position is restored.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175327));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		// Same auto-play rule as onServiceConnected. If the service is not connected yet, the
		// flags stay set for that callback to use.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending)
				return;
			else
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameList))
				{
					// By default, play track 0 when the list loads.
					playTrack(0);
				}
			}
			// Reached after either branch, so autoPlayPending is also cleared when an explicit
			// track was consumed.
			autoPlayPending = false;
		}
	}

	/**
	 * Plays the track at the given playlist position when the user taps it.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

/**
 * Restores the scroll state of the playlist.
 */
private void restoreListScroll()
{
	// Reads the position stored by saveListState in this activity's private preferences; 0 when
	// none is stored.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null)
	{
		final String KEY_LIST_INDEX = "listIndex";
		int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}
}

private void saveListState()
{
	if (layoutManager != null)
	{
		// Stores the first fully visible row, using 0 when no row is fully visible, together with
		// the player state and current track index when a playlist exists.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			String KEY_PLAYER_STATE = "playerState";
			String KEY_CURRENT_TRACK = "currentTrack";
			final String KEY_LIST_INDEX = "listIndex";
			if (editor != null)
			{
				editor.putInt(KEY_LIST_INDEX, listIndex);
				if (playlist != null)
				{
					// playerState must be non-null here, because name() is called on it.
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

	private SharedPreferences getPrefs()
	{
		// A named preferences file for the shuffle and repeat modes, separate from the
		// getPreferences file used for list state.
		return getSharedPreferences("com.ixlevan.makasarradios.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id selects the action and the item id carries the track position, which
		// onContextItemSelected decodes. Only groups 1, 2, 3, 4 and 6 are added here.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a telephony-capable device.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every entry was added with its track position as item id, so -1 is never one of ours.
		int position = item.getItemId(); // position in the list of tracks
		if (position == -1)
			return super.onContextItemSelected(item);

		int presetId = position; // our menu was constructed so itemId == index in list

		Intent intent;
		AudioItem audioItem;

		switch (item.getGroupId())
		{
		// Sound groups 1–3 check write-settings access first; requestSetSound then checks the
		// storage permission.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					requestSetSound(1, presetId);
				else
					requestWriteSettings(1, presetId);
			}
			break;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestSetSound(2, presetId);
				else
					requestWriteSettings(2, presetId);
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestSetSound(3, presetId);
				else
					requestWriteSettings(3, presetId);
			}
			break;
		case 4:
			// Shares the chosen track's text, falling back to the station name.
			if (shareAllowed)
			{
				intent = null;
				if (playlist != null)
				{
                    AudioItem current = playlist.getItem(presetId);
					if (current != null)
					{
						String subtitle = getNowPlayingText(current);
						if (subtitle.length() == 0)
							subtitle = getString(R.string.listening_to, StationInfo.getName(this, stationId));
						// Share a plain text message.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, subtitle);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6: // Get Track Info
			if (playlist != null)
			{
				// Storing the item and then showing the progress dialog starts the fetch in
				// onPrepareDialog.
				AudioItem item2 = playlist.getItem(presetId);
				if (item2 != null)
				{
					trackInfoItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Only downloadable, non-live items. Builds the play intent the cache service fires after
		// the download, with a pending load intent so the audio service can load the playlist
		// itself.
		case 11: // Download and play
			if (playlist != null)
			{
				audioItem = playlist.getItem(presetId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, so a new one
					// does not match and reuse an earlier one.
					int playRequestId = IdGenerator.nextId();

					intent = new Intent("com.ixlevan.makasarradios.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
					intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
					if (playlist != null)
						intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_ID", playlist.id);
					intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175327_PlaylistManager.getActionPrefix());
					if (audioItem.title != null && !audioItem.title.isEmpty())
						intent.putExtra("com.ixlevan.makasarradios.extra.TITLE", audioItem.title);

					// The audio service uses this to load the playlist.
					Intent loadPlaylistIntent = Radio175327_PlaylistManager.createLoadIntent(this, "Radio175327_playlist.json");
					intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestId, intent, 0);

					if (playPendingIntent != null)
					{
						// With the cache service bound the download is started directly; otherwise
						// it goes as a DOWNLOAD intent carrying the same autoplay PendingIntent.
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
						} else
						{
							Intent new_intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							new_intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
							new_intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", true);
							new_intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(new_intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12: // Download
			if (playlist != null)
			{
				audioItem = playlist.getItem(presetId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					// Plain download without autoplay, by the same direct-or-intent rule as above.
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.url);
					} else
					{
						intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel Download
			// Cancelling needs the bound cache service; otherwise nothing happens.
			if (playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem(presetId);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.url);
			}
			break;
		case 14: // Select
		case 15: // Play
			playTrack(presetId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			if (audioService != null)
			{
				boolean isCurrentTrack = false;
				// Pause, stop and reset act only when the service plays this playlist and the
				// position is the playlist's current index.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					isCurrentTrack = playlist.isCurrentIndex(presetId);
				// The service is only told to pause when the position is the current track of the
				// playlist it is playing.
				if (isCurrentTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17: // Stop
			if (audioService != null)
			{
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					isCurrentTrack = playlist.isCurrentIndex(presetId);
				if (isCurrentTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18: // Reset
			// For the current track the service's queue is cleared as well. Either way the track's
			// cached progress goes back to 0 when the cache service is bound, and the list is
			// redrawn.
			if (audioService != null && playlist != null)
			{
				boolean isCurrentTrack = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
					isCurrentTrack = playlist.isCurrentIndex(presetId);
				boolean progressReset = false;
				if (isCurrentTrack)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.clearQueue();
					if (cacheService != null)
						cacheService.setProgress(playlist.getItemUrl(presetId), 0);
					progressReset = true;
				} else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getItemUrl(presetId), 0);
					progressReset = true;
				}
				if (progressReset)
				{
					// Let the adapter refresh the highlight.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete from cache
			if (playlist != null)
			{
				audioItem = playlist.getItem(presetId);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteFromCache(audioItem.url);
					} else
					{
						intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        // Play, pause, stop, previous and next are handled here; the switch below also handles the
        // shuffle and repeat indicators.
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
		        // Play hands our playlist to the service and plays its current index, or index 0
		        // when there is no playlist.
		        audioService.setPlaylist(playlist);
		        audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    int position = 0;
			    if (playlist != null)
				    position = playlist.getCurrentIndex();
				intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
		        intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev)
        {
            // While the service plays our playlist, previous and next go to the service; otherwise
            // only the list's own selection moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
                // Go to the previous track in the playlist
                Intent audioIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            } else
			{
				if (playlist != null)
				{
					// We're not playing our playlist, so select the track in our own list.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                // Advance to the next track in the playlist
                Intent audioIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            } else
			{
				// We're not playing our playlist, so select the track in our own list.
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        switch(id)
        {
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports, and shows a toast.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist counts as
                // OFF.
                switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
                break;
        }
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void restoreTimeView()
	{
		// Stops blinking and leaves the time text visible; does nothing until the time view has
		// been looked up.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void pauseTimeView()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	private void resetSeekBar()
	{
		// Puts the seek bar and time text back to zero, looking the bar up if needed.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts about another playlist are ignored.
			String action = intent.getAction();
			// If we're not the playing playlist, then don't do anything.
            if (!isPlayingPlaylist())
                return;
			if ("com.ixlevan.makasarradios.broadcast.STATE_CHANGED".equals(action))
			{
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                String stateName = intent.getStringExtra("com.ixlevan.makasarradios.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing shows the new title and the pause button and resets time to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					restoreTimeView();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stopped resets progress and shows play. It blanks the title unless the title is
				// the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					restoreTimeView();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Playing goes through updateNowPlayingUi, which also restarts the progress
				// updater.
				case Playing:
                    updateNowPlayingUi();
					updatePlayPauseButtons(true);
					restoreTimeView();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					pauseTimeView();
					break;
				default:
					break;
				}

			    // Each state change redraws the list so row highlighting follows the service.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.notifyDataSetChanged();
			} else
			if ("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek position changes move the bar when one exists and always update the time
				// text.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else
				{
					int seekPosition = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else
			if ("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While stopped, real text is blanked unless the
				// title already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.ixlevan.makasarradios.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else
			if ("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED".equals(action))
			{

			} else
			if ("com.ixlevan.makasarradios.broadcast.ERROR".equals(action))
			{
				// Service errors replace the track title with their message.
				String errorMessage = intent.getStringExtra("com.ixlevan.makasarradios.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
			if (!"com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.ixlevan.makasarradios.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the playlist manager's results and returns after the first matching action.
			String action = intent.getAction();

			if ("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// the same one as ours.
				boolean isAudioServicePlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the new playlist inherits the previous
				// playlist's mode.
				Playlist.PlaylistMode order = getPlaylistMode();

				Playlist current_playlist = Radio175327_PlaylistManager.getCurrentPlaylist();
				if (current_playlist != null)
				{
					// The manager's playlist is adopted with repeat OFF and the previous mode. It
					// is then synced with the service, shown, saved, and handed to the service
					// when that was computed above.
					playlist = current_playlist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = order;
					syncPlaylist(playlist);
					setupList();
					savePlaylist();
					if (isAudioServicePlaylistLoaded)
					{
						// Update the copy of the playlist held by the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						pauseTimeView();
				}
				return;
			}
			if ("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}

			if ("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as LOADED, without saving here, since the expand intent asked the
				// manager to save after expanding; the refresh animation stops either way.
				boolean isAudioServicePlaylistExpanded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode order = getPlaylistMode();

				Playlist current_playlist = Radio175327_PlaylistManager.getCurrentPlaylist();
				if (current_playlist != null)
				{
					playlist = current_playlist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = order;
					syncPlaylist(playlist);
					setupList();
					if (isAudioServicePlaylistExpanded)
					{
						// Update the copy of the playlist held by the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if ("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.ixlevan.makasarradios.Radio175327.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING is acted on, by stopping the refresh animation; valueOf
				// throws on an unknown status name.
				String playlistStatusName = intent.getStringExtra("com.ixlevan.makasarradios.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Background pass that reconciles each playlist item's cache state with the files on disk and
     * with the playback state. owner must be set before execute, since every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio175327 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean anyChanges = (Boolean)result;
            // The list is redrawn only for a completed pass that changed something.
            if (!isCancelled() && anyChanges && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

		/**
		 * Synchronizes the cache states of the playlist items with the cache
		 * service and the audio service.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a playlist or a bound cache service, the result is false.
			Playlist list = owner.playlist;
			boolean changed = false;
			if (list != null && owner.cacheService != null)
			{
				boolean isCacheAllowed = ConnectionPolicy.isCacheEnabled();
				boolean isDownloadAllowed = ConnectionPolicy.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, item is AudioItem.empty(), and
					// isSamePlaylist being false keeps the current-track block below from running.
					AudioItem item = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
                    changed = false;
					// The loop checks isCancelled on each track so a cancel from onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = owner.playlist.getItem(i);
						if (track == null)
							continue;
						String url = track.url;
						boolean isSameTrack = track.isSameAs(item);
						if (owner.cacheService.containsItem(url))
						{
							CacheItem cache = owner.cacheService.getCacheItem(url);
							// A complete item is marked not downloaded when caching is disallowed
							// or its file is missing.
							if (cache.complete)
							{
								// A complete item is marked not downloaded when caching is disallowed
								// or its file is missing.
								if (!(isCacheAllowed && owner.isCachedFile(cache.filePath)))
								{
									owner.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isCacheAllowed && owner.isCachedFile(cache.filePath))
									owner.cacheService.setDownloaded(url, true);
								else
									owner.cacheService.setState(url, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cache.state;
							// With auto-download on, a queued downloadable non-live track starts
							// downloading. A PLAYING or STREAMING mark left on any track other
							// than the current one becomes STOPPED.
							if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLive())
									owner.cacheService.downloadFile(track.url);
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isSamePlaylist || !isSameTrack))
							{
								owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isSamePlaylist && isSameTrack)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
					}
				} else
				{
					// Without the audio service only the file checks run: complete items with a
					// file and caching allowed are skipped, and DOWNLOADED items are resolved as
					// above.
					int trackCount = owner.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.url;
						if (owner.cacheService.containsItem(url))
						{
							CacheItem cache = owner.cacheService.getCacheItem(url);
							if (cache.complete)
							{
								if (isCacheAllowed && owner.isCachedFile(cache.filePath))
									continue;
								owner.cacheService.setDownloaded(url, false);
							} else
							{
								if (cache.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (isCacheAllowed && owner.isCachedFile(cache.filePath))
									owner.cacheService.setDownloaded(url, true);
								else
									owner.cacheService.setState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
            }
			return changed;
		}
	}

	private static String getAnalyticsEventName()
	{
		return "radio_event";
	}

	/**
	 * Returns false if this device has no telephony (phone type NONE).
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only storage does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, remember to start once it is ready.
		if (refreshItem != null)
		{
			// Expanding the refresh action view is the animation; once applied, the deferred flag
			// is cleared.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		// Always clears the deferred flag, even if there is no menu item to collapse.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	private void updateNowPlayingUi()
    {
        // Only runs while the service plays our playlist. The title is written only if the title
        // view has not been cached yet; time and buttons are always refreshed.
        if (audioService != null && isPlayingPlaylist())
        {
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int newPos = audioService.getPosition();
				setCurrentTimeText(newPos != -1 ? TimeFormatter.format(newPos) : "0:00");
				// Starts the once-a-second progress updater when playing.
				if (audioService.isPlaying() && currentTimeView != null)
	        		currentTimeView.postDelayed(progressUpdater, 1000);
			} else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	private boolean canWriteSettings()
	{
		// Before API 23 writing settings needs no runtime grant, so it returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode result = null;
		if (result == null)
		{
			// Prefers our playlist's mode, then the service's, then SEQUENTIAL.
			if (playlist != null)
				result = playlist.playlistMode;
			else if (audioService != null)
				result = audioService.getPlaylistMode();
			else
				result = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return result;
	}

	private void setCurrentTimeText(String text)
	{
		// Finds the time view on first use and keeps it for the blinker and updater.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String status)
	{
		// statusText is recorded even when the view is missing, so it can still be saved.
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void startSetRingtone(int position, int type)
	{
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for the ringtone type. Only then does SetRingtoneService receive the item,
		// folder and type, and each failed check shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int type)
	{
		String result;
		// Only the three RingtoneManager types have names; any other type throws.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void expandPlaylist()
	{
		// Sent with the application context.
		Intent playlistIntent = new Intent("com.ixlevan.makasarradios.Radio175327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175327_PlaylistManager.class);

		// This is our unique playlist ID for the folder we're expanding.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same path as the direct build in onCreate, so the expanded playlist has the same
		// identity.
		builder.path = "Radio175327/radio_playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		// This doesn't load the playlist's contents
		Radio175327_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager receives the resource ids of the track arrays and reads them itself.
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175327_track_files);
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175327_track_titles);
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175327_track_descriptions);
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175327_track_types);
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175327_playlist.json");
		// This saves the entire playlist to that file.
		playlistIntent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		// The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

}
