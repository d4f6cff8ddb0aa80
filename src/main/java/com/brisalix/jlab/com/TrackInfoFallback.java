package com.brisalix.jlab.com;

/**
 * Fallback that clears the track info fields and shows the track info dialog
 * with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable {

	final Audio77246 owner;
	final AudioItem item;

	TrackInfoFallback(Audio77246 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
