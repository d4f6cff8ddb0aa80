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
 * A Service for loading, expanding and saving Playlists in a background thread.
 * <p>
 * To load a Playlist, pass an Intent to the LOAD action. To cancel a Playlist
 * that is (or may still be) loading or expanding, pass an Intent to the CANCEL
 * action.
 * <p>
 * The Service broadcasts Intents when a Playlist is successfully LOADED,
 * EXPANDED or SAVED, when a Playlist could not be loaded, and when an error
 * occurs or an operation is cancelled.
 * <p>
 * Several utility methods, such as isLoadingOrExpanding, aid in coordinating with the
 * PlaylistManager.
 */
public class Audio144909_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names below start with this prefix. They are spelled out in full
	 * rather than built from this method.
	 */
	public static String getPrefix() {
		return "com.brisalix.jlab.com.Audio144909.PlaylistManager.";
	}

	// action constants
	public static final String LOAD_ACTION = "com.brisalix.jlab.com.Audio144909.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.brisalix.jlab.com.Audio144909.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.brisalix.jlab.com.Audio144909.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.brisalix.jlab.com.Audio144909.PlaylistManager.action.CANCEL";
	// broadcast constants
	public static final String PLAYLIST_LOADED = "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.ERROR";
	// used with these values in SharedPreferences
	public static final String PLAYLIST_STATUS = "com.brisalix.jlab.com.Audio144909.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	// other extras and defaults
	public static final String FILENAME_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";
	public static final String RESOURCE_FILES_ID_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID";
	public static final String RESOURCE_TITLES_ID_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID";
	public static final String RESOURCE_DESCRIPTIONS_ID_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String RESOURCE_TYPES_ID_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String STATUS_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.STATUS";
	public static final String RESAVE_EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 hours (24 × 60 × 60 × 1000). This applies when a LOAD Intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	// state variables for actions
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so the loaded Playlist outlives this instance. An IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an instance of PlaylistManager.
	 */
	public Audio144909_PlaylistManager() {
		super("Audio144909_PlaylistManager");
	}

	/**
	 * Gets the Intent needed to load the Playlist at
	 * <code>filename</code> in <code>ctx</code>, without checking its age.
	 * 
	 * @param ctx
	 *            the Context from which the Intent will be sent
	 * @param filename
	 *            the name of the Playlist file
	 * @return the Intent needed to load the Playlist
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, ctx, Audio144909_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted.
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

	/**
	 * Loads a Playlist file.
	 * 
	 * @param filename
	 *            the name of the file to load
	 * @param maxAgeMillisecs
	 *            the maximum age of the file in milliseconds
	 * @return the Playlist object that was constructed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the load is cancelled, fails, is stale, is not found or hits an
		// IOException. On cancel or failure without an exception, the status stays LOADING.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				loader.open(this, filename);
				if ((loader.isCancelled() == true) || (loader.isFailed() == true)) {
					// nothing to do -- load cancelled or failed
				} else {
					// The file's age at load time. A negative age means the saved time lies in the
					// future, which is also treated as STALE. With a 86,400,000 ms limit, a file
					// saved 90,000,000 ms earlier is STALE.
					long loadTimeMillisecs = (timeBeforeLoad - loader.timestamp);
					if ((maxAgeMillisecs > 0)
							&& ((loadTimeMillisecs < 0) || (loadTimeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the PLAYLIST_LOADED broadcast is sent from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Get the saved PlaylistStatus from SharedPreferences.
	 * 
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxw.getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus
					.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist.
	 * 
	 * @param playlist
	 *            the Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves <code>newPlaylist</code> to <code>filename</code>. NOTE:
	 * This is a synchronous operation!
	 * 
	 * @param filename
	 *            the Playlist file to save
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null or empty filename writes nothing. It sets ERROR_SAVING and broadcasts an error.
		if ((newPlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in the shared loader field, so a CANCEL arriving now can mark
			// it cancelled. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Gets whether the PlaylistManager is currently expanding.
	 * 
	 * @param ctxw
	 *            the ContextWrapper, used to get access to SharedPreferences
	 * @return whether the PlaylistManager is expanding
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		// Status is read from SharedPreferences, so callers need only a ContextWrapper, not a
		// running instance. EXPANDING counts for isLoadingOrExpanding and isSavingOrExpanding too.
		return (getStatus(ctxw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the PlaylistManager is currently loading or expanding.
	 * 
	 * @param ctxw
	 *            the ContextWrapper, used to get access to SharedPreferences
	 * @return whether the PlaylistManager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets whether the PlaylistManager is currently saving or expanding.
	 * 
	 * @param ctxw
	 *            the ContextWrapper, used to get access to SharedPreferences
	 * @return whether the PlaylistManager is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Calls super.onCreate and gets the LocalBroadcastManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and broadcastError rely on this being set. onCreate runs before any
		// Intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load unless the PlaylistManager is saving, because that
	 * may make the Playlist file invalid, and cancels a running expansion.
	 */
	@Override
	public void onDestroy() {
		// A running write is not cancelled, so a save in progress can finish instead of leaving a
		// partly written file.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// if there is an expander...
		if (expander != null) {
			// ...and it is running, cancel it (We don't care if it's
			// finished, or already cancelled.)
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on one worker thread, one Intent at a time. CANCEL Intents also arrive here but do
	 * nothing, because onStartCommand already acted on them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// createLoadIntent always sends 0, so the 24-hour default only applies to Intents
				// built elsewhere.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist newPlaylist;
				// if there is no filename, report an error
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// if the Playlist is not already cancelled, finish loading
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader was cancelled or failed without an exception.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// report the cancellation
					} else {
						// The status must be set before broadcastError, because broadcastError
						// copies the current status into the Intent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current Playlist. If there is none, only
				// ERROR_EXPANDING is broadcast, with no filename or id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// The ids default to 0. getStringArray(0) throws Resources.NotFoundException,
					// so all four extras must be supplied.
					int filesResId = intent.getIntExtra(RESOURCE_FILES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(RESOURCE_TITLES_ID_EXTRA, 0);
					int descrsResId = intent.getIntExtra(RESOURCE_DESCRIPTIONS_ID_EXTRA, 0);
					int typesResId = intent.getIntExtra(RESOURCE_TYPES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = true && (!"".equals(filename))
							&& intent.getBooleanExtra(RESAVE_EXTRA, false);
					Playlist newPlaylist = null;
					// if the Playlist is not already cancelled, expand the
					// playlist's metadata
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
										sourcePlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrsResId);
									String[] types = res.getStringArray(typesResId);
									expander.description = sourcePlaylist.description;
									expander.category = sourcePlaylist.category;
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;
									newPlaylist = expander.expand(files, titles, descriptions, types)
											.build();
								}
							}
						}
					}
					// This is checked after build, so a cancel that arrives during expansion
					// discards the result even if build succeeded.
					if ((expander != null) && (expander.isCancelled() == true)) {
						// expand already cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source Playlist, before currentPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding == true) {
								// This is a synchronous save on the worker thread. The status
								// moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Set the PlaylistStatus, also in SharedPreferences.
	 * 
	 * @param newStatus
	 *            the PlaylistStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first for this instance. commit writes synchronously, so getStatus
		// sees the new value once this returns.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends a broadcast that the Playlist whose filename was
	 * <code>filename</code> had an error.
	 * 
	 * @param filename
	 *            the filename of the Playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever setStatus stored last, so callers set the status before calling
		// this.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Calls super.onStartCommand(intent, flags, startId) and cancels the
	 * PlaylistManager if the Intent contained the CANCEL action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the Intent is queued, so a CANCEL takes effect while
		// the worker is busy. The cancelled flag is never reset, so later LOAD or EXPAND Intents
		// handled by this instance are reported as cancelled.
		if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any pending or running expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
