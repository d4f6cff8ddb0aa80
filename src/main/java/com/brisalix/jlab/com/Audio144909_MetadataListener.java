/*
 * Relays the outcome of one metadata fetch back to its Audio144909 screen. Loaded metadata goes to
 * showTrackInfo together with the item captured at construction.
 */
package com.brisalix.jlab.com;

/**
 * Keeps the failure text for codes -1 and -3 only; other codes are ignored.
 */
final class Audio144909_MetadataListener implements MetadataFetchTask.LoadListener {

	Audio144909_MetadataListener(Audio144909 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio144909 audio;

	final AudioItem item;

	@Override
	public final void onLoadError(String s, int i) {
		switch (i) {
		case -1:
		case -3:
			audio.lastHtml = s;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

}
