/*
 * A mutable holder for one reading of a stream's status page, with one shared empty instance that
 * serves as a sentinel.
 */
package com.brisalix.jlab.com;

/**
 * What a live stream's SHOUTcast status page tells: its listeners, whether it is up, its bitrate
 * and the song it plays.
 */
public final class TrackMetadata {

    /**
     * Every caller of empty() gets this same object, so writing to its fields would change what
     * every "no metadata" reference sees.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /**
     * Nonzero while the stream is up.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    /**
     * Only code in this package can set this field, and it may set it to null; getStreamTitle
     * turns null into an empty string.
     */
    String streamTitle = "";

    /**
     * The instance that stands for no metadata; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song being played, "" when there is none; never null.
     */
    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
