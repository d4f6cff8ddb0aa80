/*
 * Callback through which an AudioCacheMap reports the new state of one of its items, named by its
 * key.
 */
package com.brisalix.jlab.com;

/**
 * Hears every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void callback(String key, CacheItem.CacheState status);
}
