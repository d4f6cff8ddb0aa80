/*
 * Ends a track info request on Audio77283 that yields nothing: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast with the activity as Context.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77283_TrackInfoFailure implements Runnable {
    final Audio77283 outer;

    Audio77283_TrackInfoFailure(Audio77283 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
