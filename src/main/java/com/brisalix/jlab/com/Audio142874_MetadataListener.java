/*
 * Relays the outcome of one metadata fetch back to its Audio142874 screen. Loaded metadata goes to
 * showTrackInfo together with the item captured at construction.
 */
package com.brisalix.jlab.com;

/**
 * Keeps the failure text for codes -1 and -3 only; other codes are ignored.
 */
final class Audio142874_MetadataListener implements MetadataFetchTask.LoadListener {

	final AudioItem item;

	Audio142874_MetadataListener(Audio142874 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio142874 audio;

	@Override
	public final void onLoadError(String s, int i) {
		switch (i) {
		case -1:
		case -3:
			audio.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

}
