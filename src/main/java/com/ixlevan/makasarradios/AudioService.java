/*
 * Plays playlist items in response to start commands, and lets a bound client change the same
 * instance through the ServiceBinder. An ACTION_PLAY that names another playlist is parked as a
 * pending request, and its load PendingIntent is fired; the managers then call onPlaylistLoaded
 * from worker threads, which hops to the main thread and hands the playlist to the instance held
 * in running. Each item gets a fresh MediaPlayer that prepares asynchronously, and completion and
 * errors come back through advance and fail. Every state change goes through setState, which
 * mirrors it into the playlist, broadcasts it, drives the one-second position updates and the
 * foreground notification.
 */
package com.ixlevan.makasarradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given through a MediaPlayer, one item at a time, and moves through it by
 * the playlist's order and repeat mode. Its state and now-playing text go out as local broadcasts;
 * while it plays it runs in the foreground with a notification that reopens the playlist's owner.
 */
public class AudioService extends Service {

    /**
     * Receivers get the constant's name() in EXTRA_STATE, so renaming a constant changes what they
     * receive.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcast actions all share this prefix, and receivers must filter on
     * the exact strings.
     */
    private static final String PREFIX = "com.ixlevan.makasarradios.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * EXTRA_PLAYER_TYPE is read on every start command and sent back with each state broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so only this app's receivers
     * see them.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android O and later; each startForeground with
     * NOTIFICATION_ID replaces the shown notification.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service; read and written on the main thread only. */
    private static AudioService running;

    /**
     * Kept across commands; an intent without EXTRA_PLAYER_TYPE leaves the last value in place.
     */
    public int playerType;
    /**
     * When set, setPlaylist starts the playlist's current item if playback is Stopped.
     */
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, so the playlist, the broadcasts and the notification stay in
     * step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A play request waiting for the playlist manager to hand over the playlist it names. */
    private String pendingPlaylistId;
    /**
     * May be -1 when the intent gave no index and no playlist was loaded; play then ignores it
     * unless the playlist accepts that index.
     */
    private int pendingIndex;
    /**
     * Dropped if sending it fails; the request then waits until some manager loads that playlist
     * anyway.
     */
    private PendingIntent pendingLoadIntent;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing, so any other state ends the loop on its next
            // run.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by the playlist managers on their worker threads after a load. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because running and the pending fields are touched only there;
        // a playlist nobody waits for is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && running.isWaitingFor(playlist))
                    running.takePendingPlaylist(playlist);
            }
        });
    }

    /** Called by the playlist managers on their worker threads with the playlist an expansion made. */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points to this instance, so a newer instance is
        // not unset.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without EXTRA_TRACK_INDEX the current item is meant, so a play after pause resumes
            // it.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // For example, with playlist "a" loaded, an intent naming "b" becomes pending; one
            // naming "a" or no playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist's item: its manager is asked to load that playlist, and the
                // item plays once the manager hands the playlist over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                requestPendingPlaylist();
            } else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The playlist picks the previous index itself; play then loads whatever it points
                // to.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist decides by its order and repeat mode; if it refuses, advance stops
            // playback.
            advance(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    private boolean isWaitingFor(Playlist loaded) {
        // Matches by playlist id only, not by instance.
        return loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void requestPendingPlaylist() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingLoadIntent = null;
            }
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Cleared first, so a second load of the same id is no longer taken.
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        // With autoStart set, setPlaylist may already start the current item; play(pendingIndex)
        // then either finds the same track and leaves it, or replaces it.
        setPlaylist(loaded);
        play(pendingIndex);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist learns the present state at once, before any further change.
            playlist.playerState = state;
            if (autoStart && state == PlaybackState.Stopped)
                play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a track is loaded in the player, whether it plays, pauses or still prepares. */
    public boolean hasTrack() {
        return player != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Falls back to the address when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** The position in the current track in milliseconds, or -1 when no track is loaded. */
    public int getPosition() {
        if (player == null)
            return -1;
        // While Preparing the player's position is not queried; 0 is reported.
        return state == PlaybackState.Preparing ? 0 : player.getCurrentPosition();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return player != null && currentItem != null && !currentItem.isAsset();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Stops the current track and releases it, so that its position starts again from 0. */
    public void clearQueue() {
        // Because stop is used, the service also stops itself.
        stop();
    }

    private void play(int index) {
        // No playlist or an invalid index: nothing changes, and no state is broadcast.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        // The index is set before the same-track check, so the playlist points at it even when
        // nothing restarts.
        playlist.setCurrentIndex(index);
        // areSame compares the address, kind and texts, so an equal copy of the item counts as the
        // same track.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            // The same track: a paused one resumes, a playing or preparing one goes on.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // Keeps the CPU awake while the player plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Released first, so that a repeated track starts again from its beginning.
                releasePlayer();
                advance(Playlist.AdvanceReason.COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
                return true;
            }
        });
        // Sent before the source is set, so listeners hear of the new item even if it then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The asset path is the playlist's folder plus the item's name: folder "audio" and
                // url "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player uses the descriptor's offset and length; the descriptor is closed
                // once the source is set.
                fd.close();
            } else
                player.setDataSource(item.url);
            // Preparing is set before prepareAsync, so the service is in the foreground while the
            // stream connects.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
        }
    }

    /** Moves on in the playlist by its order and repeat mode; past its end playback stops. */
    private void advance(Playlist.AdvanceReason reason) {
        // playlist.advance returns false past the end, and stop then also ends the service.
        if (playlist != null && playlist.advance(reason))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    private void pause() {
        // Pausing while Preparing is ignored; the track starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopped removes the notification before stopSelf ends the service.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail(String message) {
        // Unlike stop, the service keeps running, and the message goes out in EXTRA_ERROR_MESSAGE.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulled after release, so hasTrack and getPosition never touch a released player.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Broadcast on every call, even when the state did not change.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Removed first, so a second updater never runs beside the first.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            mainHandler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        // Playing and Preparing keep the service in the foreground; Paused keeps the notification,
        // Stopped removes it.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClass != null) {
            // SINGLE_TOP delivers the intent to an owner already on top instead of stacking a new
            // copy.
            Intent owner = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, owner, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
