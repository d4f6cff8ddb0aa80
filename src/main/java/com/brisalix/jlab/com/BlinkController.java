/*
 * Repeats a Runnable on the main looper every 500 ms between start and stop. The loop reposts
 * itself only while running, and stop also removes any queued post.
 */
package com.brisalix.jlab.com;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about twice a second until stopped; the player blinks the
 * current time with it while paused.
 */
class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; does nothing while they are running.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
