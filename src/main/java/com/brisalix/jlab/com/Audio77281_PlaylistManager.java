/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step writes a status to shared preferences under
 * "STATUS", so the static helpers can report progress to other components, and each outcome is
 * announced through local broadcasts built from getPrefix(). A loaded or expanded playlist is kept
 * in a static field shared across service instances, and EXPAND and SAVE work on whatever LOAD or
 * setCurrentPlaylist left there, so an EXPAND with no current playlist ends in ERROR_EXPANDING.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags that the worker
 * checks after loading or expanding.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77281_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each operation; volatile because
     * onStartCommand and onDestroy read it on the main thread to cancel it while the worker thread
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Expander for the current EXPAND, cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared in this class, so an instance that saw CANCEL reports
     * later loads as CANCELLED_LOADING and ends later expansions early.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is visible to the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;

    public Audio77281_PlaylistManager() {
        super("Audio77281_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the age check because
     * loadPlaylist enforces only positive ages; the one-day default in onHandleIntent applies only
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.LOAD", null, context, Audio77281_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader ends cancelled or failed (status left as set by the caller),
     * when the file is stale (STALE), or when reading throws (NOT_FOUND or ERROR_LOADING).
     * Otherwise it converts the file, marks FRESH and tells AudioService. Example: with a max age
     * of 86400000 and a file stamped 90000000 ms before now, the age exceeds the maximum and the
     * result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            PlaylistStatus errorStatus;
            try {
                // Sampled before open, so time spent reading the file does not count toward its
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.fileStore.open(this, filename);
                if (!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
                    long age = currentTimeMillis - this.fileStore.timestamp;
                    // a positive maximum age rejects files that are older or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.fileStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the worker see its
     * progress; UNKNOWN when nothing is stored. The stored string comes from setStatus, which
     * writes enum names that valueOf can parse.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisalix.jlab.com.Audio77281.PlaylistManager", 0);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Combined with suffixes such as "broadcast.ERROR" to form broadcast action names.
     */
    public static String getPrefix() {
        return "com.brisalix.jlab.com.Audio77281.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or empty filename fails at once with ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a fresh loader and saved; success marks SAVED and
     * broadcasts PLAYLIST_SAVED with the filename, while an IOException falls through to the error
     * lines after the catch.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.PlaylistLoader(playlist);
        if (this.fileStore == null) {
            return;
        }
        try {
            this.fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            // This return keeps a successful save from reaching the ERROR_SAVING lines below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so getStatus callers see the new value before the
     * worker moves on.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.brisalix.jlab.com.Audio77281.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Derived from the persisted status, so any component holding a ContextWrapper can ask.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = getStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = getStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, which must exist before
        // onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone; only a running or pending load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isRunning() || this.fileStore.isPending())) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts true and is cleared only when there is no expander or it was not cancelled.
        boolean expansionCancelled = true;
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent notLoadedIntent;
            if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to one day in milliseconds.
                long maxAgeMillis = intent.getLongExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the result: even a loaded playlist is dropped with
                // CANCELLED_LOADING if the flag, the loader or a leftover expander reports
                // cancellation.
                if (this.cancelled || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status sent here tells why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when the extra is missing.
                int filesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set it reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expand;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expand = null;
                    return;
                } else if (playlist == null) {
                    expand = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expand = null;
                    } else {
                        // The expander gets the id and name, and the remaining metadata is copied
                        // so the expanded playlist keeps it.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.link = playlist.link;
                            // The four string arrays are passed in the order files, titles,
                            // descriptions, track types.
                            expand = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expand = null;
                        }
                    }
                }
                if (this.expander == null || !this.expander.isCancelled()) {
                    expansionCancelled = false;
                }
                if (expansionCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expand != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion; the expanded one
                    // becomes current just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expand != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expand;
                        expandedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the PLAYLIST_EXPANDED broadcast, so the status moves
                    // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expand, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist, which LOAD, EXPAND or
                // setCurrentPlaylist supplies.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME"));
            } else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy; the queued CANCEL does nothing in onHandleIntent. stopSelf
        // then ends the service, which runs onDestroy.
        if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
