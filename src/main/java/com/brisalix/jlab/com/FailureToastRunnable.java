/*
 * Closes dialog 3 on Audio140419 and shows a long toast with the unable_to_get_track_info message.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class FailureToastRunnable implements Runnable {
	final Audio140419 outerInstance;
	
	FailureToastRunnable(Audio140419 outerInstance) {
		this.outerInstance = outerInstance;
	}
	
	@Override
	public final void run() {
		outerInstance.removeDialog(3);
		Toast.makeText(outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
