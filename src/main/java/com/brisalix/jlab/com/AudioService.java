package com.brisalix.jlab.com;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * The playlist that a playlist manager loaded last, kept for a play request that arrives
     * without one.
     */
    private static Playlist loadedPlaylist;

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just read.
     */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist that its expansion
     * replaces; a kept copy of that playlist is out of date.
     */
    static synchronized void onPlaylistExpanded(Playlist source) {
        if (loadedPlaylist != null && source != null && android.text.TextUtils.equals(loadedPlaylist.id, source.id)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
