/*
 * Runs a radio playlist screen that drives a separately running audio service. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * it; the manager answers by local broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop unbinds and unregisters them, so playback
 * state only reaches the screen while it is started. Playback commands go to the service as
 * start-service intents, and the service's state broadcasts update the title, time text,
 * play/pause buttons and blinking. The playlist field is shared by the activity, the list adapter
 * and the service, so most paths first check that the service holds this same playlist.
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

public class Radio175328 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Shared by every instance; used only by isParentReachable, which passes the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once, and is cleared after the first chance whether or not playback started.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Keeps the refresh item in the options menu; saved and restored so a recreated screen shows
     * the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can expand it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist the manager expands; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast is reused so that a new message replaces the shown text instead of queuing behind
     * earlier toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved
     * across restarts and compared against the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * -1 until onCreate asks StationInfo for an id; the id is used only to name the station when
     * share text would otherwise be empty.
     */
    int stationId = -1;
    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Track whose info was requested from the context menu. It must be set before showDialog(3),
     * because onPrepareDialog reads it to start the fetch; it is saved as a parcelable so a
     * recreated screen restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info or metadata task; the progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    InfoTask currentTask;
    /**
     * Last value recorded as unparseable by the metadata loader; isNewHtml compares a live item's
     * address against it so that value is not fetched again. Declared volatile because it is
     * written from loader callbacks.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo strings are the text of dialog 2. showTrackInfo fills them, onPrepareDialog
     * copies them into the view, and onSaveInstanceState stores them so a recreated screen can
     * fill the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; captured from the live view on save and reapplied with a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's child views.
     */
    private View trackInfoView;
    /**
     * Set when the audio connection succeeds and cleared in onDestroy; every use checks for null
     * first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind twice; onStop unbinds only when it
     * is set, then clears both flags.
     */
    private boolean bindRequested = false;
    /**
     * True if the user may set the selected track as the ringtone.
     */
    private boolean ringtoneEnabled = false;
    /**
     * True if the user may set the selected track as the notification sound.
     */
    private boolean notificationEnabled = false;
    /**
     * True if the user may set the selected track as the alarm sound.
     */
    private boolean alarmEnabled = false;
    /**
     * True if the user may share the selected track.
     */
    private boolean shareEnabled = true;
    /**
     * True if a share action is displayed on the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache scan outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled on every blink tick; the next tick shows the time view when it is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; task callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The pending permission request and the track it applies to.
     */
    private int pendingRequestType = -1;
    /**
     * Track position paired with pendingRequestType. The type (1 ringtone, 2 notification, 3
     * alarm) also serves as the permission request code, so onRequestPermissionsResult can tell
     * which kind was asked for. Both are -1 when nothing is pending; only the track survives a
     * restart.
     */
    private int pendingRequestTrack = -1;
    /**
     * Default tint until applyToolbarTheme replaces it from the toolbar theme or the colour
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Display rotation read once in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The connection to the AudioCacheService.
     */
    private boolean cacheBound;
    /**
     * Every download and delete path checks it and falls back to a start-service intent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheServiceHandle cacheServiceHandle;
    /**
     * On connect it points the cache service at "audio_cache.dat" and then calls mergeAndDelete
     * with this screen's own cache file name; the order keeps the merge target set before the
     * merge runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio175328_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and the handle are cleared; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Create and return the text that describes the given track:
     * title (artist, album, year), followed by the stream address where applicable.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item, so the result is the listening_to format with an empty
        // argument.
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // A null or zero-length field counts as absent, so the parentheses only appear
                // when at least one field has text.
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;
                if (hasArtist || hasAlbum || hasYear) {
                    // Fields are joined by ", " in the fixed order artist, album, year. Example:
                    // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                    nowPlayingText = audioItem.title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = audioItem.title;
                }

                // A stream address is appended after a space, so the example with address u
                // becomes "Song (A, 1999) u".
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                // Without a title only the address is used; with neither, the text stays empty.
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        // The built text is the format argument of listening_to, so callers always receive the
        // localized wrapper around it.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Check for the storage write permission. If permission has been granted, then
     * continue. If not, then request that it be granted.
     */
    private void saveWithPermission(int ringtoneType, int position) {
        // Stored before any asynchronous step, because the rationale dialog listener and
        // onRequestPermissionsResult read these fields later instead of the arguments.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = position;
        // Only a missing storage permission takes the request path; a granted one goes straight to
        // setting the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first and the
            // request is only made on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is the request code, so the code 1, 2 or 3
                                // reaches onRequestPermissionsResult and selects the ringtone type
                                // there.
                                ActivityCompat.requestPermissions(
                                        Radio175328.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request so a later
                                // result cannot act on a stale track.
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                String description = getString(R.string.file_save_permission_request);
                showConfirmDialog(description, clickListener, cancelListener);
            } else {
                // No explanation needed: request at once, again using the ringtone type as the
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted

            switch (ringtoneType) {
                // Maps the context menu group id to the RingtoneManager type; other values fall
                // through and only the pending fields are cleared.
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use so onActivityResult cannot replay this request.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio175328_playlist.json", passing the maximum
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.makasarradios.Radio175328.PlaylistManager.action.LOAD", null,
                this, Radio175328_PlaylistManager.class);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175328_playlist.json");
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void showTrackInfo(AudioItem audioItem, final Metadata metadata) {
        // The fetch is finished, so the task and pending item are cleared at once; the cancel
        // listener and onSaveInstanceState then no longer see them.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            // All dialog work is posted to the handler so it runs on its looper, whichever thread
            // the loader callback ran on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so it is rebuilt fresh on the next request.
                    removeDialog(3);

                    String shoutcast = "";
                    // Metadata.empty() is compared by reference, so only that exact object is
                    // treated as having no server data.
                    if (metadata != null && metadata != Metadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a non-empty description the title becomes the item title, a blank
                        // line, then the description, using the system line separator.
                        trackInfoTitle = metadata.getDescription().length() > 0 ?
                                item.title + nl + nl + metadata.getDescription() : item.title;
                        // A non-zero status selects the online string; each line after it formats
                        // one listener count or the bitrate, with no separator after the last.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(
                                metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(
                                metadata.peakListeners)) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(
                                metadata.maxListeners)) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(
                                metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2's text is filled by onPrepareDialog from the fields set just above,
                    // so they must be assigned first.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects, then stores the mode name under "PLAYLIST_MODE" and shows the message
     * when one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so reading it back needs valueOf with the same name;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service receives it through setRepeatMode,
     * the activity playlist directly, and "REPEAT_MODE" in preferences gets the name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and touches outside the dialog, where no button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Play and pause occupy the same place: exactly one is visible, and the other is set to GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            // Pause is shown only when playing is true and the service holds this
            // activity's playlist; in every other case play is shown.
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }
        // Buttons are looked up lazily, since the controls come from a stub inflated in onCreate
        // and onStop may clear cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null address, so a null is never fetched, and false for the value last
     * recorded as unparseable.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second gate for setting sounds: the system write-settings permission, which is granted on a
     * settings screen rather than by a runtime request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Ask the user whether to open the system settings that allow this app to write settings.
        pendingRequestType = ringtoneType;
        // Kept so onActivityResult can resume with the same type and track after the settings
        // screen returns.
        pendingRequestTrack = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this package; the outcome comes back to
                        // onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.makasarradios"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any other answer forgets the pending request.
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        String description = getString(R.string.write_settings_permission_request);
        showConfirmDialog(description, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Chain example: alarm on track 4 without write permission calls
        // requestWriteSettingsPermission(3, 4), the settings screen returns code 50,
        // canWriteSettings is now true, saveWithPermission(3, 4) checks storage, and
        // setRingtoneFromTrack(4, TYPE_ALARM) runs.
        switch (requestCode) {
            case 50:
                // Permission is checked again instead of trusting resultCode, because the settings
                // screen reports no grant result.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        saveWithPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    // Still not allowed, so the pending request is dropped.
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, result);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and updated afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(final int accentColor) {
        // -1 means no swatch colour: the text colour is taken from the toolbar theme when that
        // attribute resolves, otherwise the previous textColor stays.
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = accentColor;
        }
        // Highlight starts as the text colour and is only derived from the theme when the toolbar
        // theme resolves; only textColor is applied to views below.
        highlightColor = textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            highlightColor = ThemeUtils.getHighlightColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Icons are tinted with SRC_IN, which replaces their colour while keeping their shape.
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // Stop button
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, track not live, and
        // telephony present for the ringtone type. Each failure shows a long toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields null here instead of an exception from getItem.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no fixed file to save, so they are refused with the type
                    // named in the message.
                    if (!item.type.isLive()) {
                        // Devices without a phone radio may still set notification and alarm
                        // sounds; only the ringtone type needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // SetRingtoneService receives the item, its playlist folder and the
                            // type; its results arrive as broadcasts for SetRingtoneReceiver.
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // ringtoneTypeName throws on any other type, but only the three
                        // RingtoneManager types reach this call.
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and ignores the text when the layout has no such view.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The list's current index moves even when no service is bound, so the list can show
            // the selection.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, not the playlist; recyclerView must already be set,
        // which onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every command from this screen tags the service with player type 3 and disables
                // auto start before sending the intent.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // Uses the service's own action and class, so the intent goes to the bound service
                // implementation.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi set the title again, since
                // it only does so when the view is null.
                titleView = null;
                // Binds again when the connection has dropped; otherwise the UI is refreshed from
                // the service right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTitleText(String titleText) {
        // Recorded even when the view is missing, so the text can be saved and shown later.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Connection to the audio service: on connect it refreshes the UI, reconciles playlists and
     * performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service instance is unwrapped from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Show current state
            updatePlaybackUi();
            // A service paused on this playlist shows a blinking time display.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Reconciles playlists: an empty service list receives this one; an equal list
            // replaces the activity's copy, so both share current index and state; a different
            // non-empty list is left playing.
            if (playlist != null && audioService != null) {
                // Get the state of the current playlist and its track
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Load our playlist into the service
                    audioService.setPlaylist(playlist);
                    // The service gets this screen's player type and no auto start, as in
                    // playTrack.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // From here on the activity and adapter use the service's instance, so index
                    // changes made by the service appear in the list.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the launching intent wins over auto-play of the first
                // track; both are cleared once used. Auto-play only starts when the service is
                // stopped, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // playlist; mayAutoPlay is true and track 2 plays. Paused on this same playlist,
                // nothing plays, yet the request is still used up.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared so refreshList cannot start a second auto-play
                    // later.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        // Auto-play the first track in the playlist
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Converts a RingtoneManager type into its localized name for messages.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls keep their layout colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        // A text colour of -1 makes applyToolbarTheme read the colour from the toolbar theme
        // instead.
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base activity is told not to apply a custom window colour for this screen.
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a recycled row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the track position and its group id is the action;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays true for every group handled here, including share failures that only show a
        // toast.
        boolean handled = true;
        int position;
        Intent intent;
        int group;
        // The item id carries the track position; -1 means the item did not come from the track
        // menu and goes to the base class.
        int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            position = selectedItem;
        } else {
            return super.onContextItemSelected(item);
        }

        group = item.getGroupId();
        // Group ids pick the action: 12 download, 13 cancel download, 11 download then play, 19
        // delete cached file, 16 pause, 17 stop, 18 reset progress, 14 and 15 play, 6 info, 1 to 3
        // set a sound, 4 share.
        switch (group) {
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // When the cache service is not bound, the request goes through a
                        // start-service intent with AUTOPLAY false; otherwise straight to the
                        // service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancel needs the bound cache service; without it nothing happens.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 11:
                // Download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // A fresh id per request keeps PendingIntent.getService from handing back
                        // an earlier pending intent that had the same request code and an equal
                        // intent.
                        int pendingIntentID = IdGenerator.nextId();

                        String trackTitle = audioItem.title;

                        // The play intent carries track index, player type, playlist id, manager
                        // action prefix and, when present, the title, so it can be run later
                        // without this activity.
                        intent = new Intent("com.ixlevan.makasarradios.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and the load pending intent below give the intent's
                        // receiver what it needs to reload this playlist file.
                        intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175328_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.ixlevan.makasarradios.extra.TITLE", trackTitle);
                        }
                        // A load intent for the same playlist file, wrapped in its own pending
                        // intent under another new id.
                        Intent loadPlaylistIntent = Radio175328_PlaylistManager.createLoadIntent(this, "Radio175328_playlist.json");
                        intent.putExtra("com.ixlevan.makasarradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        loadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this, pendingIntentID, intent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service queues the download and receives the pending
                            // intent to start playback; otherwise the same request travels as
                            // DOWNLOAD extras with AUTOPLAY true.
                            if (audioCacheService != null) {
                                // Queue the track; the cache service starts playback through autoPlayPendingIntent.
                                audioCacheService.startDownload(audioItem.url, false, true, autoPlayPendingIntent);
                            } else {
                                // Ask the cache service to queue the track and start playback when it is ready.
                                intent = new Intent(
                                        "com.ixlevan.makasarradios.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.makasarradios.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }

                            // The analytics helpers are called here as after other play actions.
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same bound or intent fallback as downloading, using the DELETE action.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.makasarradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.makasarradios.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.url);
                        }
                    }
                }
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // position is its current track.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop uses the same checks and settings as pause, sending the service's stop
                    // action.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets a track's saved progress to 0; for the current track of the playing list
                // the service queue is cleared too.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The cache progress reset also needs the cache service; without it the
                    // current-track branch only clears the queue.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Stop the track before resetting it
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.clearQueue();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    // The list redraws only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // 14 has no body and runs the play code of 15.
            case 14:

                // Fall through
            case 15:
                // Plays through the same path as a tap on a row.
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 6:
                // The item must be recorded before showDialog(3), because onPrepareDialog starts
                // the fetch from pendingTrackItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings gate comes first; saveWithPermission then checks storage,
                    // so both permissions are required.
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share text comes from buildNowPlayingText; a missing playlist or item ends
                    // with a toast and no share intent.
                    String currentTrack = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            currentTrack = buildNowPlayingText(audioItem);
                        } else {
                            // Nothing valid happened by this selection
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return handled;
                        }
                    } else {
                        // Nothing valid happened by this selection
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return handled;
                    }

                    // Make sure we have something valid
                    if (currentTrack.length() == 0) {
                        // Fallback when the text is empty: the station name for stationId goes
                        // into the same listening_to format.
                        String defaultStation = StationInfo.getName(this, stationId);
                        currentTrack = getString(R.string.listening_to, defaultStation);
                    }

                    // ACTION_SEND with text/plain lets the system choose the target app.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                    startActivity(sendIntent);
                }
                break;
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first, since it sets the layout through setContentView and
        // the views are looked up below.
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo = false;
        // The toolbar title is set from a string resource.
        setToolbarTitle(R.string.Radio175328_activity_title);

        // The controls layout is put into the stub when the layout has one; keeping the stub makes
        // the bar optional.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View linearLayout = musicControls.inflate();
            if (linearLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Control buttons
        if (playButton == null) {
            // The three control buttons share this activity as click listener; onClick tells them
            // apart by view id.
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

        // The layout must provide the recycler; these calls run without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station id yet; StationInfo supplies the default.
        if (stationId == -1) {
            // -1 means no station id yet, so StationInfo supplies it.
            stationId = StationInfo.getStationId(this);
        }

        // Restores dialog state, status text, menu state and the pending sound request track after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key name must stay equal to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was under way, so gettingTrackInfo later
            // selects a load with maximum age 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only the track is restored; pendingRequestType starts again at -1.
            pendingRequestTrack = savedInstanceState.getInt("PendingRequestTrack", -1);
            if (statusText != null) {
                // Shows the saved status text at once, before the service connects.
                setTitleText(statusText);
            }
            // Restores the menu flags so the refresh item and its progress look as before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a new launch from the launcher gives true; the same launch with
        // fromNotification, or any recreation, gives false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // Get the playlist
        if (!Radio175328_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded or expanded by the manager service; otherwise it is
            // built right here from the resource arrays.
            boolean playlistExists = Playlist.isExpandable(this, R.array.Radio175328_track_types, R.array.Radio175328_track_files);
            playlistExpandable = playlistExists;
            if (playlistExists) {
                // Expandable playlists get a refresh action.
                needRefreshAction = true;
                // Try to load a playlist.  If it is too old reload it.
                long maxStaleness = 24 * 60 * 60 * 1000;
                // maxStaleness is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an
                // int. With the info dialog shown or pending, 0 is passed instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist(maxStaleness);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays under the "Radio175328/radio_playlist_1" path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio175328/radio_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Radio175328_track_files,
                        R.array.Radio175328_track_titles,
                        R.array.Radio175328_track_descriptions,
                        R.array.Radio175328_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // At this point both playlist and audioService are still null in a new instance,
                // so getPlaybackMode yields SEQUENTIAL.
                resourceBuilder.playlistMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = getClass().getName();
                // The owner class name is recorded on the playlist.
                playlist = resourceBuilder.build();

                // Creates the adapter; with no service yet, auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // The manager is already busy; expandability is worked out again only on a fresh
            // start, since restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175328_track_types, R.array.Radio175328_track_files);
                // If we know that we are loading or expanding, display the refresh progress bar
                needRefreshAction = playlistExpandable;
            }
            // During expansion the refresh progress shows until PLAYLIST_EXPANDED or an expand
            // error arrives.
            if (Radio175328_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls should affect media, not ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads ads into the content ad layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation of the default display in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme's text colour until the toolbar swatch reports a colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(Radio175328.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play needs a bound service; it hands over this playlist and starts at the
                // current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The player type goes both on the service field and in the intent extra.
                    intent.putExtra("com.ixlevan.makasarradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service only when it holds this playlist; otherwise
                // only the list's own index moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If there is something to play, change the playlist even if we are not playing it
                    if (playlist != null) {
                        // The list moves back without starting any playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Nothing valid happened by this selection
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If there is something to play, change the playlist even if we are not playing it
                    if (playlist != null) {
                        // MANUAL is passed as the advance reason.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Nothing valid happened by this selection
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and reports the new mode in a toast.
                Playlist.PlaylistMode mode = getPlaybackMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
    protected Dialog onCreateDialog(int id) {
        // Dialogs 2 and 3 are managed: created once here and reused until removeDialog, while
        // onPrepareDialog runs before each showing.
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info in an inflated view kept in trackInfoView.
            case 2: {
                // Inflate the track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // OK or cancel clears showingTrackInfo so onSaveInstanceState
                                // stops recording the dialog and a recreated screen does not
                                // reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog so the next request
                        // builds a new one; with no task, nothing else happens.
                        if (currentTask != null) {
                            // Stop the running task
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog before this screen fills it.
        super.onPrepareDialog(id, dialog);

        // Populate track info if showing
        if (id == 2) {
            // Only fills the view while showingTrackInfo is set; each section is shown with its
            // text or hidden with its heading and line when the text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title is replaced by track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year follow the same show or hide rule; showTrackInfo blanks
                // all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after layout; before layout the text has
                        // no height to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the info for the pending track
            if (pendingTrackItem != null) {
                // Preparing dialog 3 starts the fetch, so showing it again after recreation
                // restarts the fetch for the saved item.
                final AudioItem item = pendingTrackItem;
                // Live streams ask the stream's server for metadata; other items read tag info
                // from an asset or a URL.
                if (item.type.isLive()) {
                    // A live address equal to the last unparseable value skips the request and
                    // shows the basic info right away.
                    if (isNewHtml(item.url)) {
                        MetadataLoadTask.ResolverListener listener = new MetadataLoadTask.ResolverListener() {
                            @Override
                            public void onError(String html, int responseCode) {
                                // Only these two response codes record the returned page as
                                // unparseable; other errors are not recorded.
                                if ((responseCode == MetadataLoadTask.BAD_FIGURES) || (responseCode == MetadataLoadTask.NOT_A_STATUS_PAGE))
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(Metadata metadata) {
                                // Null metadata records the item's address as unparseable and
                                // shows the dialog without server data.
                                if (metadata == null) {
                                    // Remember the address that could not be parsed
                                    lastBadHtml = item.url;
                                    // Metadata.empty() is passed so showTrackInfo's reference
                                    // comparison hides the status section.
                                    showTrackInfo(item, Metadata.empty());
                                } else {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        // The task is stored before execute so a cancel from the progress dialog
                        // can reach it.
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        // The task is executed with the item's address as its only argument.
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        // This address could not be parsed before
                        showTrackInfo(item, Metadata.empty());
                    }
                } else {
                    // The listener receives the loaded Metadata or null.
                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(Metadata m) {
                            // Without info the progress dialog is removed and a toast says so; no
                            // info dialog appears.
                            if (m != null) {
                                showTrackInfo(item, Metadata.empty());
                            } else {
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    // The error runnable is handed this activity and posted to the
                                    // handler.
                                    handler.post(new Radio175328TrackInfoErrorRunnable(Radio175328.this));
                                }
                            }
                        }
                    };
                    // Asset items are opened from the APK assets; others are read from their URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present. Example: folder "f"
                            // and address "a.mp3" give "f/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the fetch state is cleared and the progress dialog is
                            // removed on the handler's looper.
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // The URL task is stored in currentTask before execute.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        currentTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Remove the dialog
                if (handler != null) {
                    // Nothing pending, such as a recreated screen with no saved item, so the
                    // progress dialog is removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string.
        return getString(R.string.Radio175328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked of the shared helper with the "material" key.
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall to the base class at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items change the mode without a toast, since no message is passed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Save the list position, then expand the playlist
                saveListState();
                // The list position was saved just before, so the refreshed list can return to it;
                // progress shows until the expansion ends.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String currentTrack = "";

                // A service with a track supplies the text, unless it equals the no_track string,
                // followed by the current item's address when it is a stream.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a track title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlayingText);
                    }
                    // Add the address of the current item if it is a stream
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The address goes after a space, or alone when no text was taken.
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is described
                    // through buildNowPlayingText.
                    currentTrack = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Make sure we have something valid
                if (currentTrack.length() == 0) {
                    // Empty text falls back to the station name.
                    String defaultStation = StationInfo.getName(this, stationId);
                    currentTrack = getString(R.string.listening_to, defaultStation);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sendIntent);

                handled = true;
                break;
            // The stop item sends the service's stop action when bound and is always reported as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated, then items are adjusted by the screen's flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is forced onto the toolbar with the share icon; otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and remembered for
        // showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a showRefreshAction call that came before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes later show and hide calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        // The base class runs first, then the player type is read and the service bound.
        super.onStart();
        // The player type is read from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; bindRequested stops onStart and playTrack from binding twice
        // before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed; the START action and player type
            // travel in the bind intent.
            Intent intent = new Intent("com.ixlevan.makasarradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.makasarradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages while the activity is started.
        if (audioServiceReceiver == null) {
            // Create the receiver to hear from the service
            IntentFilter filter = new IntentFilter("com.ixlevan.makasarradios.broadcast.STATE_CHANGED");
            // Each receiver is created only when none is registered, matching the unregister and
            // null in onStop.
            filter.addAction("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.makasarradios.broadcast.ERROR");
            // The filters also require the default category on the broadcast intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Service broadcasts are only acted on while the service holds this playlist.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Create the receiver to hear from the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.makasarradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for the ringtone-set and error broadcasts.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Create the receiver to hear from the playlist manager
            IntentFilter filter = new IntentFilter("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for load, save, expand and error results of the playlist manager.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize the UI elements
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so it no longer updates this screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position and current track so the list can be restored next time.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes; the track comes from
        // pendingRequestTrack.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty result array means the request was cancelled, which the length
                    // check handles.
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the base class.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the screen returns from stopped.
        if (playlistExpandable) {
            AdLoader.refresh();

            // An expanded playlist is expanded again and a saved one reloaded when older than one
            // day; other states do nothing.
            PlaylistStatus status = Radio175328_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to load a playlist.  If it is too old reload it.
                long maxStaleness = 24 * 60 * 60 * 1000;
                // Same one-day limit as onCreate: 86,400,000 ms.
                loadPlaylist(maxStaleness);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base class saves first; the keys below must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is only stored when present, so its absence on restore means no fetch
        // was under way.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key name must stay equal to the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last captured value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view;
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Kept in the field too, so onPrepareDialog sees the same value.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog strings are saved even when null; getString returns null for them on restore.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        // Only the track is saved; pendingRequestType is not.
        savedInstanceState.putInt("PendingRequestTrack", pendingRequestTrack);
    }

    @Override
    public void onStop() {
        // The base class stops first, then playlist saving and service cleanup follow.
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Check to see if the playlist needs to be saved
            if (!Radio175328_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache scan is cancelled, so its onPostExecute does nothing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection had not arrived yet.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister since the activity is no longer visible.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so they are looked up again, and the title is set anew by
        // updatePlaybackUi.
        titleView = null;
        seekBar = null;
        // Stops the refresh progress and clears the start-later flag.
        hideRefreshAction();
    }

    /**
     * Empty override: nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing settings has no runtime check, so the result stays true.
        boolean result = true;
        // Settings.System.canWrite decides from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private void showRefreshAction() {
        // With no menu item yet, the flag asks onCreateOptionsMenu to expand it later.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view when the item exists; the start-later flag is cleared either
        // way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // The application context keeps the request independent of this activity instance.
        Intent intent = new Intent("com.ixlevan.makasarradios.Radio175328.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio175328_PlaylistManager.class);
        // A template playlist with this screen's path and modes is given to the manager before the
        // request, which reads it on expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio175328/radio_playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        // Set before startService so the manager finds the template when the intent is handled.
        Radio175328_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175328_track_files);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175328_track_titles);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175328_track_descriptions);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175328_track_types);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175328_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the result is saved to the JSON file, which is why the
        // EXPANDED handler does not save again.
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        startService(intent);

        // Shows progress now, or once the menu exists.
        showRefreshAction();
    }

    private void savePlaylist() {
        // Saves the current playlist to the JSON file through the manager service.
        Intent intent = new Intent("com.ixlevan.makasarradios.Radio175328.PlaylistManager.action.SAVE", null, this, Radio175328_PlaylistManager.class);
        intent.putExtra("com.ixlevan.makasarradios.PlaylistManager.extra.FILENAME", "Radio175328_playlist.json");
        // The playlist travels through this static slot, so it must be set before the service is
        // started.
        Radio175328_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        // Does nothing before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use, with this activity as context, click and context
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175328));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the position saved by saveListState.
        restoreListPosition();

        // Auto-play needs both a playlist and a service; otherwise the requests wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track wins over playing track 0.
            if (autoPlayTrack >= 0) {
                // Auto-play the given track
                boolean arePlaylistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another playlist; a pause on
                // this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                    // Auto-play the track specified by the caller
                    playTrack(autoPlayTrack);
                }
                // The explicit request is used up even when nothing played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Same condition as above, applied to track 0.
                boolean arePlaylistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                    // Auto-play the first track in the playlist
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, so auto-play of the first track
            // happens at most once.
            autoPlayPending = false;
        }
    }

    private void updatePlaybackUi() {
        // Nothing is updated while the service plays another playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached view is null, meaning after playTrack or
                // onStop cleared it.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Continue playing
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00"; any other value is
                // formatted by TimeFormatter.
                String currentTimeText = "0:00";
                if (position != -1) {
                    currentTimeText = TimeFormatter.format(position);
                }
                setCurrentTimeText(currentTimeText);

                // While playing, the updater refreshes the time every 1000 ms, provided the time
                // view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the time view between visible and invisible, so a paused track blinks;
     * stopBlinking leaves it visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The state is read before it is flipped, so the first tick after blinkVisible is
                // false hides the view.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service plays, posting on the seek bar when it
     * exists and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops once the service reference is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the seek bar and shown as "0:00".
                    int position = audioService.getPosition();
                    String currentTimeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // If still playing, schedule the next update
                    if (audioService.isPlaying()) {
                        // The chain stops by itself when playback stops, because nothing is posted
                        // then.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    String currentTimeText = "0:00";
                    if (position != -1) {
                        currentTimeText = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(currentTimeText);

                    // If still playing, schedule the next update
                    if (audioService.isPlaying()) {
                        // Same rescheduling as above, on the time view.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private SharedPreferences getAudioPreferences() {
        // One named preferences file in private mode holds the shuffle and repeat settings.
        return getSharedPreferences(
                "com.ixlevan.makasarradios.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaybackMode() {
        // The playlist's mode comes first, then the service's, then SEQUENTIAL.
        Playlist.PlaylistMode playMode = null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playlistMode;
            } else if (audioService != null) {
                playMode = audioService.getPlaylistMode();
            } else {
                playMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, separate from the audio preferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // No saved value gives 0, the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls directly to the item without animation.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Get the top item so that we can resume at the same item(s).
        if (layoutManager != null) {
            // The first fully visible row is the one to restore.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state name and current index are saved with the
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist as this screen, whatever its playback
        // state.
        boolean result = (audioService != null && playlist != null);
        if (result) {
            // isSamePlaylist decides equality, which need not mean the same object.
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private void startBlinking() {
        // Starts the blink timer for a paused track.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stops blinking only when the time view exists and leaves it visible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Looks the seek bar up lazily and resets it together with the time text.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String path) {
        // Maps the cache path to a real file through the cache service; a null or empty path, or
        // no service, gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Carries the service's current track and state over to the given playlist
     * and hands the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist extractedPlaylist) {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && extractedPlaylist != null) {
            // With no playlist in the service there is nothing to carry over, but the new one is
            // still handed to it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkDefaults();
                // When the service's list is neither this screen's list nor the same as the new
                // one, it is left untouched and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(extractedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the item really
                    // playing.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by address. Example: it was index 5, the reloaded list holds it at 3,
                    // so indexOf returns 3.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem playingAudioItem = audioService.getCurrentItem();
                        if (playingAudioItem != null) {
                            playlistIndex = extractedPlaylist.indexOf(playingAudioItem);
                            if (playlistIndex == -1) {
                                // Look the item up by its address
                                playlistIndex = extractedPlaylist.indexOfUrl(playingAudioItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new list's index unchanged.
                    if (extractedPlaylist.isValidIndex(playlistIndex)) {
                        extractedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's playback state.
                extractedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Hands the list to the service with this screen's player type.
            audioService.setPlaylist(extractedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings cache states in line with the files and the player so the list shows correct states.
     * activity must be set before execute; the work reads activity fields from a background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, cache service and audio service are checked.
         */
        Radio175328 activity;

        // Synchronize the cache states with the files and the player
        // so that the playlist shows the correct states
        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true when any state changes, which makes onPostExecute redraw the list.
            boolean listContentsChanged = false;
            // Without a playlist and cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once for the whole pass.
                boolean useCache = ConnectionPolicy.isCacheEnabled();
                boolean autoDownload = ConnectionPolicy.isAutoDownloadEnabled();

                // With a service, playing states are corrected too; without one only the file
                // states can be checked.
                if (activity.audioService != null) {
                    // Items count as current only while the service holds this playlist; otherwise
                    // an empty item is compared.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() matches no real item of this list.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Examine every playlist item to correct the item state
                    int count = activity.playlist.size();
                    // Cancellation is checked before every item, so onStop ends a long scan early.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            // Marks the item the service is playing.
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Items unknown to the cache keep no cache state and skip the
                            // corrections.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete item whose file is missing, or with caching off, is
                                // marked not downloaded.
                                if (cacheItem.complete) {
                                    // The file path is resolved through cachedFileExists.
                                    if (!(useCache && activity.cachedFileExists(cacheItem.filePath))) {
                                        // The file is missing
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        listContentsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the complete flag becomes
                                    // downloaded when the file exists and NONE otherwise.
                                    if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
                                        // The file is still present, so fix its state
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // The file is actually missing, so set its state to none
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // This case always counts as a change.
                                    listContentsChanged = true;
                                }
                                // The state is read from the cache item fetched before the fixes
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on, but
                                // only downloadable, non-live ones.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Let the file download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    // Playing or streaming marks left on items the service is not
                                    // playing become STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    listContentsChanged = true;
                                }
                            }

                            // Update the state of the current item
                            if (isCurrent && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves it alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listContentsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    listContentsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audioService only the file states can be checked
                    int count = activity.playlist.size();
                    // Same file checks as above; continue skips items whose state is already
                    // correct, so only real changes count.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete item with its file present is already correct.
                                if (cacheItem.complete) {
                                    if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    // The file is missing
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Incomplete items matter only in state DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.cachedFileExists(cacheItem.filePath)) {
                                        // The file is still present, so fix its state
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // The file is actually missing, so set its state to none
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a fix, so the list is redrawn.
                                listContentsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Without an audioCacheService, we cannot determine the state
                // for file cache items.
            }

            // Runs with no changes when either the playlist or the cache service is missing.
            return listContentsChanged;
        }

        @Override
        protected void onPostExecute(Boolean listContentsChanged) {
            // Runs on the main thread and redraws only when not cancelled and something changed.
            if (!isCancelled() && listContentsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs.
            String action = intent.getAction();
            // A loaded playlist replaces the screen's list, is synced with the service, shown,
            // saved, and given to the service when safe.
            if ("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one.
                boolean refreshAfter = false;
                // refreshAfter is true only inside this null check, so the later audioService
                // calls are safe from null.
                if (audioService != null) {
                    // Try not to replace the playlist being used by the AudioService
                    refreshAfter = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the list is replaced, so the old list's shuffle mode carries over;
                // repeat is reset to OFF.
                Playlist.PlaylistMode playbackMode = getPlaybackMode();
                // The manager passes the result through a static slot instead of the broadcast.
                Playlist extractedPlaylist = Radio175328_PlaylistManager.getLastPlaylist();
                if (extractedPlaylist != null) {
                    // From here the adapter and service calls use the new list.
                    playlist = extractedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackMode;
                    // Carries the service's current track and state into the new list.
                    syncPlaylistWithService(playlist);
                    // Shows the list and performs any pending auto-play.
                    refreshList();
                    // Writes the list back to the JSON file.
                    savePlaylist();
                    // The service only takes the new list when it had none or held the old one, so
                    // another playing list is kept.
                    if (refreshAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand a playlist to use if one is not available.
                expandPlaylist();
            } else if ("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, since expansion already
                // saves; the progress is always hidden.
                boolean refreshAfter = false;
                if (audioService != null) {
                    // Try not to replace the playlist being used by the AudioService
                    refreshAfter = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playbackMode = getPlaybackMode();
                Playlist extractedPlaylist = Radio175328_PlaylistManager.getLastPlaylist();
                if (extractedPlaylist != null) {
                    playlist = extractedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackMode;
                    syncPlaylistWithService(playlist);
                    // Refreshing also runs any pending auto-play.
                    refreshList();
                    if (refreshAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion ended, so the refresh progress stops even without a playlist.
                hideRefreshAction();
            } else if ("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.makasarradios.Radio175328.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws when the name is
                // unknown.
                String statusName = intent.getStringExtra("com.ixlevan.makasarradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A missing extra is ignored; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stops the refresh progress after a failed expansion.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates title, time, buttons and blinking from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so another screen's
            // playback does not change this one.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // After any state change the list is redrawn too.
            if ("com.ixlevan.makasarradios.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState.
                String stateName = intent.getStringExtra("com.ixlevan.makasarradios.extra.STATE");
                // The STATE extra must name an AudioService.PlaybackState; valueOf throws on a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zero time, and stops
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // The pause button shows before playback starts, so a second tap pauses
                        // instead of replaying.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title.
                    case Stopped:
                        // resetProgress also finds the seek bar when it is not cached.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it already shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The no_track placeholder is kept; any other text is cleared.
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes time and title from the service and starts the one-second
                    // updater.
                    case Playing:
                        // updatePlaybackUi posts the progress updater while the service is
                        // playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows show per-track states, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.makasarradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0; the seek bar is only moved when it
                    // exists.
                    int currentPosition = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.ixlevan.makasarradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlevan.makasarradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.makasarradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped the new text is blanked, unless the status already shows
                    // no_track.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Do not show the text while stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                // The chosen text also becomes statusText.
                setTitleText(nowPlayingText);
            } else if ("com.ixlevan.makasarradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.makasarradios.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one is ignored.
                String errorMessage = intent.getStringExtra("com.ixlevan.makasarradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.makasarradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
