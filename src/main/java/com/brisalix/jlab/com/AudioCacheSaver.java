/*
 * Saves a registered AudioCacheMap to disk while holding a foreground notification. onStartCommand
 * enters the foreground and then hands the intent to IntentService's queue. onHandleIntent, on the
 * worker thread, looks the map up in AudioCacheService by the FILENAME extra and writes it with
 * writeTo. It broadcasts SAVED or ERROR locally with the filename, then leaves the foreground.
 * AudioCacheUpdater shares this notification builder.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, in the
 * foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.brisalix.jlab.com.extra.FILENAME";
    private static final String BROADCAST = "com.brisalix.jlab.com.AudioCacheSaver.broadcast.";
    /**
     * AudioCacheUpdater uses NOTIFICATION_ID + 1, so both services can be in the foreground at
     * once without replacing each other's notification.
     */
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before super.onStartCommand: a service started by startForegroundService has
        // to call startForeground within a short time, or the system stops it.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a cache file service at work in the foreground.
     */
    static Notification workNotification(Context context) {
        // On Android 8 and later, posting this notification needs a channel with the id
        // audio_cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives a null filename, which is passed to findCache as is.
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Starts as ERROR, so both a map that is not registered and a failed write report ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
