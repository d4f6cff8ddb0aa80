/*
 * Static switches for the cache: two are fixed at true, and one checks storage on every call.
 */
package com.brisalix.jlab.com;

import android.os.Environment;

/**
 * The download cache settings that the screens' cache sync and AudioCacheService read.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded files are kept, so their items stay marked as present.
     */
    static boolean isKeepCached() {
        return true;
    }

    /**
     * Downloads left queued are started again when the screen syncs its cache.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The cache can keep files only while external storage is there to hold them.
     */
    static boolean readyToSave() {
        // Storage mounted read-only counts as not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
