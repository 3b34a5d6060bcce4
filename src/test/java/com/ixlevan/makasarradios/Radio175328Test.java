/*
 * Exercises Radio175328 through AppHost: its two-stream list and the playback controls, the track
 * info dialog with the station online and offline, then sharing and drawer navigation. Each test
 * gets a new host and a launched activity from launch(), and close() ends them afterwards.
 * service() looks up the AudioService on every call, so each assert sees its current state.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio175328 through its own screen, hosted with the station server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class Radio175328Test {
    private AppHost host;
    private Radio175328 station;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        station = host.launch(Radio175328.class);
    }

    @After
    public void close() {
        host.close();
    }


    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void listsItsStreamsAndPlaysPausesAndStopsThem() {
        RecyclerView list = AppHost.find(station.getWindow().getDecorView(), RecyclerView.class);
        // The adapter count is checked apart from the row views, since getChildAt reads only the
        // rows that are laid out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Radio Makasar 2 Main", AppHost.text(list.getChildAt(0), R.id.row_title));
        assertEquals("Classic songs, live", AppHost.text(list.getChildAt(1), R.id.row_description));
        // A fresh launch plays the first stream.
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());

        host.tap(1);
        assertEquals("http://localhost:18753/Radio175328/stream2", service().getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Radio Makasar 2 Classics", AppHost.text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // Stopping sets the clock back to 0:00.
        assertEquals("0:00", AppHost.text(station.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStandInsFiguresOrNoneWhenTheStreamFailsAndSkipsItThen() {
        host.server.setOnline("Radio175328", false);
        // The station is off, so row 1 gets only its title and no stream section.
        assertTrackInfo(1, "Radio Makasar 2 Classics", null);

        // Back online: the stream that failed is not asked again, the other one is.
        host.server.setOnline("Radio175328", true);
        host.server.setSongTitle("Radio175328", "Pakarena Night");
        // Row 1 still shows no figures even though the server is back, while row 0, never asked
        // before, gets the song and figures. Maximum 100 and bitrate 96 differ from Radio175327's
        // 50 and 64, so the figures come from this station's own stream.
        assertTrackInfo(1, "Radio Makasar 2 Classics", null);
        assertTrackInfo(0, "Radio Makasar 2 Main\n\nPakarena Night",
                "The stream is online.\nListeners: 0 of 0\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 96 kbps");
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
        // OK must dismiss the dialog, because this helper runs several times in one test and each
        // long press has to start with no dialog up.
        host.pick("OK");
        assertNull(host.dialog());
    }

    @Test
    public void sharesWhatPlaysAndItsDrawerOpensAnotherStation() {
        // Tapping row 1 first makes stream2 current. Both the share text and the check after the
        // drawer round trip depend on that.
        host.tap(1);
        host.menu(R.id.share);
        Intent share = host.sent.get(host.sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio Makasar 2 Classics http://localhost:18753/Radio175328/stream2",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Drawer index 0 is Radio Makasar 1, which is served by Radio175327.
        host.nav(0);
        assertEquals(Radio175327.class, host.activity().getClass());
        // Opened again, the station doesn't start its first stream over the one that plays.
        host.nav(1);
        assertEquals(Radio175328.class, host.activity().getClass());
        assertEquals("http://localhost:18753/Radio175328/stream2", service().getCurrentItem().url);
    }
}
