/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Progress is kept
 * as a PlaylistStatus both in a field and in shared preferences, so static helpers can read it
 * from any context, and each outcome is reported through a process-local broadcast. A load reads a
 * stored playlist, checks its age and makes it the shared current playlist. An expand builds a
 * fuller playlist from four string-array resources and the current playlist's properties, replaces
 * the current one and may then save it. A save writes the current playlist to a file, and a cancel
 * is caught on the main thread in onStartCommand.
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

public class Audio140419_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load, save and expand. They are volatile because onStartCommand and
	 * onDestroy read them on the main thread while onHandleIntent writes them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD   = "com.brisalix.jlab.com.Audio140419.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.brisalix.jlab.com.Audio140419.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.brisalix.jlab.com.Audio140419.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.brisalix.jlab.com.Audio140419.PlaylistManager.action.CANCEL";
	
	/**
	 * FILENAME goes with load, save and expand requests and with most broadcasts. The four _RES_ID
	 * keys and SAVE_AFTER_EXPANDING go only with expand, MAX_AGE_MILLISECS only with load, and
	 * STATUS only with error and not-loaded broadcasts.
	 */
	public static final String EXTRA_FILENAME             = "com.brisalix.jlab.com.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID          = "com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID         = "com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS               = "com.brisalix.jlab.com.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * LOADED carries the filename and playlist id, NOT_LOADED the filename and status, SAVED the
	 * filename, EXPANDED the playlist id, and ERROR the status plus whichever of filename and
	 * playlist id is known.
	 */
	public static final String ACTION_PLAYLIST_LOADED      = "com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED  = "com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED       = "com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED    = "com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR                = "com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.ERROR";
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Naming this class makes the intent explicit, so it reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio140419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Static, so it is shared by every instance and outlives the service while the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Matches the ACTION_ constants, both requests and broadcasts, but not the EXTRA_ keys.
	 */
	public static String getPrefix()
	{
		return "com.brisalix.jlab.com.Audio140419.PlaylistManager.";
	}

	/**
	 * Starts as UNKNOWN in every new instance, whatever value is stored; it is volatile because
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Preferences file and key under which setStatus stores the status name; getStatus reads the
	 * same pair.
	 */
	private static final String STATUS_SHARED_PREFS_TAG = "com.brisalix.jlab.com.Audio140419.PlaylistManager";
	private static final String STATUS_SHARED_PREF_KEY = "STATUS";
	
	/**
	 * Static so other components can query progress without a service instance. valueOf throws if
	 * the stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		// With nothing stored yet, UNKNOWN is returned.
		if (preferences != null && preferences.contains(STATUS_SHARED_PREF_KEY))
		{
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts ACTION_PLAYLIST_SAVED. Bad input
	 * or a failed write leaves ERROR_SAVING and sends ACTION_ERROR with the filename, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any null or empty input skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel in onStartCommand, or onDestroy, can reach this
			// store.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// Returning here means the error path below runs only after bad input or a caught
				// IOException.
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persisted as well as held in the field so the static readers see it. commit writes
	 * synchronously, so a read right after returns this value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(STATUS_SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_SHARED_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Only non-null identifiers are added, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;		
	}
	
	/**
	 * These helpers read the stored status, not the field, so they reflect the last state any
	 * instance wrote, including a state left behind by a process that ended mid-request.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio140419_PlaylistManager()
	{
		// The name given to super labels the IntentService worker thread.
		super("Audio140419_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set here, before any intent is handled, since every broadcast goes through it;
		// delivery stays within this process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left uncancelled so its write can finish.
		if (status != PlaylistStatus.SAVING && 
			store != null && (store.isRunning() || store.isPending()))
		{
			// The loader is marked cancelled through its state field, the same way onStartCommand
			// does it.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null on every path except a successful read; the caller then reports the status left
	 * here in a not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		final Playlist playlist = null;
		// Replaces any earlier store in the field, so a later cancel targets this load.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{	
			try
			{
				// Taken before open so the age is measured from when this load started.
				final long now = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled or failed open returns null without setting a status. The caller
				// therefore either sees the cancellation first or reports the status still stored,
				// which is LOADING.
				if (store.isCancelled() || store.isFailed())
				{
					return playlist;
				}
				
				// A negative diff means the file's timestamp is later than now and counts as
				// stale. With maxAgeMillis 86400000 and a file written 25 hours ago, diff is
				// 90000000, so the status is STALE and null is returned.
				final long diff = now - store.timestamp;
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) // if maxAge == 0, then we ignore
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// FRESH is set only after the conversion succeeds, and AudioService hears of the
				// playlist before onHandleIntent sends its broadcast.
				final Playlist readPlaylist = store.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(readPlaylist);
				return readPlaylist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored without any status change.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so even an empty request
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sends 0, which
				// turns the check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a playlist that did load is still
					// reported as cancelled.
					if (cancelled || 
						(store != null && store.isCancelled()) || 
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced before the broadcast goes
							// out, so receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the open itself failed.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename never touches the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is set before anything is checked, so isExpanding reports true for the
				// whole request, even one that fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local hides the static field of the same name, so the static is assigned
				// below through the class name.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					// Defaults to 0, which is never a valid resource id, so getStringArray below
					// throws unless all four ids are supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the flag on and the
					// save then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// An instance cancelled by an earlier request stops here before any resource
					// is read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// A new expander replaces any earlier one in the field, so a cancel
							// reaches this one.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								// prepare input's
								final String[] filesStr  = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);
	
								// copy properties from the current playlist to the expander
								expander.folder = currentPlaylist.folder;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;

								// expand and unwrap result
								playlist = expander.expand(filesStr, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand overrides a built playlist, which is
					// then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion; the static field is
						// replaced with the expanded one just after.
						AudioService.onPlaylistExpanded(currentPlaylist);
					
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							Audio140419_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING; the playlist saved is
						// the expanded one.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only for valid input. Setting it here first means
				// a null playlist or filename still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left current, which may be null.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker thread. The cancel intent is still passed on to super and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Never cleared in this class, so once set it stays true for every later intent
				// handled by this instance.
				cancelled = true;
				// The store and expander are marked directly so that work already running on the
				// worker thread can see it. The cancelled flag also covers a request that has not
				// yet created either of them.
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued,
				// and onDestroy then repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
