/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, chosen by the
 * action string of each incoming intent, and reports every outcome as a local broadcast carrying
 * filename, playlist id or status extras. Each status change is also written to a private
 * SharedPreferences file, so the static helpers can read it from any context without binding. The
 * static currentPlaylist holds the last loaded or expanded playlist, and expand and save both work
 * on it, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand on the main thread, through volatile fields the worker checks after each step.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142874_PlaylistManager extends IntentService {

    private static final String EXTENDED_DATA_STATUS =
            "com.brisalix.jlab.com.PlaylistManager.extra.STATUS";

    private static final String EXTENDED_DATA_FILENAME =
            "com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";

    private static final String EXTENDED_DATA_PLAYLIST_ID =
            "com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";

    public static String getPrefix() {
        return "com.brisalix.jlab.com.Audio142874.PlaylistManager.";
    }

    private static final String ACTION_LOAD =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.action.LOAD";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_EXPAND =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.action.EXPAND";

    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.action.SAVE";

    private static final String ACTION_PLAYLIST_SAVED =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.action.CANCEL";

    private static final String ACTION_ERROR =
            "com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError reads this field, not
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander are kept in fields so onStartCommand and onDestroy can mark the work in
     * progress as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio142874_PlaylistManager() {
        super(Audio142874_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit; without this extra
     * onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio142874_PlaylistManager.class);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * age check passes, otherwise null. Example: maxAge 86400000 and a timestamp two days old
     * gives audioAge 172800000, which is above maxAge, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is also STALE. A loader that
     * fails without throwing returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so however long opening takes is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long audioAge = now - loader.timestamp;
                    if ((maxAge > 0L) && (audioAge < 0L || audioAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // playlist not too old
                        Playlist p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the caller sets
                        // currentPlaylist or sends its broadcast.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;

    }

    /**
     * Null or empty input is rejected with ERROR_SAVING and an error broadcast. Otherwise a new
     * loader wraps p and replaces the loader field, and success is announced with PLAYLIST_SAVED
     * carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING tells onDestroy to leave this loader alone, so stopping the service does not
            // cancel a save in progress.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTENDED_DATA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the worker's progress even from another
     * component; returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.brisalix.jlab.com.Audio142874.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        }
        return s;
    }

    // Keeps the status in shared preferences so other components can query it
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError, called right after setStatus in every
        // error path, puts this.status into its intent.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.brisalix.jlab.com.Audio142874.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for missing
     * extras; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The broadcast manager must exist before any intent is handled; onCreate runs before
     * onStartCommand, so every handler can use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only if the status is not SAVING, so a save can finish while a load
     * is stopped; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTENDED_DATA_FILENAME);
                long maxAge = intent.getLongExtra(
                        "com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and wins over the result,
                    // so a playlist loaded just before a cancel is dropped and currentPlaylist
                    // stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = p;
                            bcastIntent.putExtra(EXTENDED_DATA_FILENAME,
                                    filename);
                            bcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID,
                                    p.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without
                        // throwing.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTENDED_DATA_STATUS, status
                                .name());
                        bcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids come from intent extras, keeping its id, name, description,
                // link, author and category.
                boolean sae = false;
                String filename = null;
                setStatus(PlaylistStatus.EXPANDING);
                p = currentPlaylist;
                Playlist original = p;
                String playlistID = null;
                if (p != null) {
                    playlistID = p.id;
                    int filesResID =
                            intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID =
                            intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResID =
                            intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResID =
                            intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    filename =
                            intent.getStringExtra(EXTENDED_DATA_FILENAME);
                    // A null filename passes this check as well, since only the empty string is
                    // excluded; savePlaylist later rejects null with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        sae =
                                intent.getBooleanExtra(
                                        "com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    // A cancel that arrived before expansion starts ends the intent at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                        return;
                    } else if (p != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(p.id,
                                            p.name);
                            if (expander != null) {
                                String[] files =
                                        res.getStringArray(filesResID);
                                String[] titles =
                                        res.getStringArray(titlesResID);
                                String[] descriptions =
                                        res.getStringArray(descsResID);
                                String[] types =
                                        res.getStringArray(trackTypesResID);
                                expander.description = p.description;
                                expander.link = p.link;
                                expander.author = p.author;
                                expander.category = p.category;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, types, matching the four resource ids read above.
                                p =
                                        expander.expand(files, titles,
                                                descriptions, types)
                                                .build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                    // Expander cancellation is checked after expand returns, so a cancel during
                    // expansion discards the built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the original playlist from before expansion,
                        // while currentPlaylist below becomes the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (p != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            bcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID,
                                    p.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED, and the status moves on from
                        // EXPANDED to SAVING.
                        if (sae) {
                            savePlaylist(p, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename =
                        intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // Saves currentPlaylist as it is now, so a null playlist or an empty or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}
