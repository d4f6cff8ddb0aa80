package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77285_TrackInfoFailure implements Runnable
{
    final Audio77285 this$0;

    Audio77285_TrackInfoFailure(final Audio77285 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
