/*
 * Shows dialog 2 of Audio77283 for one AudioItem without lookup results. It removes dialog 3,
 * clears pendingTask and pendingItem, and fills title and description from the item. Artist,
 * album, year and shoutcast become empty strings. It then resets the scroll offset, sets
 * showingTrackInfo and opens dialog 2 last.
 */
package com.brisalix.jlab.com;

final class Audio77283_TrackInfoFallback implements Runnable {
    final Audio77283 outer;
    final AudioItem item;

    Audio77283_TrackInfoFallback(Audio77283 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
