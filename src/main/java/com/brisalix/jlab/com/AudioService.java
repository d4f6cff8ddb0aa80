/*
 * Plays the current track of a Playlist with one MediaPlayer at a time, takes commands as intents
 * in onStartCommand, and reports state, track, title, position and errors as local broadcasts. A
 * PLAY for a playlist the service does not hold is parked: it fires the caller's load intent,
 * waits for the manager's PLAYLIST_LOADED broadcast, then takes the playlist from a static slot
 * that the manager fills under the class lock. playCurrent builds the player and calls
 * prepareAsync, onPrepared starts it, onCompletion advances the playlist, and onError ends in
 * fail, which stops and broadcasts ERROR.
 */
package com.brisalix.jlab.com;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with the platform's MediaPlayer: asset tracks from the app's assets,
 * remote files and live streams from their URLs. The screens bind to it and also start it, so
 * that playback goes on after they unbind; they drive it with the actions of get*Action() and
 * follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync until onPrepared. The names go out through
     * name() in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * Actions, broadcasts and extras are built by appending a name to these prefixes, so a
     * screen's intent filters must use exactly these strings, as in ACTION + "PLAY".
     */
    private static final String ACTION = "com.brisalix.jlab.com.audio.action.";
    private static final String BROADCAST = "com.brisalix.jlab.com.broadcast.";
    private static final String EXTRA = "com.brisalix.jlab.com.extra.";
    /**
     * The cache that the screens select for what is playing now.
     */
    private static final String NOW_PLAYING_CACHE = "audio_cache.dat";

    /**
     * The playlist that a playlist manager loaded last, kept for a play request that waits for it.
     */
    private static Playlist loadedPlaylist;

    /**
     * A start offset in milliseconds for the next track that starts; 0 starts at the beginning.
     */
    public int startPosition;

    /**
     * Set in onCreate. Every broadcast and the load receiver go through it, so nothing here may
     * broadcast before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new player is made for each track, and the old one is released first. It is null while
     * stopped.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Kept in step with playlist.repeatMode: setPlaylist copies it from the playlist, and
     * setRepeatMode writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * Set only for non-asset tracks, so it keeps a stale value while an asset plays; isStreaming
     * checks isAsset for that reason.
     */
    private volatile boolean streaming;
    private String nowPlayingText = "";
    /**
     * A play request that waits for its playlist to be loaded: the track and the playlist's id.
     */
    private int pendingIndex = -1;
    /**
     * Non-null only while loadReceiver is registered. stopWaitingForPlaylist clears it together
     * with pendingIndex.
     */
    private String pendingPlaylistId;
    private BroadcastReceiver loadReceiver;

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just read.
     */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        // Only one playlist is held, so a load that is not yet taken is overwritten by the next
        // one.
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist that its expansion
     * replaces; a kept copy of that playlist is out of date.
     */
    static synchronized void onPlaylistExpanded(Playlist source) {
        // Compares ids, so expanding some other playlist leaves the kept one in place.
        if (loadedPlaylist != null && source != null && TextUtils.equals(loadedPlaylist.id, source.id)) {
            loadedPlaylist = null;
        }
    }

    /**
     * Hands over the kept playlist only when its id matches, and empties the slot, so each loaded
     * playlist is taken at most once. A playlist with another id stays in the slot.
     */
    private static synchronized Playlist takeLoadedPlaylist(String id) {
        Playlist playlist = loadedPlaylist;
        if (playlist != null && TextUtils.equals(playlist.id, id)) {
            loadedPlaylist = null;
            return playlist;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            // Needs a non-empty playlist. Whatever index previous() leaves is played again from
            // the start, or from startPosition.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrent();
            }
        }
        // After the process is killed, the system does not recreate the service, so playback never
        // resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also drops a waiting play request, so its receiver is unregistered before the service
        // goes.
        releasePlayer();
        stopWaitingForPlaylist();
        super.onDestroy();
    }

    /**
     * PLAY with a track index plays that track of the playlist; a paused track resumes. Without
     * the playlist it names, the service has the playlist loaded through the intent's load intent
     * and plays the track once the playlist manager reports it loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Remembered so the resume check below can tell whether the playlist was just swapped; a
        // resume only applies to the same playlist.
        Playlist previous = playlist;
        // The playlist is swapped only when PLAYLIST_ID names a different one. For example, while
        // playlist a plays, a PLAY for b takes b from the slot, or else waits for it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = takeLoadedPlaylist(playlistId);
            if (loaded != null) {
                setPlaylist(loaded);
            } else {
                // The current track keeps playing until the awaited playlist arrives.
                waitForPlaylist(intent, playlistId, index);
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        // Example: paused at track 2, a PLAY with index 2 or -1 resumes at the same spot, while a
        // PLAY with index 3 starts track 3 afresh.
        if (playlist == previous && state == PlaybackState.Paused
                && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The index is not range-checked here. If getCurrentItem then yields null, playCurrent
        // stops.
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        playCurrent();
    }

    private void waitForPlaylist(Intent intent, final String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without both extras the request is dropped and nothing plays.
        if (loadIntent == null || prefix == null) {
            return;
        }
        // Only one request waits at a time; a new one replaces the old one.
        stopWaitingForPlaylist();
        pendingIndex = index;
        pendingPlaylistId = playlistId;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // The broadcast carries no playlist, so it is fetched by id from the static slot.
                // If the slot holds another playlist, or was cleared by onPlaylistExpanded, the
                // broadcast is ignored and the wait goes on.
                Playlist playlist = takeLoadedPlaylist(pendingPlaylistId);
                if (playlist != null) {
                    // Copied first, because stopWaitingForPlaylist resets pendingIndex to -1.
                    int track = pendingIndex;
                    stopWaitingForPlaylist();
                    setPlaylist(playlist);
                    playlist.setCurrentIndex(track != -1 ? track : 0);
                    playCurrent();
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        // A local broadcast that carries CATEGORY_DEFAULT, as this file's own broadcasts do,
        // matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // Sent after the receiver is registered, so a quick reply is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaitingForPlaylist();
        }
    }

    private void stopWaitingForPlaylist() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        pendingIndex = -1;
        pendingPlaylistId = null;
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Only one player exists at a time; the old one is released before the new one is made.
        releasePlayer();
        // Set before the data source is set, so that fail and onError can name the track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3". An empty folder uses
                // the uri alone.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track kept in the now-playing cache plays from its file.
                AudioCacheMap cache = AudioCacheService.findCache(NOW_PLAYING_CACHE);
                String path = cache != null && cache.isDownloaded(item.uri) ? cache.getFullPath(item.uri) : null;
                // The track streams from its URL when there is no cache, the track is not
                // downloaded, or the file is missing.
                streaming = path == null || !new File(path).isFile();
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // Listeners get the title and TRACK_CHANGED before Preparing. prepareAsync returns at once
        // and onPrepared follows later.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored, and the track starts
        // once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Avoids a second STATE_CHANGED when already stopped, though the empty title is still
        // broadcast every time.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText("");
    }

    private void fail(String message) {
        // Listeners see Stopped before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Used by one track only, then reset. For example, 30000 starts the next prepared track 30
        // seconds in.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track: the repeat mode decides whether the same, the next or no track plays.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem != null ? currentItem.uri : "");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries a copy of the state, for screens that read the playlist.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands the service a playlist; the service plays from it and shares its current index.
     */
    public void setPlaylist(Playlist playlist) {
        // Does not touch the track now playing; the next playCurrent plays from the new playlist.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With false, the service starts or resumes nothing on its own: a play request that waits
     * for its playlist is dropped. True leaves such a request waiting.
     */
    public void setAutoPlay(boolean autoPlay) {
        // True changes nothing.
        if (!autoPlay) {
            stopWaitingForPlaylist();
        }
    }

    /**
     * The track being played; null when stopped. Safe to call from any thread.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The length of the track in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        // Gives -1 while Preparing or Stopped, because the player is not ready then.
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * The position in the track in milliseconds, -1 when there is none.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // POSITION_CHANGED carries the requested position, not the one the player lands on.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * True when a track is ready, playing or paused, so its duration and position mean something.
     */
    public boolean hasTrack() {
        // False while Preparing, although the player exists then.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current track comes over the network rather than from the app or the cache.
     */
    public boolean isStreaming() {
        // Read once, so a concurrent stop cannot null it between the two checks.
        AudioItem item = currentItem;
        return item != null && !item.isAsset() && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // onStartCommand compares against these same strings, so a screen's intents must use them.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
