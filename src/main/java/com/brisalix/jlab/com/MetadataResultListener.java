/*
 * Passes one item's metadata fetch results to the Audio140419 that asked for them. A loaded result
 * goes to showStreamTrackInfo together with the item it was fetched for, so the owner knows which
 * track it belongs to. An error with code -3 or -1 stores the returned HTML in the owner's
 * lastBadHtml field, replacing any earlier value.
 */
package com.brisalix.jlab.com;

/**
 * Forwards parser results for one item to the owning Audio140419.
 */
final class MetadataResultListener implements MetadataFetchTask.LoadListener {
	final Audio140419 outerInstance;
	final AudioItem item;
	
	MetadataResultListener(Audio140419 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outerInstance.showStreamTrackInfo(item, metadata);
	}
	
	@Override
	public final void onLoadError(String html, int errno) {
		// Only these two error codes keep the returned HTML. All other codes are ignored.
		switch (errno) {
			case -3:
			case -1:
				outerInstance.lastBadHtml = html;
		    	break;
		}
	}
}
