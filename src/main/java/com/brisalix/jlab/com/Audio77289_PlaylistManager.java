/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time,
 * driven by action intents. onHandleIntent dispatches each action to loadPlaylist, the expander or
 * savePlaylist, records progress through setStatus, and reports outcomes as local broadcasts
 * carrying filename, playlist id or status extras. The loaded or expanded playlist is kept in a
 * static field shared with callers through getCurrentPlaylist and setCurrentPlaylist. The status
 * is also persisted to shared preferences, so the static query methods can read it without an
 * instance. A CANCEL intent is caught in onStartCommand, so it flags the running loader and
 * expander without waiting for queued work.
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

public class Audio77289_PlaylistManager extends IntentService {
	
	/**
	 * Shared across instances and read by static callers; it is replaced after a successful load
	 * or expansion, or through setCurrentPlaylist.
	 */
	static private Playlist    currentPlaylist;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; nothing here resets it to false.
	 */
	private volatile boolean         cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in progress from another
	 * thread; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader    loader;               
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
	 * broadcastError reports it.
	 */
	private volatile PlaylistStatus    status              = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
    public Audio77289_PlaylistManager() {
        super(Audio77289_PlaylistManager.class.getSimpleName());
        
    }
    
    
	/**
	 * Builds a LOAD request with a maximum age of zero, which makes loadPlaylist skip the
	 * staleness check, so the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.LOAD", null, context, 
				                    Audio77289_PlaylistManager.class);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	} // createLoadIntent
	
	
    /**
     * Returns null on cancellation, failure, staleness or an I/O error, and the status it leaves
     * tells the caller which case happened; only a successful load notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist aPlaylist = null;
    	if (loader != null) {
	    	try {
				// Read before opening, so time spent reading the file is not added to the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
	    	    loader.open(this, filename);
	    	    if (!loader.isCancelled() && !loader.isFailed()) {
		    	    // For example, with a maximum of 86400000 ms, a timestamp written 90000000 ms
		    	    // ago gives an age above the maximum and the load ends as STALE.
		    	    long ageOfPlaylistMillis = currentTimeMillis - loader.timestamp;
		    	    // a positive maximum age rejects playlists that are too old (or dated in the future)
	    	        if (maxAgeMillis > 0 && (ageOfPlaylistMillis < 0 || ageOfPlaylistMillis > maxAgeMillis)) {
		    	        setStatus(PlaylistStatus.STALE);
		    	        return null;
	    	        }
		    		aPlaylist = loader.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(aPlaylist);
	    	    }
	    	} catch (FileNotFoundException e) {
	    		// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
	    		// can tell the two apart.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
    	} // if loader
    	return aPlaylist;
    } // loadPlaylist
    
    
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences("com.brisalix.jlab.com.Audio77289.PlaylistManager", MODE_PRIVATE);
	    if (preferences != null) {
	        if (preferences.contains("STATUS")) {
	        	status = PlaylistStatus.valueOf(
	        			preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
	    }
	    return status;
	} // getStatus


	/**
	 * Returns the common start of the action and broadcast names used in this class.
	 */
	public static String getPrefix() {
		return "com.brisalix.jlab.com.Audio77289.PlaylistManager.";
	} // getActionPrefix
	

	static void setCurrentPlaylist(Playlist playlist) {
		Audio77289_PlaylistManager.currentPlaylist = playlist;
	} // setCurrentPlaylist


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
	 * storage; otherwise it writes through a new loader wrapping the playlist and broadcasts
	 * PLAYLIST_SAVED with the filename, or ERROR_SAVING on an I/O error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	} // savePlaylist
    
	
	/**
	 * Updates the field first, then commits synchronously to shared preferences, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.brisalix.jlab.com.Audio77289.PlaylistManager", 0);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
	            editor.putString("STATUS", status.name());
	            editor.commit();
		    }
		}
	} // setStatus
	
	
    /**
     * Sends the current status with whichever of filename and playlist id are non-null, so
     * setStatus has to run first for the broadcast to carry the right status.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) { 
			intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    } // broadcastError

	
    static Playlist getCurrentPlaylist() {
    	return Audio77289_PlaylistManager.currentPlaylist;
    } // getCurrentPlaylist
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding
    
	
	/**
	 * Both queries go through getStatus, so they see the latest persisted status rather than this
	 * instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // isLoadingOrExpanding
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding
	
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, as every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate


	@Override
    public void onDestroy() {
		// A loader in use while the status is SAVING is not cancelled, so a save keeps going; a
		// load or expansion still pending or running is cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING 
		&&  loader != null 
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
	} // onDestroy

	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
				// Defaults to one day, in milliseconds, when the extra is absent; createLoadIntent
				// sets zero instead, which turns the age check off.
				final long maxAgeMillis = 
					intent.getLongExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A successful load is still discarded and reported as CANCELLED_LOADING if a
					// cancel arrived meanwhile, since onStartCommand may set these flags at any
					// time.
					if (! cancelled 
					&&  (loader == null || ! loader.isCancelled()) 
					&&  (expander == null || ! expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								Audio77289_PlaylistManager.currentPlaylist = newPlaylist;
								broadcast.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
	    					Intent broadcast = new Intent();
	    					broadcast.setAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, telling receivers why nothing was loaded.
							broadcast.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", filename);
	    					broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} // ACTION_LOAD
			else if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					int filesResId = 
						intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
						intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
						intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
						intent.getIntExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = 
						intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, in which case savePlaylist
					// later reports ERROR_SAVING.
					boolean save = 
						! "".equals(filename) 
					&&	intent.getBooleanExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion starts ends the request here,
					// reporting the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the id, name, author, link,
							// description and category of the current one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId); 
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.category = playlist.category;
								// The cancellation check that follows runs after this call
								// returns, so a cancel raised during expansion discards its
								// result.
								newPlaylist = 
									expander
										.expand(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					// Checked before the result, so an expansion cancelled midway is reported as
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist from before expansion, and the
						// static field is switched to the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio77289_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so its SAVING and SAVED
						// statuses overwrite EXPANDED in the persisted value.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} // if playlist
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if playlist else
			} // ACTION_EXPAND
			else if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio77289_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME"));
			} // ACTION_SAVE 
			else if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			} // ACTION_CANCEL
		} // if intent
	} // onHandleIntent
	
	
    /**
     * Runs on the main thread when the intent arrives, so a CANCEL takes effect while the worker
     * is still busy; the intent is still passed on and later reaches onHandleIntent, which does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.brisalix.jlab.com.Audio77289.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				  { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
			if (expander != null)
				{ expander.cancel(); }
			// After the flags are set, this asks the system to stop the service; onDestroy then
			// cancels the loader and expander again if they are still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

} // Audio77289_PlaylistManager
