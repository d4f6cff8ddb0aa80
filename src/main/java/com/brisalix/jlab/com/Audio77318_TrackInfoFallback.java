/*
 * Shows dialog 2 of Audio77318 with only the AudioItem's title and description. It removes dialog
 * 3, clears pendingTask and pendingItem, and blanks artist, album, year and shoutcast with empty
 * strings. It resets the scroll offset and sets showingTrackInfo before calling showDialog(2).
 */
package com.brisalix.jlab.com;

final class Audio77318_TrackInfoFallback 
    implements Runnable {
    
    Audio77318_TrackInfoFallback(Audio77318 audio, AudioItem item) {
        super();
		this.audio = audio;
		this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    } // run
    
    
    final Audio77318 audio;
    final AudioItem    item;
    
} // Audio77318_TrackInfoFallback
