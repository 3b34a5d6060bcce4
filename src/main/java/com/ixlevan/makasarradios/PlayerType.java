package com.ixlevan.makasarradios;

import java.util.Locale;

/**
 * The kind of an item in a station's list. A station's track-types array names it with a word per
 * entry: "stream", "file", "asset" or "playlist".
 */
public enum PlayerType {
    /** A live radio stream: bytes keep coming, it has no length and can't be downloaded. */
    STREAM,
    /** A recorded, on-demand audio file on a server; it may be downloaded into the audio cache. */
    FILE,
    /** An audio file among the app's assets, relative to the playlist's folder. */
    ASSET,
    /** A remote playlist (.pls) that the playlist manager's EXPAND turns into live streams. */
    PLAYLIST;

    public boolean isLive() {
        return this == STREAM;
    }

    /** The kind that a word of a track-types array names, such as "stream". */
    static PlayerType fromWord(String word) {
        return valueOf(word.trim().toUpperCase(Locale.ROOT));
    }
}
