/*
 * Tests the playback service against ShadowMediaPlayer, sending it play, pause and stop intents
 * with player type 3 and playlists built as Radio175331 builds its own. Media info is registered
 * per URL in setUp, so the streams last an hour, the show a second and a half, and each prepares
 * after 10 ms. Broadcasts are collected, then rendered as "KIND value" lines by received, which
 * idles the looper and clears the list, so each assertion covers only what arrived since the
 * previous call. Time moves with idleFor on the main looper, which drives both preparation and the
 * once-a-second position updates. The last two tests cover the wait for a playlist manager, run on
 * the test thread through runManager.
 */
package com.ixlevan.makasarradios;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.StationServer;

/** The playback service, driven by the intents the stations send it, with ShadowMediaPlayer as the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.ixlevan.makasarradios.";
    /**
     * Every registered media URL starts with this base; a URL without registered info would not
     * play under ShadowMediaPlayer.
     */
    private static final String BASE = "http://localhost:" + StationServer.PORT + "/";
    private static final String OWNER = PREFIX + "Radio175331";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A new service per test, created with a START intent for player type 3.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Streams play on; the recorded show lasts a second and a half.
        for (String path : new String[] {"Radio175327/stream1", "Radio175327/stream2", "Radio175331/stream1", "Radio175331/stream2"}) {
            // MediaInfo takes a duration and a preparation delay in milliseconds: an hour-long
            // stream that is ready after 10 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + path), new ShadowMediaPlayer.MediaInfo(3600000, 10));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "Radio175331/show.mp3"), new ShadowMediaPlayer.MediaInfo(1500, 10));
        // The station's AudioServiceReceiver filter.
        AppHost.record(broadcasts, PREFIX + "broadcast.",
                "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        service = Robolectric.buildService(AudioService.class,
                new Intent(PREFIX + "audio.action.START").putExtra(PREFIX + "extra.PLAYER_TYPE", 3)).create().get();
    }

    /** Radio175331's list as the station builds it: two live streams and a recorded show. */
    private Playlist stationPlaylist(Playlist.RepeatMode repeat) {
        // Uses the station's own resource arrays, so index 0 is its main stream and index 2 the
        // recorded show.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio175331/radio_playlist_4";
        builder.withResources(app, R.array.Radio175331_track_files, R.array.Radio175331_track_titles,
                R.array.Radio175331_track_descriptions, R.array.Radio175331_track_types);
        builder.repeatMode = repeat;
        builder.ownerClass = OWNER;
        return builder.build();
    }

    private void send(String action, int index) {
        // An index of -1 leaves TRACK_INDEX out, as pause and stop need none.
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        // Called directly and not idled, so what it broadcasts waits in the looper until the next
        // received.
        service.onStartCommand(intent, 0, 1);
    }

    /** The broadcasts since the last call, as "KIND value" lines. */
    private List<String> received() {
        // Idles first, so broadcasts still queued are counted.
        shadowOf(getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String kind = action.substring(action.lastIndexOf('.') + 1);
            // For example a STATE_CHANGED with state Playing and type 3 becomes "STATE_CHANGED
            // Playing 3"; kinds with no value here, like TRACK_CHANGED, trim to the kind alone.
            String value = kind.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                    + " " + intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                    : kind.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT")
                    : kind.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1)
                    : kind.equals("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") : "";
            lines.add((kind + " " + value).trim());
        }
        broadcasts.clear();
        return lines;
    }

    private void idle(int millis) {
        // Advances the main looper's clock by this many milliseconds, running whatever falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseAndStopAStationItem() {
        Playlist playlist = stationPlaylist(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoStart(false);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        // The track change and its text come before the Preparing state.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Radio Makasar 5 Classics", "STATE_CHANGED Preparing 3"),
                received());

        // 10 ms covers the registered preparation delay, after which playback begins.
        idle(10);
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(1)));
        idle(2000);
        // After 2000 ms of playback, one position broadcast per second: 1000 and 2000.
        assertEquals(Arrays.asList("STATE_CHANGED Playing 3", "POSITION_CHANGED 1000", "POSITION_CHANGED 2000"), received());

        // The ongoing notification reopens the playlist's owner with Radio175327.FROM_NOTIFICATION.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent owner = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, owner.getComponent().getClassName());
        assertTrue(owner.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(2000);
        // While paused for 2000 ms no position broadcast arrives, only the state change.
        assertEquals(Arrays.asList("STATE_CHANGED Paused 3"), received());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Playing again resumes at the paused position instead of restarting.
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // A stopped service reports position -1 and leaves the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Playing from the resume, then Stopped.
        assertEquals(Arrays.asList("STATE_CHANGED Playing 3", "STATE_CHANGED Stopped 3"), received());
    }

    @Test
    public void aCompletedItemIsFollowedByTheRepeatMode() {
        Playlist playlist = stationPlaylist(Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // 1600 ms is past the show's 1500 ms, so it completes once.
        idle(1600);
        // The show played to its end and started again.
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK the show restarted, so its position is back under the first second.
        assertTrue(service.isPlaying() && service.getPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1600);
        // Under ALL_TRACKS the completion after the last item, index 2, wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Radio Makasar 5 Main", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // Drops the broadcasts from before this play so the list below starts with it.
        received();
        idle(1600);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        // Under OFF the last item's completion stops playback and leaves no current index.
        assertEquals(Arrays.asList("STATE_CHANGED Playing 3", "POSITION_CHANGED 1000", "STATE_CHANGED Stopped 3"), received());
    }

    @Test
    public void anItemThatCannotBePlayedIsReportedAsAnError() {
        // Makes that URL throw when set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "Radio175331/stream1"), new IOException("refused"));
        service.setPlaylist(stationPlaylist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        List<String> lines = received();
        // Only the third and fourth lines are checked: the Stopped state, then the error with the
        // exception's message.
        assertEquals("STATE_CHANGED Stopped 3", lines.get(2));
        assertEquals("ERROR Unable to play Radio Makasar 5 Main: refused", lines.get(3));
        assertTrue(service.isStopped());
        // No foreground notification was ever posted for the failed item.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * A downloaded show's auto-play intent, as Radio175331 builds it, while the service plays another
     * station's list: the service asks the station's manager to load the saved list, and the show
     * plays once the manager hands the list over.
     */
    @Test
    public void aPlayIntentForAnotherListWaitsForItsManager() throws Exception {
        Playlist other = stationPlaylist(Playlist.RepeatMode.OFF);
        // A different id makes the service's list differ from the one the play intent names.
        other.id = "Radio175328/radio_playlist_1";
        service.setPlaylist(other);
        String manager = PREFIX + "Radio175331.PlaylistManager.action.";
        String extra = PREFIX + "PlaylistManager.extra.";
        // The station saved its list when it stopped.
        Radio175331_PlaylistManager.setLoadedPlaylist(stationPlaylist(Playlist.RepeatMode.OFF));
        // SAVE writes the list to the file the LOAD below reads.
        runManager(new Intent(manager + "SAVE").putExtra(extra + "FILENAME", "Radio175331_playlist.json"));

        Intent load = new Intent(manager + "LOAD", null, app, Radio175331_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Radio175331_playlist.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYER_TYPE", 3)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Radio175331/radio_playlist_4")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Radio175331_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Radio Makasar 5 Morning Show")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 2);
        // The service does not play yet; it fires the load intent and waits.
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(load.filterEquals(started));

        // Running the manager on that intent loads the list, after which the service switches to
        // it and plays index 2, the show.
        runManager(started);
        idle(10);
        assertEquals("Radio175331/radio_playlist_4", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(BASE + "Radio175331/show.mp3", service.getCurrentItem().url);
    }

    /** The same wait, ended by the manager expanding that list (unsaved): the expanded list plays. */
    @Test
    public void aListExpandedWhileTheServiceWaitsForItPlays() {
        // This play intent carries no load intent, so nothing is started, and the service waits
        // for the list to arrive.
        service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Radio175331/radio_playlist_4"), 0, 2);
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.path = "Radio175331/radio_playlist_4";
        // The manager holds a list with only the id, which EXPAND fills from the arrays.
        Radio175331_PlaylistManager.setLoadedPlaylist(shell.build());
        String extra = PREFIX + "PlaylistManager.extra.";
        runManager(new Intent(PREFIX + "Radio175331.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio175331_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio175331_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio175331_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio175331_track_types));
        idle(10);
        assertTrue(service.isPlaying());
        assertEquals(BASE + "Radio175331/show.mp3", service.getCurrentItem().url);
    }

    /** Runs the manager's work for the intent as its worker thread would. */
    private void runManager(Intent intent) {
        // onHandleIntent is called directly, on the test thread, as the test shares the manager's
        // package.
        Robolectric.buildService(Radio175331_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }
}
