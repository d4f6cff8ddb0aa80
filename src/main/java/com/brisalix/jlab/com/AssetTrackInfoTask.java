/*
 * Reads a track's tags from an asset off the calling thread and hands the result, or null on
 * failure, to the callback given at construction.
 */
package com.brisalix.jlab.com;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with the platform's MediaMetadataRetriever.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used. Try-with-resources closes it whether the read
        // succeeds or fails, and the offset and length confine the read to that asset's slice of
        // the file.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return HtmlFetchTask.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            HtmlFetchTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
