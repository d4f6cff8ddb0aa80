/*
 * A plain holder for a file's title, artist, album and year tags, filled in field by field.
 */
package com.brisalix.jlab.com;

/**
 * The tags of an audio file.
 */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
