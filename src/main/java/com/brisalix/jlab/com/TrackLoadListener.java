/*
 * Passes loaded metadata, with the item it was fetched for, to the owner's showTrackInfo; on error
 * it keeps the returned HTML only for statuses -3 and -1.
 */
package com.brisalix.jlab.com;

/**
 * OnLoadListener for getting TrackMetadata information and feeding it to
 * showTrackInfo.
 */
final class TrackLoadListener implements MetadataFetchTask.LoadListener {

	final Audio77246 owner;
	final AudioItem item;

	TrackLoadListener(Audio77246 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String html, int status) {
		// Any other status is ignored and leaves lastBadHtml unchanged.
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
