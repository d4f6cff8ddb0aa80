/*
 * Handles a track info lookup result for an item: it closes dialog 3, clears the pending request,
 * fills the track info fields on Audio140419 and shows dialog 2.
 */
package com.brisalix.jlab.com;

final class TrackInfoResultHandler implements TrackInfoCallback {
	final Audio140419 outerInstance;
	final AudioItem item;
	
	TrackInfoResultHandler(Audio140419 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outerInstance.removeDialog(3);
		outerInstance.pendingMetadataTask = null;
		outerInstance.pendingItem = null;
		outerInstance.trackInfoTitle = item.title;
		// A null result still opens the dialog, with an empty artist, album and year, the same as
		// FallbackInfoRunnable.
		if (trackInfo != null) {
			outerInstance.trackInfoArtist = trackInfo.artist;
			outerInstance.trackInfoAlbum = trackInfo.album;
			outerInstance.trackInfoYear = trackInfo.year;
		} else {
			outerInstance.trackInfoArtist = "";
			outerInstance.trackInfoAlbum = "";
			outerInstance.trackInfoYear = "";
		}
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;
		outerInstance.trackInfoScrollY = 0;
		outerInstance.showingTrackInfo = true;
		outerInstance.showDialog(2);
	}
}
