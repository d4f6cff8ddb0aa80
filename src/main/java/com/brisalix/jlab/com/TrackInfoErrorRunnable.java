package com.brisalix.jlab.com;

import android.widget.Toast;

/**
 * Closure that removes the wait dialog and reports that track information
 * could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio77246 owner;

	TrackInfoErrorRunnable(Audio77246 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed and a toast shown. Dialog 2 is never shown here.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
