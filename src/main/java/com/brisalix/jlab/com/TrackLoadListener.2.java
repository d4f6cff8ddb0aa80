package com.brisalix.jlab.com;

/**
 * Forwards parser results for one item to the owning Audio77320.
 */
final class TrackLoadListener implements MetadataFetchTask.LoadListener {
	final Audio77320 outerInstance;
	final AudioItem item;
	
	TrackLoadListener(Audio77320 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outerInstance.showTrackInfo(item, metadata);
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
