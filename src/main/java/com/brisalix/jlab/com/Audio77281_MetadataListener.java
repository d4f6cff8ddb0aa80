/*
 * Bridges one metadata fetch back to the Audio77281 screen, holding both the screen and the item
 * the fetch was started for. Success shows track info for that item; certain error codes leave
 * their text on the screen.
 */
package com.brisalix.jlab.com;

//Receives fetched metadata and load errors
final class Audio77281_MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio77281 audio;
    final AudioItem item;

    Audio77281_MetadataListener(final Audio77281 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadError(final String result, final int statusCode) {
        // Only status codes -3 and -1 keep the returned text in lastBadHtml; other error codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadHtml = result;
        }
    }
}
