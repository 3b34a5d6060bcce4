/*
 * Drives the Radio175331 screen end to end under Robolectric, with a fresh AppHost launched before
 * each test and closed after it. Tests act through taps, clicks, long presses, menu picks and
 * clock advances, then read back the AudioService state, the views, the open dialog and the sent
 * intents. Expected URLs start with STAND_IN, on port 18753, and host.server's setSongTitle and
 * setOnline change what that server reports to the screen.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio175331 through its own screen, hosted with the station server stand-in running (see AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Radio175331Test {
    private static final String STAND_IN = "http://localhost:18753/Radio175331/";

    private AppHost host;
    private Radio175331 station;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        station = host.launch(Radio175331.class);
    }

    @After
    public void close() {
        host.close();
    }


    /**
     * Looked up on every call, so each assertion sees the service as it stands after the latest
     * step.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void listsItsStreamsAndShowAndPlaysPausesAndStopsThem() {
        RecyclerView list = AppHost.find(station.getWindow().getDecorView(), RecyclerView.class);
        // Three rows: stream1 (Main), stream2 (Classics, as the later tests show) and the recorded
        // show.mp3 at row 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio Makasar 5 Main", AppHost.text(list.getChildAt(0), R.id.row_title));
        assertEquals("A recorded morning show", AppHost.text(list.getChildAt(2), R.id.row_description));
        // A fresh launch plays the first stream.
        assertEquals(STAND_IN + "stream1", service().getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());

        // Row 2 is the show, so the tap swaps the current item from stream1 to show.mp3 and
        // playback carries on.
        host.tap(2);
        assertEquals(STAND_IN + "show.mp3", service().getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Radio Makasar 5 Morning Show", AppHost.text(station.getWindow().getDecorView(), R.id.track_title));
        // The clock shows whole seconds, so 2.5 seconds of play reads 0:02.
        host.advance(2.5);
        assertEquals("0:02", AppHost.text(station.getWindow().getDecorView(), R.id.time_current));

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());
        // Paused, the time blinks; stopped, it shows again.
        host.advance(0.5);
        assertEquals(View.INVISIBLE, station.findViewById(R.id.time_current).getVisibility());

        // Stop comes half a second into the pause, while the blink has hidden the time, so the
        // VISIBLE check shows that stopping brings it back.
        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("0:00", AppHost.text(station.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, station.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStandInsFiguresForAStreamAndTheItemForTheShow() {
        // The expected 250 and 192 are the fifth station's figures on the server: maximum 50 × 5
        // and BITRATES[4]. The title set here appears after a blank line below the stream title.
        host.server.setSongTitle("Radio175331", "Losari Evening");
        assertTrackInfo(0, "Radio Makasar 5 Main\n\nLosari Evening",
                "The stream is online.\nListeners: 0 of 0\nPeak listeners: 0\nMaximum listeners: 250\nBitrate: 192 kbps");
        // The station is opened anew for each further look: Robolectric prepares a kept dialog only once.
        reopen();
        assertTrackInfo(2, "Radio Makasar 5 Morning Show", null);
        assertEquals("A recorded morning show", AppHost.text(host.dialog().getWindow().getDecorView(), R.id.description_text));
        // A switched-off stream still shows its item, without figures.
        host.server.setOnline("Radio175331", false);
        reopen();
        assertTrackInfo(1, "Radio Makasar 5 Classics", null);
    }

    /**
     * The field is reassigned, so later long presses, picks and dialog reads act on the new
     * activity.
     */
    private void reopen() {
        host.back();
        station = host.launch(Radio175331.class);
    }

    /** Track info of row N shows that title and stream section (null: the section is hidden). */
    private void assertTrackInfo(int row, String title, String figures) {
        host.longPress(row);
        host.pick("Track info");
        View info = host.dialog().getWindow().getDecorView();
        assertEquals(title, AppHost.text(info, R.id.title_text));
        // A null figures demands GONE, so an empty but visible section would fail.
        assertEquals(figures == null ? View.GONE : View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        if (figures != null)
            assertEquals(figures, AppHost.text(info, R.id.shoutcast_text));
    }

    @Test
    public void sharesWhatPlaysAndItsDrawerOpensAnotherStation() {
        // The show plays, so the toolbar share carries its title and show.mp3 URL; each sent
        // intent is appended to host.sent, hence the last one is read.
        host.tap(2);
        host.menu(R.id.share);
        Intent share = host.sent.get(host.sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio Makasar 5 Morning Show " + STAND_IN + "show.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // A long press shares the pressed row, Classics on stream2, not the show that is still
        // playing.
        host.longPress(1);
        host.pick("Share");
        assertEquals("Listening to Radio Makasar 5 Classics " + STAND_IN + "stream2",
                host.sent.get(host.sent.size() - 1).getStringExtra(Intent.EXTRA_TEXT));

        // Drawer entry 0 opens Radio175327, the first station.
        host.nav(0);
        assertEquals(Radio175327.class, host.activity().getClass());
    }
}
