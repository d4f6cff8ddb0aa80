/*
 * Loads a saved AudioCacheMap on IntentService's worker thread and reports the outcome by local
 * broadcast. The file name comes from the request, and the same name is used to register the map
 * with AudioCacheService. The reply's action is the common prefix plus the result word. It carries
 * the filename and MERGE_AND_DELETE flag back, so the receiver knows which request it answers.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app-private file FILENAME, registers it under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.brisalix.jlab.com.extra.FILENAME";
    private static final String EXTRA_MERGE = "com.brisalix.jlab.com.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerCache runs only after a complete read, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a successful load sends
        // com.brisalix.jlab.com.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.brisalix.jlab.com.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no MERGE_AND_DELETE extra.
        broadcast.putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
