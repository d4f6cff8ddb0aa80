/*
 * Turns a millisecond count into a clock-style string, dropping any part of a second, with
 * Locale.US so the digits never depend on the device language.
 */
package com.brisalix.jlab.com;

import java.util.Locale;

/**
 * Formats track times for the player's labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The modulo keeps minutes below 60 in the h:mm:ss form; for example, 3,725,000 ms is 3725
        // s, which gives 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
