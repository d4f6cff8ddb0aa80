/*
 * Relays a MetadataFetchTask result to Audio77318 with the AudioItem it was built for.
 * onMetadataLoaded hands both to showTrackInfo. onLoadError sets lastBadHtml only for two codes,
 * so any other code leaves the earlier value in place.
 */
package com.brisalix.jlab.com;

/**
 * Passes loaded metadata to audio for display with this item.
 */
final class Audio77318_MetadataListener implements MetadataFetchTask.LoadListener {
	
	Audio77318_MetadataListener(Audio77318 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	

	@Override
	public final void onMetadataLoaded(TrackMetadata trackData) {
			audio.showTrackInfo(item, trackData);
	}
	
	
	@Override
	public final void onLoadError(String html            , 
	                     int    responseCode ) {
	    // Only response codes -1 and -3 keep the html. Other codes are ignored.
	    if (responseCode == -1 || responseCode == -3) {
	        audio.lastBadHtml = html;
	    }
	}
	
	
	final Audio77318 audio;
	final AudioItem    item;

} // Audio77318_MetadataListener
