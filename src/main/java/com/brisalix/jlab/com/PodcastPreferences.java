/*
 * Answers player settings for the app; the player type is fixed and does not depend on the
 * context.
 */
package com.brisalix.jlab.com;

import android.content.Context;

/**
 * The player settings of the app.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The screens stream their tracks.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
