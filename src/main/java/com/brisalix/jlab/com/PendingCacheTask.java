package com.brisalix.jlab.com;

/**
 * The download cache as a screen holds it while it is bound: AudioCacheService.
 */
public interface PendingCacheTask {
}
