package com.brisalix.jlab.com;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads, and the
 * ad container stays empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load an ad into the container, which may be null.
     */
    static void load(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen comes back.
     */
    static void refresh() {
    }
}
