/*
 * Checks Radio175330, the fourth drawer entry, through AppHost. It covers the list and the saved
 * playlist file, the playback controls, and track info online and offline, including the toast
 * shown when no info can be had. It also covers sharing and drawer navigation to and from this
 * station. launch() makes a new host and activity before each test, and close() ends them after
 * it. service() fetches the AudioService again on each call; assertPlaying and assertTrackInfo
 * bundle the checks the tests repeat.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The fourth station, Radio175330, through its own screen hosted as Android would run it (see AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Radio175330Test {
    private static final String STREAM = "http://localhost:18753/Radio175330/stream";

    private AppHost host;
    private Radio175330 station;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        station = host.launch(Radio175330.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void listsTheStreamsItsManagerExpandsAndPlaysPausesAndStopsThem() {
        assertEquals("Radio Makasar 4", station.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Radio175330 stream 1", AppHost.text(list.getChildAt(0), R.id.row_title));
        assertEquals("Radio175330 stream 2", AppHost.text(list.getChildAt(1), R.id.row_title));
        assertTrue(new File(station.getFilesDir(), "Radio175330_playlist.json").exists());
        // The playlist the service holds carries this station's name plus a playlist id.
        assertEquals("Radio175330/radio_playlist_3", service().getPlaylist().id);
        assertPlaying(1);

        host.tap(1);
        assertPlaying(2);
        assertEquals("Radio175330 stream 2", AppHost.text(station.getWindow().getDecorView(), R.id.track_title));

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("0:00", AppHost.text(station.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStandInsFigures() {
        host.server.setSongTitle("Radio175330", "Losari Evening");
        assertTrackInfo(1, "Radio175330 stream 2\n\nLosari Evening",
                "The stream is online.\nListeners: 0 of 0\nPeak listeners: 0\nMaximum listeners: 200\nBitrate: 160 kbps");
    }

    @Test
    public void trackInfoOfAStreamThatCantBeReachedShowsTheItemAloneOrSaysItGotNone() {
        host.server.setOnline("Radio175330", false);
        // Offline, row 0 gets its title alone, and the stream section stays hidden.
        assertTrackInfo(0, "Radio175330 stream 1", null);

        // The progress dialog up with no item to fetch (its fetch is gone) goes, with a toast.
        station.showDialog(3);
        // pump lets the pending work run, so the dialog opened just above has closed by the time
        // the toast text is read.
        host.pump();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysOrTheChosenRowAndTheDrawerGoesToAndFromIt() {
        host.tap(1);
        host.menu(R.id.share);
        assertEquals("Listening to Radio175330 stream 2 " + STREAM + "2", sharedText());
        host.longPress(0);
        host.pick("Share");
        assertEquals("Listening to Radio175330 stream 1 " + STREAM + "1", sharedText());

        // nav(1) moves to Radio175328, and nav(3) comes back to this station, index 3 being Radio
        // Makasar 4.
        host.nav(1);
        assertEquals(Radio175328.class, host.activity().getClass());
        host.nav(3);
        assertEquals(Radio175330.class, host.activity().getClass());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void assertPlaying(int stream) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(STREAM + stream, service().getCurrentItem().url);
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
    }

    /** Track info of row N shows that title and stream section (null: the section is hidden). */
    private void assertTrackInfo(int row, String title, String figures) {
        host.longPress(row);
        host.pick("Track info");
        View info = host.dialog().getWindow().getDecorView();
        assertEquals(title, AppHost.text(info, R.id.title_text));
        assertEquals(figures == null ? View.GONE : View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        if (figures != null)
            assertEquals(figures, AppHost.text(info, R.id.shoutcast_text));
        // Picking OK before returning means a later long press in the same test begins from the
        // list, not from an open dialog.
        host.pick("OK");
    }


    private String sharedText() {
        // Only the most recent sent intent is read, so each share is checked right after the
        // action that sent it.
        Intent intent = host.sent.get(host.sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
