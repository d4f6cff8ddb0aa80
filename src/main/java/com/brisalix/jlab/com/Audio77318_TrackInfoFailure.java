/*
 * Removes dialog 3 of Audio77318, then shows the unable_to_get_track_info string as a long toast,
 * using the activity as the Context.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

final class Audio77318_TrackInfoFailure 
    implements Runnable {
    
    Audio77318_TrackInfoFailure(Audio77318 audio) {
        super();
		this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
    
    
    final Audio77318 audio;
    
} // Audio77318_TrackInfoFailure
