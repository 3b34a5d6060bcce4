/*
 * Tests the five stations' playlist managers through their own intents, plus the playlist's
 * advance rules and AudioItem's parcelling. Each manager names its static accessors differently,
 * so a Station bundles them with its arrays and one loop runs every station: set an empty
 * playlist, EXPAND and save, LOAD back, LOAD with an age limit, delete the file and LOAD again.
 * Managers run synchronously through run, which invokes onHandleIntent by reflection, idles the
 * looper and returns the kinds of the broadcasts that came. The advance test works on plain lists
 * of generated items, recording the current index after each step.
 */
package com.ixlevan.makasarradios;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Parcel;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StationServer;

/** The five stations' playlist managers, driven by their own intents, and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ixlevan.makasarradios.PlaylistManager.extra.";
    private static final String BASE = "http://localhost:" + StationServer.PORT + "/";

    /** A station: its manager with that manager's own static names, and its arrays. */
    private static final class Station {
        /**
         * The station's name is both the class name prefix of its manager's intents and the start
         * of its file and list ids.
         */
        final String name;
        final Class<? extends IntentService> manager;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Resource ids in the order files, titles, descriptions, types, as expand and isExpandable
         * index them.
         */
        final int[] arrays;
        /**
         * Must agree with what Playlist.isExpandable reports for these arrays; the main test
         * asserts that first.
         */
        final boolean expandable;

        Station(String name, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status, boolean expandable,
                int... arrays) {
            this.name = name;
            this.manager = manager;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
            this.expandable = expandable;
            this.arrays = arrays;
        }
    }

    /**
     * One entry per station, each with its own setter, getter and status method for its manager's
     * static playlist.
     */
    private static final Station[] STATIONS = {
        new Station("Radio175327", Radio175327_PlaylistManager.class, Radio175327_PlaylistManager::setCurrentPlaylist,
                Radio175327_PlaylistManager::getCurrentPlaylist, Radio175327_PlaylistManager::readStatus, true,
                R.array.Radio175327_track_files, R.array.Radio175327_track_titles,
                R.array.Radio175327_track_descriptions, R.array.Radio175327_track_types),
        new Station("Radio175328", Radio175328_PlaylistManager.class, Radio175328_PlaylistManager::setLastPlaylist,
                Radio175328_PlaylistManager::getLastPlaylist, Radio175328_PlaylistManager::getStatus, false,
                R.array.Radio175328_track_files, R.array.Radio175328_track_titles,
                R.array.Radio175328_track_descriptions, R.array.Radio175328_track_types),
        new Station("Radio175329", Radio175329_PlaylistManager.class, Radio175329_PlaylistManager::setCurrentPlaylist,
                Radio175329_PlaylistManager::getCurrentPlaylist, Radio175329_PlaylistManager::getStatus, false,
                R.array.Radio175329_track_files, R.array.Radio175329_track_titles,
                R.array.Radio175329_track_descriptions, R.array.Radio175329_track_types),
        new Station("Radio175330", Radio175330_PlaylistManager.class, Radio175330_PlaylistManager::setCurrentPlaylist,
                Radio175330_PlaylistManager::getCurrentPlaylist, Radio175330_PlaylistManager::getStatus, true,
                R.array.Radio175330_track_files, R.array.Radio175330_track_titles,
                R.array.Radio175330_track_descriptions, R.array.Radio175330_track_types),
        new Station("Radio175331", Radio175331_PlaylistManager.class, Radio175331_PlaylistManager::setLoadedPlaylist,
                Radio175331_PlaylistManager::getLoadedPlaylist, Radio175331_PlaylistManager::readStatus, false,
                R.array.Radio175331_track_files, R.array.Radio175331_track_titles,
                R.array.Radio175331_track_descriptions, R.array.Radio175331_track_types),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Accumulates from every receiver listen has added; run clears it first, so only the current
     * run's broadcasts are read.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Listens to the station manager's broadcasts, as the station does. */
    private void listen(Station station) {
        AppHost.record(broadcasts, "com.ixlevan.makasarradios." + station.name + ".PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private static Intent intent(Station station, String action) {
        return new Intent("com.ixlevan.makasarradios." + station.name + ".PlaylistManager.action." + action);
    }

    /** Hands the intent to a new instance of the manager as its worker thread would; returns the broadcast kinds. */
    private List<String> run(Station station, Intent intent) throws Exception {
        broadcasts.clear();
        // create runs the service's setup; its work is then done on the test thread instead of a
        // worker.
        IntentService service = Robolectric.buildService(station.manager, intent).create().get();
        // getDeclaredMethod finds onHandleIntent only if the manager class itself declares it;
        // reflection is needed as it is protected.
        Method onHandleIntent = station.manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(getMainLooper()).idle();
        List<String> kinds = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            // The kind is the text after the last dot, such as PLAYLIST_LOADED.
            kinds.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return kinds;
    }

    private Intent load(Station station, long maxAge) {
        // Each station's saved list is a file named after it, the same file expand saves to.
        return intent(station, "LOAD").putExtra(EXTRA + "FILENAME", station.name + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the station sends it: its four arrays, and save the result to its file. */
    private static Intent expand(Station station) {
        int[] res = station.arrays;
        return intent(station, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", res[0])
                .putExtra(EXTRA + "TITLES_RES_ID", res[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res[3])
                .putExtra(EXTRA + "FILENAME", station.name + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // One "url TYPE" line per item, so a check covers both address and type.
            urls.add(playlist.getItemUrl(i) + " " + playlist.getItem(i).type);
        }
        return urls;
    }

    @Test
    public void eachStationListIsExpandedSavedAndLoadedBack() throws Exception {
        // Expansion fetches from the server, so it runs for the whole loop and is closed even if
        // an assertion fails.
        StationServer server = StationServer.start(StationServer.PORT);
        try {
            for (Station station : STATIONS) {
                listen(station);
                String id = station.name + "/radio_playlist";
                List<String> expected = new ArrayList<>(Arrays.asList(
                        BASE + station.name + "/stream1 STREAM", BASE + station.name + "/stream2 STREAM"));
                // Only Radio175331 lists the recorded show, after its two streams.
                if (station.name.equals("Radio175331")) {
                    expected.add(BASE + "Radio175331/show.mp3 FILE");
                }
                int[] res = station.arrays;
                // The station name as the message tells which station failed.
                assertEquals(station.name, station.expandable, Playlist.isExpandable(app, res[3], res[0]));
                if (!station.expandable) {
                    // Such a station builds its list from its arrays itself.
                    assertEquals(expected, urls(new Playlist.PlaylistBuilder(app).withResources(app, res[0], res[1], res[2], res[3]).build()));
                }

                // The station hands over an empty playlist with its id and owner, then sends EXPAND.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
                builder.path = id;
                builder.ownerClass = "com.ixlevan.makasarradios." + station.name;
                // An empty list with only id and owner, which EXPAND then fills.
                station.setPlaylist.accept(builder.build());
                // Expanding and saving broadcast in that order.
                assertEquals(station.name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(station, expand(station)));
                assertEquals(id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
                assertEquals(PlaylistStatus.SAVED, station.status.apply(app));
                File file = new File(app.getFilesDir(), station.name + "_playlist.json");
                assertTrue(file.exists());

                // LOAD with no age limit: the saved list comes back.
                station.setPlaylist.accept(null);
                assertEquals(station.name, Arrays.asList("PLAYLIST_LOADED"), run(station, load(station, 0)));
                // A list loaded within its age counts as FRESH.
                assertEquals(PlaylistStatus.FRESH, station.status.apply(app));
                Playlist loaded = station.getPlaylist.get();
                assertEquals(id, loaded.id);
                // The notification reopens the station named here.
                assertEquals(builder.ownerClass, loaded.ownerClass);
                assertEquals(station.name, expected, urls(loaded));
                if (station.expandable) {
                    // Expandable stations give their items titles of their own, checked on the
                    // first stream.
                    assertEquals(station.name + " stream 1", loaded.getItem(0).title);
                }

                // Older than the max age: STALE; no file: NOT_FOUND.
                Thread.sleep(20);
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(station, load(station, 10)));
                // The reason for not loading is given in the STATUS extra.
                assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
                assertTrue(file.delete());
                // With the file gone, LOAD fails again and the status becomes NOT_FOUND.
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(station, load(station, 0)));
                assertEquals(PlaylistStatus.NOT_FOUND, station.status.apply(app));
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void expansionFailsWhenTheStationPlaylistCannotBeFetched() throws Exception {
        // No station server: the .pls can't be fetched.
        Station station = STATIONS[0];
        listen(station);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio175327/radio_playlist_0";
        Radio175327_PlaylistManager.setCurrentPlaylist(builder.build());
        assertEquals(Arrays.asList("ERROR"), run(station, expand(station)));
        // The error's STATUS says where it failed, and nothing is saved.
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), "Radio175327_playlist.json").exists());
    }

    private static Playlist playlist(int size, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Items t0 to t(size - 1), each a FILE at the server base.
            items.add(new AudioItem(BASE + "t" + i, "t" + i, null, PlayerType.FILE));
        }
        Playlist playlist = new Playlist("p", items);
        playlist.playlistMode = mode;
        playlist.repeatMode = repeat;
        return playlist;
    }

    /** The indexes that advancing with the reason goes through, -1 for "stopped". */
    private static List<Integer> advance(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // Each step's index is recorded, so the returned list traces the whole walk.
            playlist.advance(reason);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void advanceAndPreviousFollowOrderAndRepeat() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
        Playlist off = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // From no current item, three completions go 0, 1, 2 and a fourth stops, giving -1.
        assertEquals(Arrays.asList(0, 1, 2, -1), advance(off, completed, 4));
        off.setCurrentIndex(1);
        // Under OFF, previous from index 0 stays at 0.
        off.previous();
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the item on completion but not on a manual advance, which goes on to 2
        // and then stops.
        assertEquals(Arrays.asList(1, 1), advance(one, completed, 2));
        assertEquals(Arrays.asList(2, -1), advance(one, manual, 2));

        Playlist all = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 advances to 0 then 1, and previous from 0 goes to 2.
        assertEquals(Arrays.asList(0, 1), advance(all, manual, 2));
        all.setCurrentIndex(0);
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        // Shuffled: each item once, then the same order again.
        Playlist shuffled = playlist(8, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Eight completions visit all eight indexes once each, and the next eight repeat the same
        // order.
        List<Integer> round = advance(shuffled, completed, 8);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted(round));
        assertEquals(round, advance(shuffled, completed, 8));
        // After sixteen steps the current item is round.get(7), so one step back gives
        // round.get(6).
        shuffled.previous();
        assertEquals(round.get(6), Integer.valueOf(shuffled.getCurrentIndex()));
    }

    private static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The stations keep the item whose info is shown in their saved state.
        AudioItem item = new AudioItem(BASE + "Radio175331/show.mp3", "Show", "Recorded", PlayerType.FILE);
        item.artist = "Host";
        Parcel parcel = Parcel.obtain();
        // Rewinding to position 0 before reading, so readParcelable sees what writeParcelable
        // wrote.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        // The copy still has its URL and, as a FILE, can be downloaded.
        assertTrue(copy.isDownloadable() && copy.hasUrl());
        parcel.recycle();
    }
}
