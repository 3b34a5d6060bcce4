/*
 * Tests the audio cache service's download, delete, cancel, error and save/load jobs under
 * Robolectric, with a local station server serving the show. Each test builds the service through
 * startCacheService and sends it intents with onStartCommand, idling the main looper afterwards.
 * The services it starts in turn (downloader, loader, saver, updater) are then run on the test
 * thread, in the order the test needs, by calling their onHandleIntent. A receiver set up before
 * each test collects every cache broadcast into one shared list, and the assertions read that list
 * together with the service's cache items. tearDown destroys each controller, unregisters the
 * receiver, passes null to registerCache for each cache file name used and deletes the files in
 * the cache directory, so that no test sees another's cache.
 */
package com.ixlevan.makasarradios;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.StationServer;

/** The audio cache's jobs, driven through AudioCacheService's intents against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The recorded show on the local server; every test except the missing-file one downloads this
     * URL.
     */
    private static final String SHOW = "http://localhost:" + StationServer.PORT + "/Radio175331/show.mp3";
    /**
     * Actions, broadcasts and extras are named by appending a suffix to these prefixes, so they
     * must match the service's own strings for the intents and the recorder's filter to meet the
     * service's.
     */
    private static final String ACTION = "com.ixlevan.makasarradios.AudioCache.action.";
    private static final String BROADCAST = "com.ixlevan.makasarradios.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixlevan.makasarradios.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder in arrival order; received returns the first match, so a kind sent
     * twice is always read from its earliest instance.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller startCacheService builds, destroyed in tearDown; a test that destroys one
     * early removes it from here first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private BroadcastReceiver recorder;
    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = StationServer.start(StationServer.PORT);
        // Registers for these eight kinds under the BROADCAST prefix only; a kind missing from
        // this list could never be found by received.
        recorder = AppHost.record(broadcasts, BROADCAST,
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "LOADED", "SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The same null registration the reload step uses to mimic a new process, repeated for
        // each cache file name the tests use.
        for (String file : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
        // listFiles returns null when the directory does not exist, hence the empty-array fallback
        // below.
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            file.delete();
        }
        server.close();
    }

    private AudioCacheService startCacheService() {
        // Only created: send calls onStartCommand itself, so the controller's startCommand is
        // never used here.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private static Intent intent(String action, String key) {
        // FROM_URI carries the item's key; LOAD_CACHE passes null as it concerns no single item.
        return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key);
    }

    private void send(AudioCacheService service, Intent intent) {
        // Flags 0 and start id 1 on every call; idling afterwards delivers the local broadcasts,
        // which LocalBroadcastManager hands out on the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        // Takes the next started intent off Robolectric's queue; the class check fails a test
        // whose services were started in a different order than expected.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the app started as Android runs an IntentService: created, its work done, destroyed. */
    private void runNext(Class<? extends Service> type) throws Exception {
        run(type, nextStarted(type));
    }

    /**
     * The protected onHandleIntent is reached by reflection and runs synchronously on the test
     * thread, so its effects are complete on return; getDeclaredMethod finds it only if the given
     * class declares it itself.
     */
    private static void run(Class<? extends Service> type, Intent intent) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(controller.get(), intent);
        controller.destroy();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Null means the broadcast never arrived, which several tests assert.
     */
    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds in all, idling the looper each time,
     * for work finishing on another thread; the final assert turns a timeout into a failure.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertState(AudioCacheService service, CacheItem.CacheState state) {
        assertEquals(state, service.getCacheItem(SHOW).state);
    }

    /** The Download job: DOWNLOAD, which queues the item under a download notification, then the downloader's work. */
    private File download(AudioCacheService service, Intent intent) throws Exception {
        send(service, intent);
        assertState(service, CacheItem.CacheState.QUEUED);
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        runNext(FileDownloader.class);
        // The path the service reports for the show, whether or not a file is there yet.
        return new File(service.getFilePath(SHOW));
    }

    @Test
    public void downloadEndsWithFileDownloadedAutoplayAndSavedCacheThatLoadsBack() throws Exception {
        AudioCacheService service = startCacheService();
        // As a bound station sets its cache file (Radio175327.cacheConnection); there is none yet.
        service.setCurrentFile("audio_cache.dat");
        // Setting the cache file starts a loader; it is run here so that the download's saver is
        // the next service started.
        runNext(AudioCacheLoader.class);

        // Handed over as AUTOPLAY_INTENT; nextStarted(AudioService.class) below checks that the
        // service fired it once the download was done.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), 0);
        File file = download(service, intent("DOWNLOAD", SHOW)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // A HEAD request to the server gives the expected size, so a truncated or padded download
        // fails the length check.
        HttpURLConnection head = (HttpURLConnection) new URL(SHOW).openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(head.getContentLength(), file.length());
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
        assertState(service, CacheItem.CacheState.DOWNLOADED);
        assertTrue(service.getCacheItem(SHOW).complete);
        assertEquals(file.getAbsolutePath(), received("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(file.getAbsolutePath(), received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        nextStarted(AudioService.class);
        // The download starts a saver for the current cache file; its SAVED broadcast names that
        // file.
        runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", received("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: nothing registered; LOAD_CACHE reads the item back from the file.
        services.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Clears the started services left from the first service so that runNext below takes the
        // loader started by LOAD_CACHE.
        shadowOf(app).clearStartedServices();
        AudioCacheService reloaded = startCacheService();
        send(reloaded, intent("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        runNext(AudioCacheLoader.class);
        assertState(reloaded, CacheItem.CacheState.DOWNLOADED);
        // The reloaded entry points at the same path the first download wrote.
        assertEquals(file.getPath(), reloaded.getFilePath(SHOW));
        assertTrue(reloaded.isCached(SHOW));
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndDeleteRemovesFileAndItem() throws Exception {
        AudioCacheService service = startCacheService();
        File file = download(service, intent("DOWNLOAD", SHOW));
        assertTrue(file.exists());

        // A second DOWNLOAD of a cached show sends ALREADY_IN_CACHE with the existing path, and
        // starts no downloader.
        send(service, intent("DOWNLOAD", SHOW));
        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, intent("DELETE", SHOW));
        // DELETED may arrive after some delay, so the test polls instead of idling once.
        idleUntil(() -> received("DELETED") != null);
        assertEquals(SHOW, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(SHOW));
        // The item stays known to the service, reset to READY rather than removed.
        assertState(service, CacheItem.CacheState.READY);
    }

    @Test
    public void cancelMidDownloadStopsItAndKeepsNoFile() throws Exception {
        // Holds the downloader's connection to the show until the cancel is in.
        CountDownLatch connecting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread[] worker = new Thread[1];
        // HttpURLConnection consults the default ResponseCache before connecting, so get runs on
        // the downloader's worker thread and blocks it until release, recording that thread for
        // the later join.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                worker[0] = Thread.currentThread();
                connecting.countDown();
                try {
                    release.await(10, SECONDS);
                } catch (InterruptedException ignored) {
                }
                // No cached response, so once released the real request to the server goes ahead.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            AudioCacheService service = startCacheService();
            send(service, intent("DOWNLOAD", SHOW));
            ServiceController<FileDownloader> downloader =
                    Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
            assertTrue(connecting.await(10, SECONDS));
            // The worker is held before the transfer starts, yet the service already reports
            // DOWNLOADING.
            idleUntil(() -> service.getCacheItem(SHOW).state == CacheItem.CacheState.DOWNLOADING);

            // As a bound station's Cancel Download does.
            service.cancelDownload(SHOW);
            // cancelDownload sends the downloader another intent; delivering it as start id 2 to
            // the same instance makes that instance stop itself.
            downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
            // Releases the held connection, then waits up to ten seconds for the worker to end
            // before checking the outcome.
            release.countDown();
            worker[0].join(10000);
            assertFalse(worker[0].isAlive());
            shadowOf(getMainLooper()).idle();

            assertState(service, CacheItem.CacheState.CANCELLED);
            assertFalse(new File(service.getFilePath(SHOW)).exists());
            assertFalse(service.isCached(SHOW));
            assertNull(received("DOWNLOADED"));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            // Restores the default so no later connection in the run is held by this test's cache.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void cancelQueuedBehindNoRunningDownloadIsNoJobOfItsOwn() throws Exception {
        AudioCacheService service = startCacheService();
        send(service, intent("DOWNLOAD", SHOW));
        nextStarted(FileDownloader.class);
        // The cancel is sent before any downloader has run, so nothing is downloading when it
        // arrives.
        service.cancelDownload(SHOW);
        // The downloader queues the cancel as it queues every intent; its worker then gets it.
        run(FileDownloader.class, nextStarted(FileDownloader.class));

        // Handled alone, the cancel reports no error, leaves the item QUEUED and keeps the
        // foreground notification.
        assertNull(received("ERROR"));
        assertState(service, CacheItem.CacheState.QUEUED);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfMissingFileIsReportedAsError() throws Exception {
        AudioCacheService service = startCacheService();
        // A path the server does not serve, so the request gets a 404.
        String missing = "http://localhost:" + StationServer.PORT + "/Radio175331/missing.mp3";
        send(service, intent("DOWNLOAD", missing));
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertFalse(new File(service.getFilePath(missing)).exists());
        Intent error = received("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // The error message includes the HTTP status code.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertNull(received("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFinishingUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = startCacheService();
        // a.dat is the cache file current when the download is queued.
        service.setCurrentFile("a.dat");
        runNext(AudioCacheLoader.class);
        send(service, intent("DOWNLOAD", SHOW));
        Intent job = nextStarted(FileDownloader.class);

        // The station switches cache files while the download waits: a.dat is saved, b.dat loaded.
        service.setCurrentFile("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // The queued download runs only after the switch, then the updater records the result.
        run(FileDownloader.class, job);
        runNext(AudioCacheUpdater.class);

        // Read straight from a.dat on disk, so the check covers what was written, not what the
        // service holds in memory.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("a.dat"));
        assertTrue(saved.isCached(SHOW));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(SHOW));
        assertTrue(new File(saved.getFilePath(SHOW)).exists());
        assertEquals(SHOW, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
