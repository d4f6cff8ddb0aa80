package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77282_TrackInfoFailure implements Runnable {
    final /* synthetic */ Audio77282 this$0;

    Audio77282_TrackInfoFailure(Audio77282 this$0) {
        this.this$0 = this$0;
    }

    /**
     * Dismisses dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
