/*
 * Opens dialog 2 on the Audio144909 screen for one item without any fetched tags. It removes
 * dialog 3, clears pendingTask and pendingItem, fills title and description from the item, blanks
 * the other fields and resets the scroll to 0.
 */
package com.brisalix.jlab.com;

final class Audio144909_TrackInfoFallback implements Runnable {

	final AudioItem item;

	Audio144909_TrackInfoFallback(Audio144909 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio144909 audio;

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
	}

}
