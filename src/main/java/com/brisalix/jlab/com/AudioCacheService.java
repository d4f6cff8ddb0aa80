package com.brisalix.jlab.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the AudioCacheMap for currentFile and hands downloads, saves and loads to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent. Their local broadcasts are
 * relayed as AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements PendingCacheTask
{
	/**
	 * The name of the file whose save is in flight, or "" when idle.
	 */
	private String savingFile;
	/**
	 * The name of the file whose load is in flight, or "" when idle.
	 */
	private String loadingFile;
	private String currentFile = "";
	/**
	 * A load waiting for the current save to finish. It is started when the saver replies SAVED,
	 * CANCELLED or ERROR.
	 */
	private String queuedFile = "";
	/**
	 * Keys whose downloads count in activeDownloads. The set is null whenever it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads holding the foreground notification. It is clamped at zero. Reaching zero saves
	 * pending changes and leaves foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private StatusListener externalListener;

	// -- timestamps use System.currentTimeMillis()
	private long lastChangeTime;
	private long lastSaveTime;
	// -- time the save in savingFile was started
	private long saveStartTime;

	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void callback (String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	}; // anonymous DeleteListener object
	/**
	 * The service has a map before onCreate runs. onCreate replaces it only if it is null or
	 * EMPTY_CACHE.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void callback (String key, CacheItem.CacheState status) {
			// Every status change marks the cache dirty for the next saveIfChanged.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.brisalix.jlab.com.extra.STATUS", status.name());
			broadcast.putExtra("com.brisalix.jlab.com.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			// -- forward to external listener if one is registered
			if ( externalListener != null ) {
				externalListener.callback (key, status);
			}
		}
	}; // anonymous StatusListener object
	
	//  ***** SERVICE LIFECYCLE METHODS *****
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Called when all clients have disconnected from a particular interface published by the service.
		// Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
		// true instructs the system to invoke onRebind(Intent)
		return true;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// -- ensure the cache map is initialized with our callbacks
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(deleteCallback);
		}
		// statusCallback is attached here rather than passed at construction because field
		// initializers run in order and statusCallback is assigned after cache, so it would still
		// be null on the field line above.
		cache.statusListener = statusCallback;
		
		// -- register broadcast receivers
		
		if (downloaderReceiver == null) {
			IntentFilter dlFilter = new IntentFilter("com.brisalix.jlab.com.FileDownloader.broadcast.DOWNLOADED");
			dlFilter.addAction("com.brisalix.jlab.com.FileDownloader.broadcast.DOWNLOADING");
			dlFilter.addAction("com.brisalix.jlab.com.FileDownloader.broadcast.PROGRESS");
			dlFilter.addAction("com.brisalix.jlab.com.FileDownloader.broadcast.CANCELLED");
			dlFilter.addAction("com.brisalix.jlab.com.FileDownloader.broadcast.ERROR");
			dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter savFilter = new IntentFilter("com.brisalix.jlab.com.AudioCacheSaver.broadcast.SAVED");
			savFilter.addAction("com.brisalix.jlab.com.AudioCacheSaver.broadcast.CANCELLED");
			savFilter.addAction("com.brisalix.jlab.com.AudioCacheSaver.broadcast.ERROR");
			savFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, savFilter);
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.brisalix.jlab.com.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.brisalix.jlab.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.brisalix.jlab.com.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.brisalix.jlab.com.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// This is called if the service is currently running and the user has removed a task that comes from the service's application. 
		// If you have set ServiceInfo.FLAG_STOP_WITH_TASK then you will not receive this callback; instead, the service will simply be stopped.
		super.onTaskRemoved(rootIntent);
	}

	// before onStartCommand(), an intent is delivered by calling function startService(intent)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is not recreated after being killed.
		int result = START_NOT_STICKY; // by default, don't recreate, unless there is a pending intent
		// Every start intent must carry an action. Unknown actions are ignored.
		String action = intent.getAction();

		if (action.equals("com.brisalix.jlab.com.AudioCache.action.START")) {
			// -- stub
		} else if(action.equals("com.brisalix.jlab.com.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
			// -- use currently set file if no filename was provided
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.brisalix.jlab.com.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last SAVED.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(file);
			}
		} else if(action.equals("com.brisalix.jlab.com.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
			// -- use currently set file if no filename was provided
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			startLoader(file);
		} else if(action.equals("com.brisalix.jlab.com.AudioCache.action.SET_ITEM")) {
			// -- This is not implemented
		} else if(action.equals("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD")) {
			String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brisalix.jlab.com.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
			PendingIntent autoIntent = intent.getParcelableExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT");
			download(fromURL, overwrite, autoplay, autoIntent);
		} else if(action.equals("com.brisalix.jlab.com.AudioCache.action.DELETE")) {
			// DELETE takes its key from the FROM_URI extra, like DOWNLOAD.
			String key = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
			deleteItem(key);
		}

		result = START_NOT_STICKY;
		return result;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// -- if there are unsaved changes, save here
		saveIfChanged();
		if (cache != null) {
			// Detach the listeners so a map still held by cacheRegistry no longer calls back into
			// this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	//  ***** PUBLIC METHODS *****
	
	// -- use the cacheRegistry to link cache files by key and persist
	// object instances beyond the lifecycle of this Service.
	static private Map<String,AudioCacheMap> cacheRegistry;
	/**
	 * A null cache removes the entry, which keeps null values out of the ConcurrentHashMap, since
	 * it rejects them. Empty keys are ignored.
	 */
	static public void registerCache (String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	} // end of registerCache()
	/**
	 * Returns null for an empty key, an unknown key, or before anything was registered.
	 */
	static public AudioCacheMap findCache (String key)
	{
		AudioCacheMap result = null;
		if (key != null && key.length() > 0) {
			if (cacheRegistry != null) {
				result = cacheRegistry.get(key);
			}
		}
		return result;
	} // end of findCache()
	
	/**
	 * filename must be non-null. The outgoing map is registered and saved under its own name
	 * before switching, so it can be found again. copy is true only when no file was selected yet,
	 * so items added to the default map are kept.
	 */
	public final void selectCache (String filename)
	{
		if (filename.length() > 0) {
			// -- if there is a current cache active
			if (cache != null) {
				if (filename.equals(currentFile)) {
					// -- filename already selected, nothing to do
					return;
				} else {
					if (currentFile != null && currentFile.length() > 0) {
						registerCache(currentFile, cache);
						saveCache(currentFile);
						setCurrentCache(filename, false);
					} else {
						setCurrentCache(filename, true);
					}
				}
			} else {
				setCurrentCache(filename, false);
			}
			// -- currentFile was set
		}
	} // end of selectCache()

	/**
	 * Merges a cache saved under another name into the current one, then deletes it. Names flagged
	 * notfound_ in preferences are skipped, so a missing file is not requested again. The reply is
	 * handled by the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
	 */
	public final void loadAndMerge (String filename)
	{
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			// -- if there is a saved cache w/ a different filename than the current file
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				
				intent.putExtra("com.brisalix.jlab.com.extra.FILENAME", filename);
				intent.putExtra("com.brisalix.jlab.com.extra.MERGE_AND_DELETE", true);
				
				startService(intent);
			}
		}
	}
	
	public final CacheItem getItem(String url)
	{
		if (cache != null) {
			return cache.getItem(url);
		}
		// Callers get a blank item instead of null when there is no cache.
		return CacheItem.blankItem();
	}
	
	public final boolean containsItem(String key)
	{
		return (cache != null ? cache.containsItem(key) : false);
	}

	public final boolean isDownloaded(String key)
	{
		return (cache != null ? cache.isDownloaded(key) : false);
	}
	
	public final boolean enqueueDownload(String key)
	{
		return download(key, false, false, null);
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status and counter update arrive with
	 * the CANCELLED broadcast.
	 */
	public final void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState prev = cache.getStatus(key);
			if (prev == CacheItem.CacheState.QUEUED || prev == CacheItem.CacheState.DOWNLOADING) {
				Context appContext = this.getApplicationContext();
				Intent intent = new Intent("com.brisalix.jlab.com.FileDownloader.action.CANCEL",
					(Uri)null,
					appContext,
					FileDownloader.class
				);
				intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", key);
				intent.putExtra("com.brisalix.jlab.com.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.brisalix.jlab.com.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true when the item was downloaded, even while the file deletion is still running or
	 * if the file was already gone. Returns false for no cache, an empty key, settings not ready,
	 * or an item that was not downloaded.
	 */
	public final boolean deleteItem(final String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			if (CacheSettings.readyToSave()) {
				if (cache.isDownloaded(key)) {
					final String path = cache.getFullPath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener(){
								@Override
								public final void callback (boolean success){
									if (success) {
										cache.updatePresence(key, false);
										cache.setStatus(key, CacheItem.CacheState.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}); // anonymous FileDeleteTask.DeleteResultListener object
							task.execute(path);
							// Returns before the asynchronous delete finishes. Presence, READY
							// status and DELETED are applied in the callback.
							return true;
						} else {
							// file is already deleted
							cache.updatePresence(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
						}
					}
					// -- the item was found in the cache
					return true;
				}
			}
		}
		// -- the item was not in the cache map or we weren't ready to save it
		return false;
	} // end of deleteItem()
	
	public final String getItemPath(String url)
	{
		return (cache != null ? cache.getFullPath(url) : "");
	}
	
	public final void setItemStatus(String watchKey, CacheItem.CacheState newStatus)
	{
		if (cache != null) {
			cache.setStatus(watchKey, newStatus);
		}
	}
	
	public final void setItemFlag(String watchKey, boolean present)
	{
		if (cache != null) {
			cache.updatePresence(watchKey, present);
		}
	}
	
	public final void updateProgress (String fileName, int bytes)
	{
		if (cache != null) {
			cache.updateProgress(fileName, bytes);
		}
	}
	
	/**
	 * download()
	 *
	 * This is the actual dispatch point for download operations.
	 * It may be called directly, or in response to the DOWNLOAD action.
	 *
	 */
	public final boolean download (String key, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// -- already enqueued by this service
		if (isPending(key)) {
			return true;
		}

		if (cache != null && key != null && key.length() > 0) {
			// An item marked downloaded whose file is missing, or any item with forceOverwrite,
			// falls through to a fresh download.
			if (!forceOverwrite && cache.isDownloaded(key)) {
				String path = cache.getFullPath(key);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(key, CacheItem.CacheState.READY);
					// -- return the full path, as well as the key.
					Intent broadcast = new Intent();
					broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.brisalix.jlab.com.extra.FROM_URI", key);
					broadcast.putExtra("com.brisalix.jlab.com.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);		
					if (autoplay && autoplayIntent != null) {
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
					}
					// -- would have downloaded, but file is already present
					return true;
				}
			}
			// -- at this point, the file was either not on file, or had to be
			// re-downloaded, either because it was forced, or not found on the
			// device.
			if (CacheSettings.readyToSave()) {
				// QUEUED is set before the downloader starts, so cancelDownload can already cancel
				// it.
				cache.setStatus(key, CacheItem.CacheState.QUEUED);
				File directory = new File(cache.getRelativePath());
				directory.mkdirs();
				// The target name is stored before building the intent, so getFullPath(key) below
				// returns the destination.
				String toFile = cache.generateFileName(key);
				cache.setToFile(key, toFile);
				
				// -- create an intent to download the file
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", key);
				intent.putExtra("com.brisalix.jlab.com.extra.TO_PATH", this.cache.getFullPath(key));
				intent.putExtra("com.brisalix.jlab.com.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", autoplay);
				// Lets the receiver tell whether a result belongs to the current cache after the
				// user has switched files.
				intent.putExtra("com.brisalix.jlab.com.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.brisalix.jlab.com.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.brisalix.jlab.com.extra.OVERWRITE", false);
				
				// -- HTML content is never acceptable
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.brisalix.jlab.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				activeDownloads++;
				// The service stays in foreground until activeDownloads drops to zero in one of the
				// receivers.
				startForeground(R.id.audio_download_notification, notification);
				// -- pass it on to startService(intent);
				startService(intent);
				trackPending(key);
				return true;
			} // otherwise, CacheSettings were not ready to save, and cannot download
		} // otherwise, nothing to do
		return false;
	} // end of download()
	
	/**
	 * trackPending()
	 *
	 * Keeps track of which items were enqueued by this service.
	 *
	 */
	private void trackPending (String key)
	{
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		this.pendingDownloads.add(key);
	} // end of trackPending()
	
	/**
	 * Null-safe: a null set or key means not pending.
	 */
	final boolean isPending (String key)
	{
		return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
	}
	
	
	// ***** LOCAL METHODS *****
	
	private void setCurrentCache (String file, boolean copy)
	{
		AudioCacheMap temp = findCache(file);
		if (temp == null) {
			AudioCacheMap previous = AudioCacheService.this.cache;
			AudioCacheService.this.cache = new AudioCacheMap(deleteCallback);
			// Keep items added to the default map before a file was selected.
			if (copy && previous != null) {
				AudioCacheService.this.cache.copyIntoCache(previous);
			}
			AudioCacheService.this.cache.statusListener = statusCallback;
			AudioCacheService.registerCache(file, AudioCacheService.this.cache);
			// -- initiate async load when no cache is registered for the file
			startLoader(file);
		} else {
			// cache object was already created, and still exists.
			// Re-bind to status listener, in case onCreate() created a new object.
			temp.deleteListener = deleteCallback;
			temp.statusListener = statusCallback;
			// Copy items from default cache object into this one, in case
			// items were downloaded before the cache was loaded, or a cache
			// with a different filename was loaded.
			if (copy && AudioCacheService.this.cache != null && temp != AudioCacheService.this.cache) {
				temp.copyIntoCache(AudioCacheService.this.cache);
			}
			AudioCacheService.this.cache = temp;
		}
		AudioCacheService.this.currentFile = file;
	}
	
	/**
	 * The intent carries only the file name, so the map is registered under that name first. A
	 * second save of the same file is dropped until SAVED, CANCELLED or ERROR clears savingFile.
	 * startForegroundService requires the saver to enter foreground promptly on API 26 and later.
	 */
	private void startSave (String file, AudioCacheMap newMap)
	{
		if (file != null && file.length() > 0 && newMap != null && !file.equals(savingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			
			AudioCacheService.registerCache(file, newMap);
			intent.putExtra("com.brisalix.jlab.com.extra.FILENAME", file);
			
			savingFile = file; // -- the saver is busy saving this file, so don't start multiple tasks
			saveStartTime = System.currentTimeMillis();
			
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	private void saveCache (String filename)
	{
		startSave(filename, cache);
	}
	
	/**
	 * Same guard as startSave, using loadingFile. A load for the file in queuedFile also clears
	 * that queue entry.
	 */
	final void startLoader (String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			
			intent.putExtra("com.brisalix.jlab.com.extra.FILENAME", filename);
			
			loadingFile = filename;
			startService(intent);
			
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}
	
	/**
	 * Persistent flag read by loadAndMerge. apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// -- mark file as not found
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Strictly greater, so equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges()
	{
		// -- timestamps use System.currentTimeMillis()
		return (lastChangeTime > lastSaveTime);
	}
	
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			long timestamp = System.currentTimeMillis();
			startSave(currentFile, cache);
		}
	}
	
	
	/**
	 * One builder is reused, so progress updates replace the same notification on the
	 * "audio_cache" channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		}
		return notificationBuilder;
	}
	
	//  ***** BROADCAST RECEIVER CLASSES *****
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String fileExtra = intent.getStringExtra("com.brisalix.jlab.com.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = (fileExtra != null && fileExtra.equals(currentFile));
			if ("com.brisalix.jlab.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					boolean found = (currentCache || cache.containsItem(fromURL));
					if (found) {
						String toPath = intent.getStringExtra("com.brisalix.jlab.com.extra.TO_PATH");
						cache.setStatus(fromURL, CacheItem.CacheState.DOWNLOADING);
						// Once the key is tracked, its DOWNLOADED, CANCELLED or ERROR broadcast
						// will decrement activeDownloads.
						trackPending(fromURL);
						// -- resend the broadcast on behalf of the FileDownloader
						Intent broadcast = new Intent();
						broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.brisalix.jlab.com.extra.FROM_URI", fromURL);
						broadcast.putExtra("com.brisalix.jlab.com.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			
			if ("com.brisalix.jlab.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					boolean found = (currentCache || cache.containsItem(fromURL));
					if (found) {
						String toPath = intent.getStringExtra("com.brisalix.jlab.com.extra.TO_PATH");
						cache.updatePresence(fromURL, true);
						cache.setStatus(fromURL, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
							}
						}
						// -- the DOWNLOADED broadcast is forwarded even if this service didn't request the download
						boolean tracked = (currentCache || isPending(fromURL));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						// -- forward the broadcast
						broadcastDownloaded(fromURL, toPath);

						if (tracked) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache file goes to AudioCacheUpdater, which records it
					// in that file. This block runs even when the key is not in the current map.
					// Its SAVED, CANCELLED or ERROR replies come back to
					// AudioCacheUpdaterReceiver.
					if (!currentCache) {
						String key = fromURL;
						String path = intent.getStringExtra("com.brisalix.jlab.com.extra.TO_PATH");
						if (fileExtra != null && !fileExtra.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							// -- the intent used to launch AudioCacheUpdater is an explicit intent
							Intent updaterIntent = new Intent("com.brisalix.jlab.com.AudioCacheUpdater.action.SET_DOWNLOADED",
								(Uri)null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
							);
							// -- copy into the new intent
							if (intent != null) {
								// All original extras are copied first, so the explicit values put
								// below override any with the same name.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.brisalix.jlab.com.extra.AUDIO_CACHE_FILENAME", fileExtra);
							updaterIntent.putExtra("com.brisalix.jlab.com.extra.KEY", key);
							updaterIntent.putExtra("com.brisalix.jlab.com.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// The actions are distinct, so only one branch runs even though this is a new if.
			if ("com.brisalix.jlab.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					boolean found = (currentCache || cache.containsItem(fromURL));
					if (found) {
						long progressBytes = intent.getLongExtra("com.brisalix.jlab.com.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.brisalix.jlab.com.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.brisalix.jlab.com.extra.TO_PATH");
						String titlePath = "";
						if (toPath != null) {
							titlePath = toPath;
							// Keeps only the base name for the notification, for example
							// "/music/a.mp3" becomes "a.mp3". A path without '/' falls back to
							// '\\'.
							int p = titlePath.lastIndexOf('/');
							if (p < 0) p = titlePath.lastIndexOf('\\');
							if (p >= 0) titlePath = titlePath.substring(p + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(titlePath)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.brisalix.jlab.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					boolean found = (currentCache || cache.containsItem(fromURL));
					if (found) {
						cache.setStatus(fromURL, CacheItem.CacheState.CANCELLED);
						// -- do not decrement the busy counter for items that were downloaded from other requests
						boolean tracked = (currentCache || isPending(fromURL));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						if (tracked) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				// do not show an error message
			} else if ("com.brisalix.jlab.com.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURL = intent.getStringExtra("com.brisalix.jlab.com.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					boolean found = (currentCache || cache.containsItem(fromURL));
					if (found) {
						cache.setStatus(fromURL, CacheItem.CacheState.ERROR);
						
						String errorMessage = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.brisalix.jlab.com.extra.FILE", fromURL);

							broadcastManager.sendBroadcast(broadcast);
						} else {
							// some general error message, not specific to the request
							broadcastError();
						}
						// -- do not decrement the busy counter for items that were downloaded from other requests
						boolean tracked = (currentCache || isPending(fromURL));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						if (tracked) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	} // end of FileDownloaderReceiver{}
	
	final void broadcastErrorMessage (String forFile, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FILE", forFile);
		broadcastManager.sendBroadcast(broadcast);

	} // end of broadcastErrorMessage()

	final void broadcastDownloaded(String fromURL, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FROM_URI", fromURL);
		broadcast.putExtra("com.brisalix.jlab.com.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	} // end of broadcastDownloaded()

	final void broadcastDeleted (String fromURL, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FROM_URI", fromURL);
		broadcast.putExtra("com.brisalix.jlab.com.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	} // end of broadcastDeleted()

	
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Replies for any file other than savingFile are ignored. After a matching reply the saver is
	 * idle, so a load waiting in queuedFile starts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brisalix.jlab.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// This is the only place the dirty mark is cleared. It is compared with
					// lastChangeTime in hasUnsavedChanges. Changes after the save started stay dirty.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.brisalix.jlab.com.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
					savingFile = ""; // -- saving complete
					// -- immediately start the next task if one is ready
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = ""; // -- saving cancelled
					// -- immediately start the next task if one is ready
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = ""; // -- saving failed
					// -- immediately start the next task if one is ready
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	} // end of AudioCacheSaverReceiver{}
	
	final void broadcastCancelled (String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Handles AudioCacheLoader replies, both plain loads of the current file and MERGE_AND_DELETE
	 * merges.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brisalix.jlab.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// -- if this is a merge operation
					if (intent.getBooleanExtra("com.brisalix.jlab.com.extra.MERGE_AND_DELETE", false)) {
						// -- if the filename changed recently and no longer matches currentFile
						boolean foundCache = false;
						if (!filename.equals(currentFile)) {							
							// -- find previously cached items and copy if present
							AudioCacheMap temp = AudioCacheService.findCache(filename);
							if (temp != null) {
								foundCache = true;
								if (temp != null) {
									temp.deleteListener = deleteCallback;
									temp.statusListener = statusCallback;
									if (temp != cache && cache != null) {
										temp.copyIntoCache(cache);
									}
									cache = temp;
									
									// The merged map replaces whatever was registered under
									// currentFile. The merged file is then deleted and marked not
									// found, so loadAndMerge will not merge it again.
									AudioCacheService.registerCache(currentFile, cache);
								}
								// -- copy data and delete file
								File target = AudioCacheService.this.getFileStreamPath(filename);
								String path = target.getAbsolutePath();
								if (target.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener(){
										@Override
										public final void callback (boolean success){
											// -- nothing to do here
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);

								if (AudioCacheService.cacheRegistry != null) {
									AudioCacheService.cacheRegistry.remove(filename);
								}
								

							}
						}
						if (foundCache) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// -- set the current cache if this intent was dispatched to set the current cache
						if (filename.equals(currentFile)) {
							// copy=true merges items held in the placeholder map, created before
							// the load finished, into the loaded map.
							setCurrentCache(filename, true);
							if (filename.equals(queuedFile)) {
								queuedFile = "";
							}
							
							lastChangeTime = System.currentTimeMillis();
							
							// -- forward broadcast to fragments
							broadcastLoaded(filename);
							
							loadingFile = ""; // -- loading complete
						}
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = ""; // -- loading cancelled
				}
			} else if ("com.brisalix.jlab.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				// A missing merge source is flagged, so loadAndMerge skips it next time. This is
				// not reported as an error.
				if (intent.getBooleanExtra("com.brisalix.jlab.com.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						// -- it is an error if the expected cache was not found
						broadcastError();
						loadingFile = ""; // -- loading finished, but could not be started (no file found)
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brisalix.jlab.com.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.brisalix.jlab.com.extra.MERGE_AND_DELETE", false);
				if (!merge && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = ""; // -- loading failed
				}
			}
		}
	} // end of AudioCacheLoaderReceiver{}
	
	final void broadcastLoaded (String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brisalix.jlab.com.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brisalix.jlab.com.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {			
				String key = intent.getStringExtra("com.brisalix.jlab.com.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.brisalix.jlab.com.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
						}
					}
					// -- process downloads enqueued by this service with usual intent dispatch behavior
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, path);
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// -- no matching item was in the queue, so just forward the DOWNLOADED intent
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.brisalix.jlab.com.extra.KEY");
				if (key != null && key.length() > 0) {
					// -- only track downloads enqueued by this service
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.brisalix.jlab.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.brisalix.jlab.com.extra.KEY");
				if (key != null && key.length() > 0) {
					// -- only track downloads enqueued by this service
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	} // end of AudioCacheUpdaterReceiver{}



} // end of AudioCacheService class
