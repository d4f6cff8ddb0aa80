/*
 * Marks one key as downloaded in a named cache file and saves that file, under a foreground
 * notification. onHandleIntent uses the map AudioCacheService has registered under the file name,
 * otherwise reads it from disk, or starts an empty map when no file exists. It sets the file name,
 * presence and DOWNLOADED status, then writes the map back. The result goes out as a local SAVED
 * or ERROR broadcast.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: KEY is marked downloaded to
 * PATH in the map of AUDIO_CACHE_FILENAME, which is saved again. It answers SAVED or ERROR with
 * the request's extras, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.brisalix.jlab.com.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification with the next id, so both services can run in the
        // foreground together.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast and skips stopForeground.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // Only a missing file starts a fresh map; any other read error reaches the outer
                // catch and gives ERROR.
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // This new map has no delete listener and is not registered with
                    // AudioCacheService; it exists only to be written.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last part of PATH is kept, for example /x/AudioCache/ab_y.mp3 becomes
            // ab_y.mp3, because getFullPath rebuilds the folder.
            map.setToFile(key, new File(path).getName());
            map.updatePresence(key, true);
            // On a registered map, setStatus also calls that map's status listener, and here it
            // runs on the worker thread.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writing a registered map also saves any other changes it holds.
            map.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brisalix.jlab.com.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers get AUDIO_CACHE_FILENAME, KEY and PATH
        // back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
