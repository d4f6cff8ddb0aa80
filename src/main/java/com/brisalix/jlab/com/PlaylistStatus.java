/*
 * The stages a playlist manager reports for loading, expanding and saving its playlist, including
 * the outcome of each stage.
 */
package com.brisalix.jlab.com;

/**
 * Where a playlist manager is with its playlist. The names are stored in the manager's preferences
 * and sent in its broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
