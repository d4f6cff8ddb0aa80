/*
 * Runnable that closes a failed track-info attempt on the Audio77282 screen: dialog 3 is removed
 * and a toast reports that track info could not be fetched.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77282_TrackInfoFailure implements Runnable {
    final Audio77282 activity;

    Audio77282_TrackInfoFailure(Audio77282 activity) {
        this.activity = activity;
    }

    /**
     * Dismisses dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
