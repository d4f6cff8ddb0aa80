/*
 * Single-method callback that hands the result of a finished tag lookup back to its caller.
 */
package com.brisalix.jlab.com;

/**
 * Receives the tags that a task read, on the main thread; null when it read none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
