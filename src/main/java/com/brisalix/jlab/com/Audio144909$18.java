package com.brisalix.jlab.com;

final class Audio144909$18 implements Runnable {

	final AudioItem item;

	Audio144909$18(Audio144909 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		this.item = audioitem;
	}

	final Audio144909 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshIndicator();
		audio.updateTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
