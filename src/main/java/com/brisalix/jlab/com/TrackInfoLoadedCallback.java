/*
 * When track info arrives, removes dialog 3, clears the owner's pending task and item, copies the
 * item's title and description plus the info's artist, album and year into the owner's fields,
 * then shows dialog 2 from the top.
 */
package com.brisalix.jlab.com;

/**
 * Callback that fills the track info fields from a TrackInfo and shows the
 * track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio77246 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio77246 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo globalTrackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		// A null info leaves artist, album and year empty strings rather than null, as the
		// fallback path does.
		if (globalTrackInfo != null) {
			owner.trackArtist = globalTrackInfo.artist;
			owner.trackAlbum = globalTrackInfo.album;
			owner.trackYear = globalTrackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
