/*
 * Runnable for the Audio77281 screen that ends a track-info attempt by removing dialog 3 and
 * telling the user with a toast. It changes no other state on the screen.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

//Reports that track info could not be fetched
final class Audio77281_TrackInfoFailure implements Runnable {
	final Audio77281 audio;
    
	Audio77281_TrackInfoFailure(final Audio77281 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the failure is reported only as a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
