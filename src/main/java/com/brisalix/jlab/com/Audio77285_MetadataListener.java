/*
 * Sends the outcome of a MetadataFetchTask lookup to Audio77285. onMetadataLoaded calls
 * showTrackInfo with the item captured at construction. onLoadError may keep the returned text in
 * the activity's lastBadHtml field. Neither callback touches dialogs or pending state itself; any
 * of that is left to showTrackInfo.
 */
package com.brisalix.jlab.com;

/**
 * Listener for the metadata of one item. Loaded results are passed on together with that
 * item.
 */
final class Audio77285_MetadataListener implements MetadataFetchTask.LoadListener
{
    final AudioItem item;
    final Audio77285 activity;

    Audio77285_MetadataListener(final Audio77285 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 record the text in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
