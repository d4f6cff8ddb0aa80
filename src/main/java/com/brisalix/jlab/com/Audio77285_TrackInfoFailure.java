/*
 * Ends a track info request on Audio77285 that yields nothing. run removes dialog 3 and shows the
 * unable_to_get_track_info string, with the activity serving as the Context.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77285_TrackInfoFailure implements Runnable
{
    final Audio77285 activity;

    Audio77285_TrackInfoFailure(final Audio77285 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
