/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each step records
 * its progress in SharedPreferences through setStatus, so the static helpers such as getStatus and
 * isExpanding can read it from any component, even when no service instance exists. The static
 * currentPlaylist links the steps: a successful load or expand sets it, and expand and save act on
 * it. Load (or setCurrentPlaylist) must therefore come first. Cancel requests are handled on the
 * main thread in onStartCommand by setting flags that the worker checks.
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
import java.util.concurrent.TimeUnit;

public class Audio77318_PlaylistManager extends IntentService {
	
	/**
	 * Used as the SharedPreferences file name and as the prefix for action and broadcast names;
	 * the extras use a different prefix.
	 */
	private static final String PREFS_NAME = "com.brisalix.jlab.com.Audio77318.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.brisalix.jlab.com.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * setStatus stores the status enum name under this key, and getStatus turns it back with
	 * valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * creates and uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio77318_PlaylistManager() {
		super("Audio77318_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent without the extra instead
	 * gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio77318_PlaylistManager.ACTION_LOAD, null, context, Audio77318_PlaylistManager.class);
		intent.putExtra(Audio77318_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio77318_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only on the FRESH path and null otherwise. If the loader ends up
	 * cancelled or failed without throwing, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist oldPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from when loading began
				// and not from when a slow open finished.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					// a positive max age rejects files that are older or dated in the future
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						oldPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(oldPlaylist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return oldPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works from any ContextWrapper. It
	 * returns UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Audio77318_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(Audio77318_PlaylistManager.KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(sharedPrefs.getString(Audio77318_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	public static String getPrefix() {
		return Audio77318_PlaylistManager.PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist myPlaylist) {
		Audio77318_PlaylistManager.currentPlaylist = myPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING path
	 * with an error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist myPlaylist, final String filename) {
		if (myPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(myPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Audio77318_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio77318_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus in other components sees the
	 * new value. The value then persists until the next setStatus, even after the service is
	 * destroyed.
	 */
	private void setStatus(final PlaylistStatus myStatus) {
		status = myStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(Audio77318_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(Audio77318_PlaylistManager.KEY_STATUS, myStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status name is attached so receivers can tell which failure happened. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio77318_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio77318_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio77318_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio77318_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio77318_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers reflect the last persisted status, not whether any work is actually running
	 * right now.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = Audio77318_PlaylistManager.getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = Audio77318_PlaylistManager.getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so destroying the service does not cut off a
		// save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio77318_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist myPlaylist = null;
				final String filename = intent.getStringExtra(Audio77318_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is missing, while createLoadIntent passes 0
				// to disable the check.
				final long maxAgeMillisecs = intent.getLongExtra(Audio77318_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					myPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so it overrides a loaded result. The playlist
					// is then not stored in currentPlaylist, although loadPlaylist may already
					// have notified AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (myPlaylist == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader was cancelled or failed without
						// an exception.
						final Intent errIntent = new Intent();
						errIntent.setAction(Audio77318_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						errIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errIntent.putExtra(Audio77318_PlaylistManager.EXTRA_STATUS, status.name());
						errIntent.putExtra(Audio77318_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errIntent);
					} else if (myPlaylist != null) {
						final Intent okIntent = new Intent();
						okIntent.setAction(Audio77318_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						okIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so it is already in place when receivers of the
						// broadcast call getCurrentPlaylist.
						Audio77318_PlaylistManager.currentPlaylist = myPlaylist;
						okIntent.putExtra(Audio77318_PlaylistManager.EXTRA_FILENAME, filename);
						okIntent.putExtra(Audio77318_PlaylistManager.EXTRA_PLAYLIST_ID, myPlaylist.id);
						broadcastManager.sendBroadcast(okIntent);
					}
				}
			} else if (Audio77318_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist myPlaylist = Audio77318_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				if (myPlaylist != null) {
					final String playlistId = myPlaylist.id;
					// Missing resource extras default to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four extras must be
					// supplied.
					final int fileResId = intent.getIntExtra(Audio77318_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(Audio77318_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(Audio77318_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(Audio77318_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio77318_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check. In that case savePlaylist rejects it and
					// ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio77318_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here without
					// touching the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylist.id);
						return;
					} else if (myPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(fileResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								// The expanded playlist keeps the id, name, link, description,
								// author and category of the current one.
								expander.link = myPlaylist.link;
								expander.description = myPlaylist.description;
								expander.author = myPlaylist.author;
								expander.category = myPlaylist.category;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion;
						// currentPlaylist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(myPlaylist);
						if (newPlaylist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction(Audio77318_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio77318_PlaylistManager.currentPlaylist = newPlaylist;
							expandIntent.putExtra(Audio77318_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio77318_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist. A null currentPlaylist leads to
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio77318_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio77318_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio77318_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// taken care of in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio77318_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
