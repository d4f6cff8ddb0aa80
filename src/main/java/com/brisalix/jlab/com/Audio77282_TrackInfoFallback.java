package com.brisalix.jlab.com;

final class Audio77282_TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio77282 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio77282_TrackInfoFallback(Audio77282 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Same fields as the track-info callback but with no track info, so only title and description
     * are filled.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
