/*
 * Runnable that opens dialog 2 on the Audio77281 screen for one item when no tags are available.
 */
package com.brisalix.jlab.com;

//Shows the track info dialog without fetched details
final class Audio77281_TrackInfoFallback implements Runnable {
	final Audio77281 audio;
    final AudioItem item;
    
	Audio77281_TrackInfoFallback(final Audio77281 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the fetched case, except that artist, album and year are always
        // empty; only the item's title and description carry over.
        this.audio.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem marks the lookup as finished before dialog 2
        // opens.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
