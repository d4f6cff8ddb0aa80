/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, keeps the
 * resulting playlist in a static field shared by every instance, and reports outcomes as local
 * broadcasts. Cancel requests are handled at once in onStartCommand on the main thread by flagging
 * the active loader or expander, while load, expand and save intents are processed one at a time
 * in onHandleIntent. Each status change is held in a volatile field and also written to shared
 * preferences, so the static helpers can read it without a service instance. Expanding and saving
 * work on the playlist stored by an earlier successful load or expansion.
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

public class Audio77285_PlaylistManager extends IntentService {

    /**
     * Set only after a successful load or expansion, or through setCurrentPlaylist; the expand and
     * save actions read it as their source playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used both as a request extra and as an extra on outgoing broadcasts, so receivers can match
     * a result to the file they asked for.
     */
    static final String EXTRA_FILENAME_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID_KEY = "com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_LOAD_PLAYLIST_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL_PLAYLIST_LOAD_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR_KEY = "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences file where setStatus persists the status and getStatus reads
     * it back.
     */
    static final String STATUS_FILE = "com.brisalix.jlab.com.Audio77285.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for every load and every save, and may be cancelled from the main thread while the
     * worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by the cancel action on the main thread and not cleared afterwards, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio77285_PlaylistManager() {
        super("Audio77285_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * the age is above 0; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD_PLAYLIST_KEY, null, context,
                       Audio77285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    /**
     * Returns null when the loader reports cancelled or failed, when the file is stale, or on an
     * I/O error. Only a fresh playlist is returned and passed to AudioService. For example, with a
     * maximum age of 86,400,000 ms and a file stamped 90,000,000 ms before now, fileAge exceeds
     * the limit and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The time is taken before opening, so the time spent opening does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) return playlist;
            long fileAge = now - loader.timestamp;
            // A negative age, meaning a timestamp after now, is treated as stale as well.
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the save loader, so it is left alone to
        // let the write finish; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_LOAD_KEY.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST_KEY.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true from
                // the start of the job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // When the extra is absent, the default is one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(
                                        EXTRA_MAX_AGE_MILLISECS_KEY,
                                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked even if a playlist came back, so a load cancelled while in progress
                    // is discarded rather than published.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED_KEY);
                            broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY,
                                                       playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_KEY);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // setting a status.
                        broadcast.putExtra(EXTRA_STATUS_KEY,
                                                   status.name());
                        broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST_KEY.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                String playlistId = null;
                String filename = null;
                // A local snapshot, so a later setCurrentPlaylist call does not change which
                // playlist this job expands.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The caller must supply all four array ids; a missing extra gives 0, which is
                    // not a valid resource id for getStringArray.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                    filename =
                        intent.getStringExtra(EXTRA_FILENAME_KEY);
                    /*
                    ** An explicitly empty filename disables saving
                    ** after expanding.
                    */
                    saveAfterExpanding =
                        ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY,
                                               false);
                    // The cancel flag is checked before any resources are read; expander
                    // cancellation during expansion is checked separately after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the old playlist's id and name, and its metadata
                            // is copied over below, so only the track data comes from the
                            // resources.
                            expander =
                                new Playlist.PlaylistExpander(oldPlaylist.id,
                                                              oldPlaylist.name);
                            if (expander != null) {
                                String[] files =
                                    resources.getStringArray(filesResId);
                                String[] titles =
                                    resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                /*
                                ** Carry the old playlist's metadata over.
                                */
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                expander.category = oldPlaylist.category;
                                playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // An expansion cancelled while running is discarded, even if it returned a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_KEY);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY,
                                                   playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread right after the broadcast, moving
                    // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST_KEY.equals(action)) {
                // Saves whatever playlist is currently stored; if none has been loaded, or the
                // filename is null or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                                     intent.getStringExtra(EXTRA_FILENAME_KEY));
            }
            else if (ACTION_CANCEL_PLAYLIST_LOAD_KEY.equals(action)) {
                // Nothing is left to do here, because onStartCommand already acted on the cancel.
                return;
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that the next expand or save action will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Storing the save loader in the loader field lets onDestroy see it, and the SAVING status
     * keeps onDestroy from cancelling it mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED_KEY);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance, and
     * returns UNKNOWN when nothing has been stored yet. Stored values come from setStatus as enum
     * constant names, which is what valueOf needs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name;
        SharedPreferences preferences =
            context.getSharedPreferences(STATUS_FILE,
                                         Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                name =
                   preferences.getString(STATUS_KEY,
                                         PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Uses commit, which writes synchronously, so the persisted status is already in place before
     * the broadcast that follows a status change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
            getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * This and the next two helpers check the persisted status rather than the instance field, so
     * a status such as EXPANDING stays visible until a later setStatus call replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast names begin with this string; the extra keys use a different
     * prefix.
     */
    public static String getPrefix() {
        return "com.brisalix.jlab.com.Audio77285.PlaylistManager.";
    }

    /**
     * Sends the current status name, so callers set the status first; the filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_KEY);
        broadcast.addCategory(
            Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
