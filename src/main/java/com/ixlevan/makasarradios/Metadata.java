package com.ixlevan.makasarradios;

/**
 * What the "Track info" dialog shows of an item's stream: the status figures of a Shoutcast-style
 * status page (status, listener counts, bitrate) and the stream's text (the song title).
 */
public class Metadata {
    private static final Metadata EMPTY = new Metadata("");

    /** Stream status: not 0 when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String description;

    Metadata(String description) {
        this.description = description;
    }

    /** The one instance for "nothing known beyond the item itself"; callers compare it with ==. */
    public static Metadata empty() {
        return EMPTY;
    }

    /** The song title the stream reports, "" when none. */
    public String getDescription() {
        return description;
    }
}
