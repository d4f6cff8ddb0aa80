/*
 * Run when track info cannot be fetched: it removes dialog 3 from the Audio142874 screen and shows
 * a long toast saying so.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio142874_TrackInfoFailure implements Runnable {

	Audio142874_TrackInfoFailure(Audio142874 audio) {
		super();
		this.audio = audio;
	}

	final Audio142874 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
