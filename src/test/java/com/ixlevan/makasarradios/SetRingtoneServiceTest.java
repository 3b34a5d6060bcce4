/*
 * Starts SetRingtoneService by intent, as a station does, and checks the single broadcast it
 * answers with. An on-demand item from the station server is copied into media storage and becomes
 * the default ringtone, while a live stream is refused with an error message and leaves that
 * ringtone as it was.
 */
package com.ixlevan.makasarradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.StationServer;

/** The ringtone service, started by its intent as the stations start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String BASE = "http://localhost:" + StationServer.PORT + "/Radio175331/";

    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // External storage reports as mounted for the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AppHost.record gathers the service's replies into broadcasts, matched by that prefix and
        // the two action suffixes.
        AppHost.record(broadcasts, "com.ixlevan.makasarradios.SetRingtoneService.", "RINGTONE_SET", "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Each call must yield exactly one reply; removing it empties the list again, so the next
     * call's count of one holds too.
     */
    private Intent set(AudioItem item) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio175331")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        host.pump();
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    @Test
    public void anOnDemandItemBecomesTheRingtoneAndALiveStreamIsRefused() throws Exception {
        Intent answer = set(new AudioItem(BASE + "show.mp3", "Morning Show", "", PlayerType.FILE));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answer.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertEquals("media", ringtone.getAuthority());
        // The ringtone must hold exactly the bytes the server sends for show.mp3: 417 × 720 =
        // 300240 bytes of silent MP3 frames.
        try (InputStream show = new URL(BASE + "show.mp3").openStream();
                InputStream sound = host.app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(show.readAllBytes(), sound.readAllBytes());
        }

        answer = set(new AudioItem(BASE + "stream1", "Main", "", PlayerType.STREAM));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
        assertEquals("A live stream can't be set as ringtone.",
                answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // The refused stream must leave the earlier ringtone in place.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
