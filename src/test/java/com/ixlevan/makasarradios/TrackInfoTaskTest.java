/*
 * Runs MetadataLoadTask and UrlInfoTask against a StationServer on port 18753, started before each
 * test and closed after it, and captures their callbacks in a Recorder. Each task is started with
 * execute and then driven by await, which pumps the main looper so reports posted there arrive
 * before the assertions run. The cases are the figures read from a status page, each error code
 * with the null report that follows it, and UrlInfoTask's results for a served file, a missing one
 * and a cancelled run.
 */
package com.ixlevan.makasarradios;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StationServer;

/** The track-info tasks against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String BASE = "http://localhost:" + StationServer.PORT + "/";

    private StationServer server;

    /** Logs the calls it gets, in order; keeps the last metadata and html. */
    private static final class Recorder implements MetadataLoadTask.ResolverListener, InfoTask.Listener {
        final List<String> log = new ArrayList<>();
        Metadata metadata;
        String html;

        @Override
        public void onMetadataLoaded(Metadata m) {
            // Forwards to onInfoLoaded, so both kinds of task log the same "loaded" entry and fill
            // metadata.
            onInfoLoaded(m);
        }

        @Override
        public void onError(String html, int code) {
            this.html = html;
            log.add("error " + code);
        }

        @Override
        public void onInfoLoaded(Metadata m) {
            metadata = m;
            log.add("loaded");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StationServer.start(StationServer.PORT);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs the main looper until the task has finished (its report, if any, then delivered). */
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Gives up after 20 seconds; the assertion below then fails instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // Each idle delivers what the task has posted to the main looper so far; the 10 ms
            // sleep gives its worker thread time between rounds.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static Recorder loadMetadata(String streamUrl) throws InterruptedException {
        Recorder recorder = new Recorder();
        MetadataLoadTask task = new MetadataLoadTask(recorder);
        task.execute(streamUrl);
        await(task);
        return recorder;
    }

    private static Recorder loadUrlInfo(String url, boolean cancel) throws InterruptedException {
        Recorder recorder = new Recorder();
        UrlInfoTask task = new UrlInfoTask(recorder);
        task.execute(url);
        // Cancelling straight after execute lets the last test show that a cancelled task reports
        // nothing at all.
        if (cancel)
            task.cancel(true);
        await(task);
        return recorder;
    }

    @Test
    public void metadataLoadTaskReportsTheStationsFigures() throws Exception {
        server.setSongTitle("Radio175328", "Artist - Song, live");
        HttpURLConnection stream = (HttpURLConnection) new URL(BASE + "Radio175328/stream1").openConnection();
        try {
            InputStream in = stream.getInputStream();
            // Reading one byte waits for the first frame, which the server writes only after
            // counting this listener, so the status page already includes the connection.
            in.read();
            // With stream1 held open, the server's Radio175328 line reads 1,1,1,100,1,96,Artist -
            // Song, live: current, status, peak, max 50 × 2, unique addresses, BITRATES[1], title.
            Recorder recorder = loadMetadata(BASE + "Radio175328/stream2");
            assertEquals(Arrays.asList("loaded"), recorder.log);
            Metadata m = recorder.metadata;
            // The title keeps its comma, so everything after the sixth comma is taken as the
            // title.
            assertEquals("Artist - Song, live", m.getDescription());
            // The list follows Metadata's fields, not the page: status, current, unique, peak,
            // max, bitrate.
            assertEquals(Arrays.asList(1, 1, 1, 1, 100, 96),
                    Arrays.asList(m.status, m.currentListeners, m.uniqueListeners, m.peakListeners,
                            m.maxListeners, m.bitrate));
        } finally {
            stream.disconnect();
        }
    }

    @Test
    public void metadataLoadTaskReportsErrorsThenNull() throws Exception {
        server.setOnline("Radio175329", false);
        Recorder off = loadMetadata(BASE + "Radio175329/stream1");
        // The switched-off station answers 503; the task reports that code and then still reports
        // null metadata.
        assertEquals(Arrays.asList("error 503", "loaded"), off.log);
        assertNull(off.metadata);

        // A one-slot array lets the handler pick up each page set below.
        String[] page = new String[1];
        // Port 0 takes any free loopback port, and the handler answers every path with page[0],
        // whatever file the task asks for.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String otherStream = "http://localhost:" + other.getAddress().getPort() + "/live";
        try {
            page[0] = "<html><body>It works!</body></html>";
            Recorder notStatus = loadMetadata(otherStream);
            // A page without the comma-separated figures gives -1 and hands the page back.
            assertEquals(Arrays.asList("error -1", "loaded"), notStatus.log);
            assertEquals(page[0], notStatus.html);

            // Seven fields, but the third (the peak) is x, which gives -3.
            page[0] = "<html><body>1,1,x,10,1,128,Song</body></html>";
            Recorder badFigures = loadMetadata(otherStream);
            assertEquals(Arrays.asList("error -3", "loaded"), badFigures.log);
            assertEquals(page[0], badFigures.html);
        } finally {
            other.stop(0);
        }

        // Once the server is stopped nothing answers, so the task reports -2 and no html.
        Recorder unreachable = loadMetadata(otherStream);
        assertEquals(Arrays.asList("error -2", "loaded"), unreachable.log);
        assertNull(unreachable.html);
    }

    @Test
    public void urlInfoTaskReachesTheShowAndFailsOnAMissingFile() throws Exception {
        // A file the server serves gives the shared Metadata.empty() instance.
        assertSame(Metadata.empty(), loadUrlInfo(BASE + "Radio175331/show.mp3", false).metadata);

        // The 404 for missing.mp3 brings no onError call, only a null report.
        Recorder missing = loadUrlInfo(BASE + "Radio175331/missing.mp3", false);
        assertEquals(Arrays.asList("loaded"), missing.log);
        assertNull(missing.metadata);

        assertTrue(loadUrlInfo(BASE + "Radio175331/show.mp3", true).log.isEmpty());
    }
}
