/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step first records a PlaylistStatus through
 * setStatus, which updates a field and commits the value to SharedPreferences, so the static
 * getStatus helpers can read it without a service instance. A successful load or expand stores its
 * result in the static currentPlaylist, and later EXPAND and SAVE requests read it from there.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the running loader
 * or expander while onHandleIntent is still busy.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio77282_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for every action and broadcast name, and also part of the SharedPreferences
	 * file name that setStatus writes and getStatus reads.
	 */
	private static final String ACTION_PREFIX = "com.brisalix.jlab.com.Audio77282.";

	private static final String ACTION_EXPAND = ACTION_PREFIX +
			"PlaylistManager.action.EXPAND";
	/**
	 * Every action and broadcast name here starts with the returned string,
	 * "com.brisalix.jlab.com.Audio77282.PlaylistManager.", so a listener can match on it.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	private static final String ACTION_LOAD = ACTION_PREFIX +
			"PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX +
			"PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +
			"PlaylistManager.action.CANCEL";


	// Events are broadcast to any registered listeners
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX +
			"PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a different prefix from the action names. EXTRA_STATUS carries a
	 * PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.brisalix.jlab.com.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked in onHandleIntent.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so getCurrentPlaylist works without a service instance. A successful load or expand
	 * replaces it, and setCurrentPlaylist can also set it.
	 */
	private static Playlist currentPlaylist = null;


	public Audio77282_PlaylistManager() {
		super("Audio77282_PlaylistManager");
	}


	/**
	 * Builds an intent that starts this service to load the given playlist file.
	 */
	static Intent createLoadIntent(final Context context,
	                             final String filename) {
		// Naming this class makes the intent start this service. A max age of 0 makes loadPlaylist
		// accept a file of any age. Without the extra, onHandleIntent would use a one-day limit
		// instead.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio77282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist that was last loaded, expanded or set.
	 * May return null; if not, check the status.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the specified Playlist file; returns null if it is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it while open runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before open, so age is measured against when the request
				// began.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				// If the loader is cancelled or failed without an exception, the status stays
				// LOADING and null is returned. onHandleIntent then decides between cancellation
				// and not-loaded.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: with a max of 86,400,000 ms, a timestamp 7,200,000 ms old gives
					// FRESH and one 90,000,000 ms old gives STALE. A negative age, from a
					// timestamp later than now, is also STALE.
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass and must be matched first.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last persisted status of the playlist manager service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned until a status has been persisted. valueOf throws if the stored
		// string is not a constant name, but setStatus only ever stores names.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX +
				"PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf (
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * These predicates read the persisted status, so any component with a context can ask without
	 * binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio77282_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the Playlist to the specified file.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {

		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING branch below.
		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			PlaylistStatus newStatus = PlaylistStatus.SAVING;
			// Setting SAVING first makes onDestroy leave this loader running while the write is in
			// progress.
			setStatus(newStatus);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);

				// On success, broadcast Saved event
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(intent);

				// Returning here skips the failure broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// On failure, broadcast ERROR_Saving event
		PlaylistStatus newStatus =
				PlaylistStatus.ERROR_SAVING;
		// Reached on invalid arguments or when save throws IOException.
		setStatus(newStatus);
		broadcastError(playlistFilename, null);

	}

	/**
	 * commit() writes synchronously, so getStatus in other components sees this value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so that it can be read by getStatus()
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX +
				"PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",newStatus.name());
				// commit is used rather than apply so the value is on disk before the broadcast
				// sent right after it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, and every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or File.save unless saving (expanding is handled below)
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			// Marking the loader CANCELLED lets an open still in progress stop when the service is
			// destroyed.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService queues intents and handles them in arrival order, so a LOAD queued before
		// an EXPAND sets currentPlaylist first.
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24); // Default max age is 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the ERROR broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is FRESH's opposite: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								intent.getStringExtra(EXTRA_FILENAME));
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,
								intent.getStringExtra(EXTRA_FILENAME));
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Stays empty unless a playlist is loaded. Error broadcasts below include this
				// value.
				String playlistId = "";
				// Get a reference to the already loaded playlist
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String xml_filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty.
					boolean saveAfterExpanding = !"".equals(xml_filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);

							if (expander != null) {
								// The four string arrays go to expand in this order: files,
								// titles, descriptions, track types.
								String[] audioItems =
										resources.getStringArray(filesResId);
								String[] audioTitles =
										resources.getStringArray(titlesResId);
								String[] audioDescriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// The expander is built with only the id and name, so the
								// remaining metadata is copied over here.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.link = loadedPlaylist.link;
								playlist = expander.
										expand(audioItems, audioTitles,
												audioDescriptions, trackTypes)
										.build();
							}
						}
					}

					// Playlist may be null in case of an error or cancellation while expanding.
					if (expander != null &&
							(expander.isCancelled())) {
						// A cancel that reached the expander takes priority over an empty result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						// PLaylist not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else { // playlist != null     <-- Playlist is expanded!
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist that existed before expansion, while
						// currentPlaylist below becomes the expanded one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							// Broadcat to anyone who is listening
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// The save moves the status from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(playlist, xml_filename);
						}
					}
				} else { // currentPlaylist is null
					// An EXPAND with no loaded playlist fails with neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point, so it should follow a
				// successful load or expand.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may still be busy, so
				// cancellation reaches the work in progress. super still queues the CANCEL intent,
				// and onHandleIntent ignores it.
				cancelled = true;
				if (loader != null) { // cancel loading or File.saving
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) { // cancel expanding
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
