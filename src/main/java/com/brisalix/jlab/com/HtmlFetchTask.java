/*
 * Opens a URL with MediaMetadataRetriever on the task's background step, reads four tags, and
 * passes the result, or null, to the callback.
 */
package com.brisalix.jlab.com;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, over HTTP, with the platform's MediaMetadataRetriever.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public HtmlFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Given an empty header map, the retriever opens the URL with no extra request
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure to open or read the URL gives null, the same as a file without
            // tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Called with null on failure or when the file has no tags, so the callback must handle
        // null.
        callback.onTrackInfo(info);
    }

    /**
     * The title, artist, album and year tags; null when the file has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only a year tag still gives an info whose other three fields are null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Catches IOException as well as runtime exceptions, so a failing release never ends the
        // task.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
