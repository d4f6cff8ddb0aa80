/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and clearing
 * the pending metadata request. The other track fields are left empty.
 */
package com.brisalix.jlab.com;

final class FallbackInfoRunnable implements Runnable {
	final Audio140419 outerInstance;
	final AudioItem item;
	
	FallbackInfoRunnable(Audio140419 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outerInstance.removeDialog(3);
		outerInstance.pendingMetadataTask = null;
		outerInstance.pendingItem = null;
		outerInstance.trackInfoTitle = item.title;
		outerInstance.trackInfoArtist = "";
		outerInstance.trackInfoAlbum = "";
		outerInstance.trackInfoYear = "";
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;
		// The scroll position is reset so the new info is shown from its top.
		outerInstance.trackInfoScrollY = 0;
		outerInstance.showingTrackInfo = true;
		outerInstance.showDialog(2);
	}
}
