/*
 * Describes one playlist track and lets it pass between components as a Parcelable. Fields are
 * public and mutable; the constructor sets only uri, title, description and type, leaving artist,
 * album and year null. Track identity is type plus uri. isSameTrack and areSame compare items this
 * way, and the shared EMPTY item never matches any item, itself included. Parceling writes and
 * reads all seven fields in one fixed order.
 */
package com.brisalix.jlab.com;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached; see Playlist for the values of the screens' track type arrays.
     */
    public enum TrackType {
        ASSET,
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Has a null uri and FILE type. isSameTrack tests for it by reference, so a copy made through
     * a Parcel is an ordinary item again.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * The asset path, or the URL of a remote file or stream; also the track's key in the cache.
     */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track: it is the same track as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a track fetched over the network, which the cache can download unless it is live.
     */
    public boolean isCacheable() {
        // Live streams also return true here, since only ASSET is excluded.
        return type != TrackType.ASSET;
    }

    /**
     * True when the uri is a web address that a share can pass on.
     */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two non-EMPTY items of the same type
        // with null uri match; FILE a.mp3 and STREAM a.mp3 differ by type.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri);
    }

    /**
     * Null-safe isSameTrack: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // For example, areSame(null, null) is true, but areSame(EMPTY, EMPTY) is false.
        return a == null ? b == null : a.isSameTrack(b);
    }

    /**
     * Must read in exactly the order writeToParcel writes; any mismatch shifts every later field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // valueOf throws IllegalArgumentException for an unknown name, and writeToParcel needs a
        // non-null type, since type.name() would throw.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR; createFromParcel reverses writeToParcel through the
     * protected constructor.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
