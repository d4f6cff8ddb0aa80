/*
 * Opens dialog 2 on the Audio142874 screen for one item without any fetched tags. It removes
 * dialog 3, clears the pending task and item, fills title and description from the item, blanks
 * the other fields and resets the scroll to 0.
 */
package com.brisalix.jlab.com;

final class Audio142874_TrackInfoFallback implements Runnable {

	final AudioItem item;

	Audio142874_TrackInfoFallback(Audio142874 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio142874 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingInfoTask = null;
		audio.pendingTrackItem = null;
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
