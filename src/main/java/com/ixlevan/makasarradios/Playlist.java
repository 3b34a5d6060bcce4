package com.ixlevan.makasarradios;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of items with a cursor (the current index), an order (sequential or shuffled)
 * and a repeat mode. A station builds it from its four string arrays with a PlaylistBuilder; a
 * station whose list names a remote playlist has it expanded and saved by its playlist manager,
 * through a PlaylistExpander and a PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the remote playlists the list names are expanded by the playlist manager. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next item; COMPLETED: the current item played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random random = new Random();

    /** The playlist id, such as "Radio175327/radio_playlist_0". */
    public String id;
    public String name;
    /** The asset folder that asset items are relative to. */
    public String folder;
    /** The class name of the activity that owns the playlist. */
    public String ownerClass;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The playback state last copied from the AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The current item's index, or -1 when none is current (not started, or stopped at the end). */
    private int currentIndex = -1;
    /** The play order: positions in the order map to item indexes. Built again when playlistMode changes. */
    private int[] order;
    private PlaylistMode orderMode;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current; an index out of range leaves no item current (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same as the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with that address, or -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The address of the item at the index, or null when the index is out of range. */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** True when the other playlist has the same id, whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True when the other object is this playlist, or a playlist with the same id, the same items
     * and the same current index: handing it over would change nothing.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSamePlaylist(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps back in the play order. From the first item (or with none current) it goes to the last
     * when repeating all tracks, otherwise to the first.
     */
    public void previous() {
        int[] order = order();
        if (order.length == 0) {
            return;
        }
        int position = position(order) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    /**
     * Moves on in the play order. An item that completed while repeating one track stays current
     * (a MANUAL advance ignores ONE_TRACK). Past the last item the list wraps when repeating all
     * tracks; otherwise it stops: no item is current (-1).
     *
     * @return true when an item is current afterwards
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = order();
        int position = position(order) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.length == 0) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] order() {
        if (order == null || orderMode != playlistMode) {
            // Inside-out Fisher-Yates shuffle; for SEQUENTIAL every item keeps its place.
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                int j = (playlistMode == PlaylistMode.SHUFFLE) ? random.nextInt(i + 1) : i;
                order[i] = order[j];
                order[j] = i;
            }
            orderMode = playlistMode;
        }
        return order;
    }

    /** The current item's position in the order, or -1 when none is current. */
    private int position(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the station's arrays name a remote playlist, which only the playlist manager's
     * EXPAND can turn into items.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.fromWord(types[i]) == PlayerType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the stations before they sync their playlist with the service's. A playlist's
     * defaults (order, repeat, state) are set per instance when it is built, so nothing shared is
     * left to check.
     */
    public static void checkDefaults() {
    }

    /** The item for one entry of a station's four arrays. */
    static AudioItem createItem(String file, String title, String description, String typeWord) {
        return new AudioItem(file, title, description, PlayerType.fromWord(typeWord));
    }

    /** Builds a station's playlist, with its items read from its string arrays. */
    public static class PlaylistBuilder {
        /** The id of the playlist to build. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds an item for each entry of the four equally long string arrays. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, items);
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            return playlist;
        }
    }

    /**
     * The lifecycle of a loader or an expander. A manager's worker thread runs the job while its
     * main thread may cancel it (state = CANCELLED), so the state is volatile and the job polls it.
     */
    abstract static class Job {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Starts the job unless it was cancelled; returns whether it started. */
        boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /** Ends the job with the given state unless it was cancelled meanwhile. */
        void end(State result) {
            if (state == State.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, and opens such a file again, with
     * the time it was saved.
     */
    public static class PlaylistLoader extends Job {
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /** A loader for opening a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for saving the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; createPlaylist then makes the playlist. Returns early,
         * with nothing read, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void open(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                String text;
                try (InputStream in = context.openFileInput(fileName)) {
                    text = readText(in, this);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                end(State.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException("Not a playlist: " + fileName, e);
            }
            end(State.DONE);
        }

        /** The playlist of the opened file. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file has been opened");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(text(item, "url"), text(item, "title"), text(item, "description"),
                            PlayerType.valueOf(item.getString("type")));
                    audioItem.artist = text(item, "artist");
                    audioItem.album = text(item, "album");
                    audioItem.year = text(item, "year");
                    items.add(audioItem);
                }
                Playlist result = new Playlist(text(json, "id"), items);
                result.name = text(json, "name");
                result.folder = text(json, "folder");
                result.ownerClass = text(json, "ownerClass");
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist, stamped with the time now, to the file (replacing it). */
        public void save(Context context, String fileName) throws IOException {
            begin();
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().putOpt("url", item.url).putOpt("title", item.title)
                            .putOpt("description", item.description).put("type", item.type.name())
                            .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
                }
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .putOpt("id", playlist.id).putOpt("name", playlist.name).putOpt("folder", playlist.folder)
                        .putOpt("ownerClass", playlist.ownerClass).put("expandMode", playlist.expandMode.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", array).toString();
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
            end(State.DONE);
        }

        private static String text(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }
    }

    /**
     * Turns a station's four arrays into the items of an expanded playlist: each remote playlist
     * (.pls) entry is fetched over HTTP and each of its File/Title entries becomes a live stream.
     */
    public static class PlaylistExpander extends Job {
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        // The settings of the playlist being expanded, which the managers copy in for the expanded one to keep.
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Expands the four equally long arrays; a remote playlist that can't be fetched fails the expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!begin()) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = createItem(files[i], titles[i], descriptions[i], types[i]);
                    if (item.type == PlayerType.PLAYLIST) {
                        items.addAll(fetch(item));
                    } else {
                        items.add(item);
                    }
                }
                end(State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                end(State.FAILED);
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            return playlist;
        }

        /** The live streams a .pls entry names, titled by its TitleN lines (or the entry's title). */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            HttpURLConnection connection = HttpUtils.openConnection(entry.url, null, null, 15000, 30000);
            String text;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.url);
                }
                text = readText(connection.getInputStream(), this);
            } finally {
                connection.disconnect();
            }
            // Entry number -> {file, title}
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                String key = (equals < 0) ? "" : line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                String number = (field == 0) ? key.substring(4) : (field == 1) ? key.substring(5) : "";
                if (field >= 0 && !number.isEmpty() && TextUtils.isDigitsOnly(number)) {
                    String[] fields = entries.get(Integer.valueOf(number));
                    if (fields == null) {
                        fields = new String[2];
                        entries.put(Integer.valueOf(number), fields);
                    }
                    fields[field] = line.substring(equals + 1).trim();
                }
            }
            List<AudioItem> streams = new ArrayList<>();
            for (String[] fields : entries.values()) {
                if (!TextUtils.isEmpty(fields[0])) {
                    String streamTitle = TextUtils.isEmpty(fields[1]) ? entry.title : fields[1];
                    streams.add(new AudioItem(fields[0], streamTitle, entry.description, PlayerType.STREAM));
                }
            }
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + entry.url);
            }
            return streams;
        }
    }

    /** Reads the stream as UTF-8 text; stops early, with what was read, once the job is cancelled. */
    static String readText(InputStream in, Job job) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while (!job.isCancelled() && (count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
