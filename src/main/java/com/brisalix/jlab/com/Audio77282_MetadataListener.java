/*
 * Routes the outcome of one metadata fetch to the Audio77282 screen. Loaded metadata opens the
 * track-info dialog for the item given at construction, and some error codes leave their text on
 * the screen.
 */
package com.brisalix.jlab.com;

final class Audio77282_MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio77282 activity;
    final AudioItem item;

    Audio77282_MetadataListener(Audio77282 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the item captured at creation along with the loaded metadata.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.showTrackInfoDialog(this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String str, int code) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = str;
        }
    }
}
