/*
 * Forwards the outcome of a MetadataFetchTask lookup for one AudioItem to Audio77283. Loaded
 * metadata goes to showTrackInfo together with the captured item. An error only stores its html in
 * lastFailedHtml.
 */
package com.brisalix.jlab.com;

/**
 * Passes loaded metadata to the activity, along with the item it was requested for.
 */
final class Audio77283_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio77283 outer;
	final AudioItem item;

	Audio77283_MetadataListener(Audio77283 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String html, int code) {
		// Only codes -3 and -1 keep the returned html; other failures are ignored.
		if ((code == -3) || (code == -1))
			outer.lastFailedHtml = html;
	}
}
