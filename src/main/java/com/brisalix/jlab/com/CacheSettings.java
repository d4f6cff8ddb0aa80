package com.brisalix.jlab.com;

/**
 * The download cache settings that the screens' cache sync reads.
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
}
