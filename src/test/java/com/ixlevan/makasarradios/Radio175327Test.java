/*
 * Drives the Radio175327 activity end to end under Robolectric. Each test starts from launch(),
 * which makes a new AppHost and starts the activity through it. The test acts with host calls such
 * as tap, click, menu, longPress and pick, then checks two things: the AudioService state it gets
 * through host.service, and the views on the station screen. The host and station fields are
 * shared by all tests, set again before each one and closed after it by close(). The private
 * helpers at the bottom read rows, dialog entries, the last sent intent and the saved playlist
 * file, so each test only states the values it expects.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the launcher station, each through Radio175327 hosted as Android would run it (see AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Radio175327Test {
    /**
     * A stream URL is this prefix plus the 1-based row number, so row 0 plays STREAM + "1" and row
     * 1 plays STREAM + "2". assertPlaying and the share checks append that number.
     */
    private static final String STREAM = "http://localhost:18753/Radio175327/stream";

    private AppHost host;
    private Radio175327 station;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        // station is assigned again in thePlayingNotificationReopensTheStation once the activity
        // is reopened. The view helpers always read from whatever this field holds at the time.
        station = host.launch(Radio175327.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void freshLaunchListsTheExpandedAndSavedStationAndPlaysItsFirstStream() {
        assertEquals("Radio Makasar 1", station.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Radio175327 stream 1", "Radio175327 stream 2"), rowTitles());
        assertTrue(playlistFile().exists());
        // No tap has happened yet, so stream 1 playing shows that the launch alone starts the
        // first row.
        assertPlaying(1);
    }

    @Test
    public void tappingAnotherRowPlaysIt() {
        // tap takes a 0-based row, so 1 is the second row, whose URL ends in 2.
        host.tap(1);
        assertPlaying(2);
    }

    @Test
    public void pausePlayAndStopButtonsChangeThePlaybackAndTheButtons() {
        // Playback is already running after launch, so the sequence starts with pause. Each
        // expected state and button pair follows from the step before it.
        host.click(R.id.pause);
        assertState(AudioService.PlaybackState.Paused, false);
        host.click(R.id.play);
        assertState(AudioService.PlaybackState.Playing, true);
        host.click(R.id.stop);
        assertState(AudioService.PlaybackState.Stopped, false);
    }

    @Test
    public void nowPlayingTextAndTimeShow() {
        assertEquals("Radio175327 stream 1", text(R.id.track_title));
        // After 2.5 seconds the clock reads 0:02, so the shown time drops the fraction instead of
        // rounding it up.
        host.advance(2.5);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, station.findViewById(R.id.time_current).getVisibility());
        // Paused, the time blinks.
        host.click(R.id.pause);
        host.advance(0.5);
        assertEquals(View.INVISIBLE, station.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoShowsTheProgressThenTheStreamFigures() {
        // The song title is set before the long press so that the info fetched after picking Track
        // info carries it. It appears after the item title, separated by a blank line.
        host.server.setSongTitle("Radio175327", "Sulawesi Song");
        host.longPress(0);
        assertEquals(Arrays.asList("Track info", "Share"), listEntries(host.dialog()));
        host.pick("Track info");
        boolean progressShown = false;
        // Any ProgressDialog among all dialogs shown so far counts, so this proves one appeared at
        // some point before the info dialog replaced it.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            progressShown |= dialog instanceof ProgressDialog;
        assertTrue(progressShown);
        // Listeners stay at 0 because this test opens no connection to the stream. Radio175329Test
        // opens two connections and sees nonzero counts.
        assertTrackInfo("Radio175327 stream 1\n\nSulawesi Song",
                "The stream is online.\nListeners: 0 of 0\nPeak listeners: 0\nMaximum listeners: 50\nBitrate: 64 kbps");
    }

    @Test
    public void trackInfoComesBackAfterARotation() {
        host.longPress(1);
        host.pick("Track info");
        // The rotation comes after the pick, so the check proves the info dialog is up again
        // afterwards for the same row. With no song title set, its second part reads Radio175327
        // live.
        host.rotate();
        assertTrackInfo("Radio175327 stream 2\n\nRadio175327 live",
                "The stream is online.\nListeners: 0 of 0\nPeak listeners: 0\nMaximum listeners: 50\nBitrate: 64 kbps");
    }

    @Test
    public void trackInfoOfASwitchedOffStationShowsTheItemWithoutFigures() {
        host.server.setOnline("Radio175327", false);
        host.longPress(0);
        host.pick("Track info");
        // null makes assertTrackInfo expect the stream section to be GONE, leaving only the item
        // title.
        assertTrackInfo("Radio175327 stream 1", null);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() {
        // The menu share sends the item that is playing, while the long press share further down
        // sends the row that was pressed.
        host.menu(R.id.share);
        assertEquals("Listening to Radio175327 stream 1 " + STREAM + "1", sharedText());
        host.longPress(1);
        host.pick("Share");
        assertEquals("Listening to Radio175327 stream 2 " + STREAM + "2", sharedText());
    }

    @Test
    public void repeatAndShuffleAreKeptInThePreferences() {
        host.menu(R.id.repeat_mode_all);
        host.menu(R.id.shuffle_mode_on);
        // The preferences file is named after AudioActivity, not after this station. The modes are
        // stored as their enum names.
        SharedPreferences prefs = station.getSharedPreferences("com.ixlevan.makasarradios.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        // The list expanded again keeps the shuffle order.
        host.menu(R.id.refresh);
        // The playlist is read from the service again instead of reusing playing, so the check
        // covers whatever playlist the service holds after refresh.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.service(AudioService.class).getPlaylist().playlistMode);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Deleting the file first, and asserting that the delete worked, makes the exists check
        // below prove that refresh wrote the file again.
        assertTrue(playlistFile().delete());
        host.menu(R.id.refresh);
        assertTrue(playlistFile().exists());
        assertEquals(Arrays.asList("Radio175327 stream 1", "Radio175327 stream 2"), rowTitles());
    }

    @Test
    public void thePlayingNotificationReopensTheStation() throws Exception {
        // Switching to stream 2 first lets the later check tell a reopen that keeps playback apart
        // from one that restarts at stream 1.
        host.tap(1);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.back();
        // After back, no activity is up, so the notification is the only way the station comes
        // back.
        assertEquals(null, host.activity());
        host.fire(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
        station = (Radio175327) host.activity();
        // Reopened, the station shows what plays and doesn't start its first stream over it.
        assertPlaying(2);
        assertEquals("Radio175327 stream 2", text(R.id.track_title));
    }

    @Test
    public void theDrawerListsTheStations() {
        // The drawer order is what host.nav indexes in the other station tests: 0 opens
        // Radio175327, 1 opens Radio175328 and 3 opens Radio175330.
        ListView drawer = (ListView) station.findViewById(R.id.drawer_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++)
            labels.add(String.valueOf(drawer.getItemAtPosition(i)));
        assertEquals(Arrays.asList("Radio Makasar 1", "Radio Makasar 2", "Radio Makasar 3", "Radio Makasar 4",
                "Radio Makasar 5"), labels);
    }

    private void assertPlaying(int stream) {
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // getCurrentItem is checked alongside the state so that a playing service on the wrong row
        // still fails.
        assertEquals(STREAM + stream, service.getCurrentItem().url);
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
    }

    private void assertState(AudioService.PlaybackState state, boolean playing) {
        assertEquals(state, host.service(AudioService.class).getPlaybackState());
        // Play and pause swap: exactly one of them is VISIBLE and the other is GONE, depending on
        // whether the state is Playing.
        assertEquals(playing ? View.GONE : View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, station.findViewById(R.id.pause).getVisibility());
    }

    /** The info dialog is up with that title and stream section (null: the section is hidden). */
    private void assertTrackInfo(String title, String figures) {
        // host.dialog() is the dialog that is up now, so this must run after the pick that opens
        // the info.
        Dialog dialog = host.dialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        TextView shoutcast = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertEquals(figures == null ? View.GONE : View.VISIBLE, shoutcast.getVisibility());
        if (figures != null)
            assertEquals(figures, shoutcast.getText().toString());
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private List<String> rowTitles() {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows that are laid out. Here that covers both streams, as
        // freshLaunch shows.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static List<String> listEntries(Dialog dialog) {
        // The entries come from the first ListView that AppHost.find returns in the dialog's decor
        // view.
        ListView list = AppHost.find(dialog.getWindow().getDecorView(), ListView.class);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            entries.add(String.valueOf(list.getItemAtPosition(i)));
        return entries;
    }

    private String sharedText() {
        // Only the most recent sent intent is checked, so each share is read right after the
        // action that sent it.
        Intent intent = host.sent.get(host.sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private File playlistFile() {
        // The name is the station's simple name plus _playlist.json, in the app's files directory.
        return new File(station.getFilesDir(), "Radio175327_playlist.json");
    }
}
