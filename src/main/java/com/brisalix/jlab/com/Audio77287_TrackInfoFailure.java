/*
 * Closes dialog 3 of Audio77287, then shows the unable_to_get_track_info string as a long toast,
 * using the activity as the Context.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77287_TrackInfoFailure
    implements Runnable {
        final Audio77287 outer;

    Audio77287_TrackInfoFailure(Audio77287 activity) {
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
