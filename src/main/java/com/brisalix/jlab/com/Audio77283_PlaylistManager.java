/*
 * Runs playlist work as a queued service: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from string-array resources using the last loaded one, and SAVE writes the current
 * playlist back to a file. Intents are handled one at a time on the IntentService worker thread,
 * except CANCEL, which onStartCommand catches on the main thread to flag and stop the current
 * loader or expander. The static lastPlaylist carries the result from one action to the next, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each stage records its status
 * in shared preferences, which the static query methods read, and reports outcomes as local
 * broadcasts.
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

/**
 * IntentService that loads, expands and saves one playlist per queued intent on its worker thread.
 * Results go out as local broadcasts, and the status is also stored in shared preferences so other
 * components can read it through getStatus.
 */
public class Audio77283_PlaylistManager extends IntentService {
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * belongs to this instance, so a service recreated after stopSelf starts uncancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use are kept in fields so onStartCommand and onDestroy can flag
     * them as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;
    /**
     * Static, so the last loaded or expanded playlist outlives any one service instance and is
     * shared with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it to report which
     * stage ended.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio77283_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio77283_PlaylistManager");
        // Only the field is set here; shared preferences keep whatever status an earlier instance
        // wrote until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; without this extra onHandleIntent
     * would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.LOAD", null, context, Audio77283_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null unless the file opened, was not cancelled or failed, and passed the age check;
     * each outcome sets its own status, while a cancelled or failed loader leaves the LOADING
     * status set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        Playlist playlist = null;
        this.currentLoader = new Playlist.PlaylistLoader();
        if (this.currentLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                this.currentLoader.open(this, filename);
                if (!this.currentLoader.isCancelled() && !this.currentLoader.isFailed()) {
                    // For example, a file stamped one hour ago gives an age of 3,600,000 ms, which
                    // passes a one-day max age of 86,400,000 ms and yields FRESH.
                    final long ageMillisecs = now - this.currentLoader.timestamp;
                    // A positive max age rejects files older than it or dated in the future
                    if (maxAgeMillisec <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisec)) {
                        playlist = this.currentLoader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in lastPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences, so any component can ask without the service
     * instance; an absent key gives UNKNOWN, and a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brisalix.jlab.com.Audio77283.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String s = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * prefix without the Audio77283 part.
     */
    public static String getPrefix() {
        return "com.brisalix.jlab.com.Audio77283.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio77283_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * A null or empty filename or no playlist ends with ERROR_SAVING and an error broadcast rather
     * than an exception.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist to write it, and it replaces currentLoader, so
        // onDestroy sees it while the status is SAVING.
        this.currentLoader = new Playlist.PlaylistLoader(playlist);
        if (this.currentLoader == null) {
            return;
        }
        try {
            this.currentLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
            // Receivers get only the filename; the saved playlist stays reachable through
            // getCurrentPlaylist.
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk when this returns and getStatus
     * from another component sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brisalix.jlab.com.Audio77283.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which stage failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.ERROR");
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
        return Audio77283_PlaylistManager.lastPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they reflect the last write
     * by any instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = getStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = getStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be set before onHandleIntent runs,
        // which the service lifecycle ensures.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader while the status is SAVING is not marked cancelled, so a save in progress keeps
        // its state; only a running or pending loader is flagged.
        if (this.status != PlaylistStatus.SAVING && this.currentLoader != null && (this.currentLoader.isRunning() || this.currentLoader.isPending())) {
            this.currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.currentExpander != null && (this.currentExpander.isPending() || this.currentExpander.isRunning())) {
            this.currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD flow: validate the filename, load, check for cancellation, then broadcast either
        // not-loaded with the status or loaded with the playlist id.
        if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
            // When the extra is absent the default is one day in milliseconds; createLoadIntent
            // always sets 0 instead.
            final long maxAgeMillis = intent.getLongExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // Any of three flags counts as cancellation, including an expander left cancelled by
            // an earlier EXPAND on this instance.
            if (this.cancelled || (this.currentLoader != null && this.currentLoader.isCancelled()) || (this.currentExpander != null && this.currentExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status here tells receivers why nothing loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so a receiver calling getCurrentPlaylist gets this
                // playlist.
                Audio77283_PlaylistManager.lastPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
        }
        else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a playlist in lastPlaylist from an earlier LOAD or setCurrentPlaylist;
            // with none it reports ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist lastPlaylist = Audio77283_PlaylistManager.lastPlaylist;
            if (lastPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is captured up front so error broadcasts name the playlist being expanded
            // even after lastPlaylist changes.
            final String playlistId = lastPlaylist.id;
            Playlist playlist = null;
            final int filesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
            // Only an empty string disables saving here; with a null filename and the flag true,
            // savePlaylist runs and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, lastPlaylist.id);
                return;
            }
            else if (lastPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander takes id and name from the current playlist, and the next lines
                    // copy the remaining metadata so the built playlist keeps it.
                    this.currentExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                    if (this.currentExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.currentExpander.description = lastPlaylist.description;
                        this.currentExpander.category = lastPlaylist.category;
                        this.currentExpander.author = lastPlaylist.author;
                        this.currentExpander.link = lastPlaylist.link;
                        playlist = this.currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL that arrived during expand wins over any result built.
            if (this.currentExpander != null && this.currentExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist from before expansion; lastPlaylist is
                // replaced with the expanded one only afterwards.
                AudioService.onPlaylistExpanded(lastPlaylist);
                if (playlist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio77283_PlaylistManager.lastPlaylist = playlist;
                    expandedIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    // Saving runs after the expanded broadcast, so SAVED or ERROR_SAVING
                    // overwrites the EXPANDED status.
                    this.savePlaylist(playlist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever lastPlaylist holds at this point in the queue, which may be the
            // result of a preceding LOAD or EXPAND.
            this.savePlaylist(Audio77283_PlaylistManager.lastPlaylist, intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent would only see it after
        // the current work finishes; the intent is still passed on and later matches no action
        // branch.
        if (intent != null && "com.brisalix.jlab.com.Audio77283.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.currentLoader != null) {
                this.currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.currentExpander != null) {
                this.currentExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancellation for any
            // loader or expander still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
