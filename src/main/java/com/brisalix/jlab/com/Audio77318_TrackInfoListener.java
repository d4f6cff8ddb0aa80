/*
 * Callback for a track info lookup of one AudioItem on Audio77318. onTrackInfo removes dialog 3
 * and clears pendingTask and pendingItem. It sets the activity's title and description from the
 * item, and artist, album and year from the TrackInfo, or empty strings when that is null. It
 * clears shoutcast, resets the scroll offset, sets showingTrackInfo and opens dialog 2 last.
 */
package com.brisalix.jlab.com;

final class Audio77318_TrackInfoListener 
    implements TrackInfoCallback {
	
    Audio77318_TrackInfoListener(Audio77318 audio, AudioItem item) {
        super();
		this.audio = audio;
		this.item  = item;
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	        audio.trackInfoArtist = trackInfo.artist;  
	        audio.trackInfoAlbum = trackInfo.album;  
	        audio.trackInfoYear = trackInfo.year;  
	    } else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
    } // trackInfoDownloaded
    
    
    final Audio77318 audio;
    final AudioItem    item;
    
} // Audio77318_TrackInfoListener
