package com.brisalix.jlab.com;

/**
 * Listener for the metadata of one alarm item. Loaded results are passed on together with that
 * item.
 */
final class Audio77285_MetadataListener implements MetadataFetchTask.LoadListener
{
    final AudioItem val$alarmItem;
    final Audio77285 this$0;

    Audio77285_MetadataListener(final Audio77285 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$alarmItem = item;
    }

    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 record the text in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$alarmItem, trackMetadata);
    }
}
