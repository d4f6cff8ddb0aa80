/*
 * Takes the tags read for one item and opens dialog 2 on the Audio144909 screen. Dialog 3 is
 * removed, pendingTask and pendingItem are cleared, and the info fields are filled from the item
 * and the tags. Shoutcast is always blank, and the scroll is reset to 0 so the dialog starts at
 * its top.
 */
package com.brisalix.jlab.com;

final class Audio144909_TrackInfoListener implements TrackInfoCallback {

	final AudioItem item;

	Audio144909_TrackInfoListener(Audio144909 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio144909 audio;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank rather than
		// null.
		if (trackinfo == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
