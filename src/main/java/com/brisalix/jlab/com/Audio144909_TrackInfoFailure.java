/*
 * Run when track info cannot be fetched: it removes dialog 3 from the Audio144909 screen and shows
 * a long toast saying so.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio144909_TrackInfoFailure implements Runnable {

	Audio144909_TrackInfoFailure(Audio144909 audio) {
		super();
		this.audio = audio;
	}

	final Audio144909 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
