/*
 * Checks Radio175329 through AppHost: its list and playback, track info with live listener counts,
 * sharing, and the drawer. No activity field is kept, so each check reads host.activity() or
 * host.dialog() at the moment it runs. text and dialogText return null for a view that is not
 * shown, so a hidden section is asserted with assertNull. trackInfoShowsTheStreamFigures opens
 * real connections to the station server so that the info shows nonzero listener figures.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StationServer;

/** Radio175329 hosted as Android would run it, with the station server stand-in behind its streams. */
@RunWith(RobolectricTestRunner.class)
public class Radio175329Test {
    /**
     * The prefix is built from StationServer.PORT so it follows the server's port. Tests append
     * the 1-based stream number to it.
     */
    private static final String STREAM = "http://localhost:" + StationServer.PORT + "/Radio175329/stream";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.launch(Radio175329.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        View view = host.activity().findViewById(id);
        // Only this view's own visibility is checked here. dialogText instead uses isShown, which
        // also needs every parent to be visible.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String dialogText(int id) {
        View view = host.dialog().findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    private AudioService.PlaybackState state() {
        return host.service(AudioService.class).getPlaybackState();
    }

    private String shared() {
        Intent intent = host.sent.get(host.sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listPlayPauseStop() {
        RecyclerView list = AppHost.find(host.activity().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(2, list.getAdapter().getItemCount());
        String[] titles = {"Radio Makasar 3 Main", "Radio Makasar 3 Classics"};
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition would give null for a row that is not bound; both
            // rows here are bound.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        // A fresh launch plays the first stream.
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals(STREAM + "1", host.service(AudioService.class).getCurrentItem().url);

        host.tap(1);
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals(STREAM + "2", host.service(AudioService.class).getCurrentItem().url);
        assertEquals("Radio Makasar 3 Classics", text(R.id.track_title));
        // While playing, the play button is GONE, matching the swap that Radio175327Test checks.
        assertEquals(View.GONE, host.activity().findViewById(R.id.play).getVisibility());

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, state());
        assertEquals(View.GONE, host.activity().findViewById(R.id.pause).getVisibility());

        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, state());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStreamFigures() throws Exception {
        // Two listeners on the station: the stand-in counts both connections from one address.
        try (InputStream one = new URL(STREAM + "1").openStream(); InputStream two = new URL(STREAM + "2").openStream()) {
            one.read();
            two.read();
            host.server.setSongTitle("Radio175329", "Evening, with songs");
            host.longPress(0);
            host.pick("Track info");
        }
        // The expected text is joined with the platform line separator. On a system whose
        // separator is "\n", this matches the literals in the other station tests.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio Makasar 3 Main" + nl + nl + "Evening, with songs", dialogText(R.id.title_text));
        assertEquals("The stream is online." + nl + "Listeners: 2 of 1" + nl + "Peak listeners: 2" + nl
                + "Maximum listeners: 150" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        // This station's dialog also shows a description, which the other tests do not check.
        assertEquals("The main live channel", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOffTheAirShowsTheItemAlone() {
        host.server.setOnline("Radio175329", false);
        host.longPress(1);
        host.pick("Track info");
        assertEquals("Radio Makasar 3 Classics", dialogText(R.id.title_text));
        // null here means the stream section is hidden, because dialogText returns null when the
        // view is not shown.
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Classic songs, live", dialogText(R.id.description_text));
    }

    @Test
    public void shareTellsWhatPlays() {
        // Before any tap, long-press share on row 0 sends stream 1. After tap(1), the menu share
        // sends what now plays, stream 2.
        host.longPress(0);
        host.pick("Share");
        assertEquals("Listening to Radio Makasar 3 Main " + STREAM + "1", shared());

        host.tap(1);
        host.menu(R.id.share);
        assertEquals("Listening to Radio Makasar 3 Classics " + STREAM + "2", shared());
    }

    @Test
    public void drawerOpensAnotherStation() {
        // Drawer index 0 opens Radio175327, the first station in the drawer.
        host.nav(0);
        assertTrue(host.activity() instanceof Radio175327);
    }
}
