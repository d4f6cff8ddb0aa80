package com.brisalix.jlab.com;

final class Audio77282_MetadataListener implements MetadataFetchTask.LoadListener {
    final /* synthetic */ Audio77282 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio77282_MetadataListener(Audio77282 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Passes the item captured at creation along with the loaded metadata.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this$0.showTrackInfoDialog(this.val$item, trackMetadata);
    }

    @Override
    public final void onLoadError(String str, int code) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = str;
        }
    }
}
