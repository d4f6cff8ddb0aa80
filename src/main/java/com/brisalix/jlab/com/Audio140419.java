package com.brisalix.jlab.com;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio140419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it from
	 * AppInfo.getAppNameId, and the share actions use it to name the app when no track text is
	 * available.
	 */
	int appCode = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the track resources need expanding by the playlist manager. It is kept in the
	 * saved state, and it decides whether onStop saves the playlist and whether onRestart reloads
	 * or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * The list view and its layout manager are set up once in onCreate; saveListState and
	 * showPlaylist use the layout manager to store and restore the scroll position.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist this screen shows. It may be replaced by the service's own instance when both
	 * describe the same playlist, or by the manager's result after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
	 * commands can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceBinding together stop onStart from calling bindService a second time
	 * while a bind is still under way; both are cleared only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The cache service reference stays set after unbinding, so code that checks only cacheService
	 * for null can still reach it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tints for the control strip, replaced by applyControlColors; primary marks active controls
	 * and secondary marks inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background color of the control strip, taken from the toolbar's dominant swatch.
	 */
	private int toolbarColor;

	private static boolean enabledFlag = true;

	/**
	 * A single Toast is reused by showToast so a new message replaces the text of the one already
	 * showing instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Static so every instance of this screen shares one checker for parent reachability.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * pendingPermissionType and pendingTrackIndex carry a ringtone request across the permission
	 * dialog, the system settings screen and the permission result; -1 in either means no request
	 * is pending, and every exit path resets both together.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Views found lazily with findViewById and cached; onStop clears titleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last status text shown in the title view, kept even when the view is missing so it can
	 * be saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * Gates both the creation of the matching context menu entries and the handling of their
	 * selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Decides whether the share item stays in the options menu as an always-visible action or is
	 * removed.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean refreshInProgress;
	/**
	 * When false the refresh item is removed from the options menu; it becomes true whenever the
	 * playlist is expandable.
	 */
	private boolean needsRefresh;
	/**
	 * The refresh menu item whose action view is expanded and collapsed as the refresh spinner;
	 * null while the menu is not built or refresh is not offered.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
	 * in onStop, so they only hear broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Reconciles the cache states of the playlist's items with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Assigned by syncCache before execute; every step of the task reads the playlist and both
		 * services through this reference.
		 */
		Audio140419 activity;

		/**
		 * Walks every playlist item and reconciles its cache entry with the file on disk and, when
		 * the player is bound, with the player's state. It returns whether any entry changed so
		 * onPostExecute knows if the list must be redrawn. It runs off the main thread while
		 * reading activity fields, and checks isCancelled on every iteration so onStop can end it
		 * early.
		 */
		protected final Object doInBackground(Object... args)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService playerService = activity.audioService;
			boolean cacheStateChanged = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so a change made during the run takes
				// effect on the next sync.
				boolean cacheEnabled = CacheSettings.isKeepCached();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (playerService != null)
				{
					// When the player holds a different playlist, the current-track check below is
					// made against AudioItem.empty() instead of the player's item.
					boolean playlistLoaded = currentPlaylist.isSameAs(playerService.getPlaylist());
					AudioItem currentItem = playlistLoaded ? playerService.getCurrentItem() : AudioItem.empty();

					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						boolean isItemCurrent = item.isSameTrack(currentItem);

						// Items without a cache entry skip the reconciliation and only get the
						// play-state update further down.
						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A pinned entry is unpinned when caching is turned off or its file is
							// gone; it is left alone when both hold.
							if (cacheItem.pinned)
							{
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									cacheStateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheStateChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED entries are handed back to the download queue only when
							// automatic download is on and the item is a cacheable file that is
							// not a live stream.
							if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistLoaded || !isItemCurrent))
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								cacheStateChanged = true;
							}
						}

						// The current track takes its state from the player: STREAMING or PLAYING
						// while it plays, PAUSED while paused; a stopped player leaves the stored
						// state as it is.
						if (playlistLoaded && isItemCurrent)
						{
							if (playerService.isPlaying())
							{
								activity.cacheService.setItemStatus(uri, playerService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								cacheStateChanged = true;
							}
							else if (playerService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								cacheStateChanged = true;
							}
						}
					}
				}
				else
				{
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;

						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									cacheStateChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheStateChanged = true;
							}
						}
					}
				}
			}

			// Boxed because the task is a raw AsyncTask; onPostExecute casts it back.
			return Boolean.valueOf(cacheStateChanged);
		}

		/**
		 * Runs on the main thread and redraws the whole list only when the run changed something
		 * and the task was not cancelled.
		 */
		protected final void onPostExecute(Object param)
		{
			Boolean cacheStateChanged = (Boolean) param;

			if (!isCancelled() && cacheStateChanged.booleanValue() && activity.recycler != null)
			{
				RecyclerView.Adapter a = activity.recycler.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing needs undoing on cancellation; AsyncTask does not call onPostExecute for a
		 * cancelled task, so the list keeps its current rows.
		 */
		protected final void onCancelled()
		{
		}
	}

	/**
	 * At most one sync runs at a time: syncCache starts a new task only when none exists or the
	 * last one has FINISHED, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The trackInfo fields hold the text of the info dialog. They are saved in the instance state
	 * so the dialog reopens with the same content and scroll position after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while the progress dialog is up; it is saved in the
	 * instance state so the fetch can restart after recreation, and cleared when the fetch ends or
	 * is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingMetadataTask;
	/**
	 * Compared against by isNewHtml and saved with the instance state; volatile so a write made on
	 * any thread is seen by the main thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is -1 when absent.
	 * Both autoplay requests are consumed once, either when the service connects or when the
	 * playlist is shown, whichever happens with both playlist and service available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Each run of the blinker's runnable flips the current-time view between visible and
	 * invisible; blinkVisible remembers which state comes next. The blinker runs while playback is
	 * paused.
	 */
	private boolean blinkVisible = false;
	private BlinkController titleBlinker = new BlinkController(
			new Runnable()
			{
				@Override
				public void run()
				{
					if(currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Created on the thread that builds the activity, so work posted to it from task callbacks
	 * runs on the main thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to this app's ServiceBinder, so the connection only works with
			// the in-process AudioService.
			audioService = (AudioService) ((ServiceBinder) service).service.get();

			serviceBound = true;

			// Run right after binding so the seek bar, times and buttons reflect the service's
			// state at once.
			updateControls();

			// A service already paused on this screen's playlist makes the time blink straight
			// away.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// If the service has no playlist yet, this one is handed over without autoplay. If
				// it holds the same playlist, the activity adopts the service's instance so the
				// list shows its current index and state. A different playlist is left in the
				// service, so playback started elsewhere is not replaced.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(p))
					{
						playlist = p;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
						if (a != null)
						{
							a.setPlaylist(p);
						}
					}
				}

				// An explicit autoplay track wins over the generic request for track 0; each flag
				// is cleared after use so the autoplay runs only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag is cleared; the audioService reference stays set, and onStart binds again
		// after onStop resets the flags.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Like the playback connection, this relies on the in-process ServiceBinder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

			cacheBound = true;

			// The shared cache file is selected first and this screen's own cache file is merged
			// into it afterwards, then a sync marks the playlist's rows from the merged state.
			cacheService.selectCache("audio_cache.dat");

			cacheService.loadAndMerge("Audio140419_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Cleared so no cache work stays queued for a service that is gone.
			pendingCacheTask = null;
		}
	};

	private PendingCacheTask pendingCacheTask;

	/**
	 * Before Android 6.0 (API 23) no runtime grant exists for writing system settings, so the
	 * result is true; from API 23 it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canModifySystemSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canModifySystemSettings = Settings.System.canWrite(this);
		}

		return canModifySystemSettings;
	}

	/**
	 * Stores the pending ringtone request and asks the user to allow writing system settings. OK
	 * opens the system write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS,
	 * and onActivityResult then continues with the storage-permission step; Cancel, any other
	 * button or backing out clears the pending request.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Second step before setting a ringtone. Without the storage permission it either shows a
	 * rationale dialog whose OK sends the system request, or sends the request at once; the result
	 * arrives in onRequestPermissionsResult under the same code. When the permission is already
	 * held it sets the ringtone immediately and clears the pending state. The type doubles as the
	 * permission request code, 1 to 3.
	 */
	private void requestStoragePermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from pendingPermissionType when OK is
								// pressed, which matches type because the field was set on entry.
								ActivityCompat.requestPermissions(Audio140419.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				case SET_RINGTONE_REQUEST_CODE:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case SET_ALARM_SOUND_REQUEST_CODE:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id; backing out of the
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Starts a full rebuild of the playlist. An empty playlist carrying the key, current modes and
	 * owner class goes into the manager's static slot, the intent names the four resource arrays
	 * and the file to save to, and the manager answers with a PLAYLIST_EXPANDED or ERROR
	 * broadcast. The refresh spinner runs until one of those stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brisalix.jlab.com.Audio140419.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio140419_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio140419/playlist_510289_544672_140419";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Playlist objects pass between this screen and the manager through this static slot
		// rather than through intent extras.
		Audio140419_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio140419_track_files);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio140419_track_titles);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio140419_track_descriptions);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio140419_track_types);

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
				"Audio140419_playlist.json");

		// Asks the manager to write the expanded playlist to the JSON file, so a later load can
		// reuse it.
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Writes the current playlist to the JSON file through the manager; the slot must be filled
	 * before startService because the manager reads it when handling SAVE.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brisalix.jlab.com.Audio140419.PlaylistManager.action.SAVE",
			null, this, Audio140419_PlaylistManager.class);

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio140419_playlist.json");

		Audio140419_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the manager to read the saved playlist file, passing how old in milliseconds a saved
	 * copy may be. Callers pass one day, 86,400 s times 1000 = 86,400,000 ms, or 0 when the
	 * track-info dialog is being restored. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.brisalix.jlab.com.Audio140419.PlaylistManager.action.LOAD",
			null, this, Audio140419_PlaylistManager.class);

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
				"Audio140419_playlist.json");

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Only the write-settings screen is handled here. If the grant now exists and a full request
	 * is pending, the storage-permission step runs next; if not, the request is dropped. The
	 * superclass always sees the result as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True for any non-null string other than lastBadHtml, so a null uri never counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the name is
	 * resolved to a full path by the cache service and checked on disk. It is called from
	 * CacheSyncTask's background thread.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Clears the pending fetch state at once, then posts the dialog work to the handler so it runs
	 * on the main thread whichever thread delivers the metadata.
	 */
	void showStreamTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingMetadataTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_ID_GETTING_METADATA);

					final String newline = System.getProperty("line.separator");

					// Null metadata and the instance returned by empty() both give the playlist
					// title alone and an empty status section, which hides that part of the
					// dialog.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A non-empty stream title is placed under the item title after a blank
						// line, e.g. "Radio" then two line separators then "Song".
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
								(item.title + newline + newline + metadata.getStreamTitle()) : item.title;
						// Builds the stream status block one fact per line: online or offline from
						// a non-zero status, current and unique listeners, peak and maximum
						// listeners, and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for the ringtone type only, that the device has telephony.
	 * If all pass it hands the item, the playlist folder and the type to SetRingtoneService; each
	 * failed check shows a long toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device where no TelephonyManager is available counts as having telephony; otherwise any
	 * phone type other than PHONE_TYPE_NONE counts.
	 */
	private boolean hasTelephony()
	{
		boolean connected = true;

		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			int phoneType = tm.getPhoneType();

			connected = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return connected;
	}

	/**
	 * Maps the three RingtoneManager types to their display names for toasts. Any other value
	 * throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId = -1;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameResId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * Request codes 1 to 3 carry the ringtone type chosen earlier, and the track index comes from
	 * pendingTrackIndex. An empty result array, which the system sends when the request is
	 * interrupted, counts as a denial. The pending state is cleared after every result, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every entry added by onCreateItemContextMenu uses the track position as its item id and
		// the action as its group id; -1 marks an entry that was not added there.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
			{
				if (ringtoneMenuEnabled)
				{
					// The write-settings grant is checked first and the storage permission second;
					// either route ends in setRingtone with the chosen type.
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_RINGTONE_REQUEST_CODE, position);
					}
					else
					{
						requestStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
			{
				if (notificationMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
					}
					else
					{
						requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
			{
				if (alarmMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_ALARM_SOUND_REQUEST_CODE, position);
					}
					else
					{
						requestStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
					}
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
			{
				// A disabled share entry still consumes the click by returning true.
				if (!shareMenuEnabled)
				{
					return true;
				}

				Intent share = null;
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						String subject = describeItem(audioItem);
						if (subject.length() == 0)
						{
							// Falls back to naming the app when the item gives no text.
							subject = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, subject);
					}
					else
					{
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null)
				{
					startActivity(share);
				}
				break;
			}
			case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			{
				// Only records the item and shows the progress dialog; the metadata fetch itself
				// starts in onPrepareDialog for that dialog id.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_ID_GETTING_METADATA);
					}
				}
				break;
			}
			// play after caching
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per tap keeps each PendingIntent distinct, because
						// pending intents that differ only in extras would otherwise be merged
						// under the same request code.
						int requestCode = IdGenerator.next();

						Playlist p = playlist;
						String title = audioItem.title;

						// Builds the play command the cache service fires once the download ends:
						// play this position in this playlist with player type 0, and reload the
						// playlist file first through a pending load intent.
						Intent intent = new Intent(
							"com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", position);
						intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", p.id);
						}

						intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX",
								Audio140419_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);
						}

						Intent loadIntent = Audio140419_PlaylistManager.createLoadIntent(this,
								"Audio140419_playlist.json");

						intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent back = PendingIntent.getService(
								this, requestCode, intent, 0);

						// A null pending intent cannot be handed to the cache service, so the user
						// sees an error instead.
						if (back != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service and carries the same autoplay intent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, back);
							}
							else
							{
								Intent cacheIntent = new Intent(
										"com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", back);
								startService(cacheIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio140419.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// cache without playing
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Queues the download without playback, either on the bound service or
						// through a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// cancel caching
			case 13:
			{
				// Cancelling needs the bound cache service; while it is unbound the entry does
				// nothing.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// play
			case 14:
			// Both play groups behave the same way.
			case 15:
			{
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// pause
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when this position is the current track of the
					// playlist the service is playing; otherwise the entry does nothing.
					boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);

					if (trackIsPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio140419.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// stop
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);

					if (trackIsPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
							Audio140419.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// rewind to the start
			case 18:
			{
				// Rewinding the playing track seeks the player to 0 and clears its saved progress;
				// for any other track only the saved progress is cleared, which needs the cache
				// service. The list is redrawn when either happened.
				boolean changed = false;
				if (audioService != null && playlist != null)
				{
					boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if (trackIsPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter a = recycler.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// remove from cache
			case 19:
			{
				// Deletion goes to the bound cache service, or through a DELETE intent that starts
				// it when unbound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.brisalix.jlab.com.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// Group ids not listed above belong to the superclass.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Adds nothing when there is no playlist or the position is invalid. The ringtone entry also
	 * needs telephony, and track info is offered only for a real item. Every entry carries the
	 * position as its item id so the selection can find the track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0,
				R.string.audio_context_menu_track_info);

		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position,
				0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, position,
				0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, position,
				0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, position,
				0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The activity title string doubles as the analytics title.
		return getString(R.string.Audio140419_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and adds the uri for remote
	 * items. With no title, the uri alone is used. For example, title "Song", artist "A" and year
	 * "2001" give "Song (A, 2001)". The result is always wrapped in the listening_to string, even when
	 * empty.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String genre = item.year;
				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;

				description = title;
				if (haveArtist || haveAlbum || haveGenre)
				{
					description += " (";

					if (haveArtist)
					{
						description += artistName;
						if (haveAlbum)
						{
							description += ", " + albumName;
						}
						if (haveGenre)
						{
							description += ", " + genre;
						}
					}
					else if (haveAlbum)
					{
						description += albumName;
						if (haveGenre)
						{
							description += ", " + genre;
						}
					}
					else if (haveGenre)
					{
						description += genre;
					}
					description += ")";
				}

				boolean isRemote = item.isShareable();
				if (isRemote)
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Inflates the control strip, wires the buttons and the list, restores the saved dialog and
	 * refresh state, then obtains the playlist. When the manager is idle an expandable playlist is
	 * loaded from its file and a fixed one is built from the resource arrays and shown at once.
	 * When the manager is busy its broadcast will deliver the playlist, so only the flags and the
	 * spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio140419_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id it has in the music_controls layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);

		// Adapter changes do not change the list's own size, so RecyclerView can skip remeasuring
		// itself.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if(appCode == -1)
		{
			appCode = AppInfo.getAppNameId(this);
		}

		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// restoredShowingTrackInfo becomes true when the info dialog was open or a metadata
			// fetch was pending when the state was saved.
			restoredShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoredShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				restoredShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				// Written before any playlist exists so the title strip shows the old text right
				// away.
				setStatusText(statusText);
			}

			// Restored so a refresh spinner that was running before recreation is started again
			// when the menu is built.
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only the explicit AutoPlayTrack extra can trigger autoplay on creation.
		autoPlayPending = false;

		if (!Audio140419_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio140419_track_types,
					R.array.Audio140419_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;

				// Recreation with the info dialog open passes 0 instead of the one-day age.
				boolean useCachedPlaylist = !showingTrackInfo && !restoredShowingTrackInfo;
				loadPlaylist(useCachedPlaylist ? PLAYLIST_REFRESH_TIMEOUT_IN_SECONDS * 1000L : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio140419/playlist_510289_544672_140419";
				Playlist.PlaylistExpander filled = expander.withResources(Audio140419.this,
						R.array.Audio140419_track_files,
						R.array.Audio140419_track_titles,
						R.array.Audio140419_track_descriptions,
						R.array.Audio140419_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				showPlaylist();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation both flags already came from the saved
				// state.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio140419_track_types,
						R.array.Audio140419_track_files);
			}

			// Keeps the spinner going while an expansion started earlier is still running.
			if (Audio140419_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyControlColors to take the tint from the toolbar theme.
		applyControlColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch so its callback does not post a dialog to the destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is inflated here and kept in
	 * trackInfoView, because onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position; OK or back marks it closed. The progress dialog's cancel stops the fetch and
	 * removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();

				break;
			}
			case DIALOG_TRACK_INFO_ID_GETTING_METADATA:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingMetadataTask != null)
						{
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingItem = null;

							// removeDialog instead of dismiss makes the next showDialog call
							// create the dialog again.
							Audio140419.this.removeDialog(DIALOG_TRACK_INFO_ID_GETTING_METADATA);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields every time it is shown.
	 * For the progress dialog, starts the metadata fetch for pendingItem; since this runs each
	 * time the dialog is shown, a dialog restored after recreation starts a new fetch from the
	 * saved item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the no-title string rather than a blank
					// line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, divider and text are shown together when the
				// value is non-empty and all hidden with GONE otherwise; the same rule repeats for
				// album, year, stream status and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted because scrollTo before layout has no content
						// height to move within; the value is the saved position, or 0 for a newly
						// opened dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_TRACK_INFO_ID_GETTING_METADATA)
		{
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// A live stream whose uri differs from lastBadHtml gets its status fetched by
				// MetadataFetchTask; one that matches is shown at once with empty metadata, which
				// gives the title alone.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataResultListener(this, item));
						pendingMetadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showStreamTrackInfo(item, TrackMetadata.empty());
					return;
				}

				this.pendingItem = item;
				// Result handler for file tracks: missing tags become an empty TrackInfo, the tag
				// title wins over the playlist title when non-empty, and the description always
				// comes from the playlist item.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo tags)
					{
						final TrackInfo info = tags != null ? tags : new TrackInfo();
						pendingMetadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_ID_GETTING_METADATA);

						trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info.album;
						trackInfoArtist = info.artist;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO_ID);
					}
				};

				// Assets are opened from the playlist folder, e.g. folder "audio" and uri "a.mp3"
				// give "audio/a.mp3"; with no folder or an empty one the uri is used alone.
				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					pendingMetadataTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingMetadataTask = null;
						this.pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO_ID_GETTING_METADATA);

									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
						return;
					}
				}

				// Any track that is neither a live stream nor an asset is read by HtmlFetchTask
				// from its uri.
				HtmlFetchTask fileTask = new HtmlFetchTask(listener);
				pendingMetadataTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch. The progress dialog is removed by a
			// post, so this runs after the prepare call returns, and the failure is reported.
			if (handler != null)
			{
				handler.post(new FailureToastRunnable(this));
			}
		}
	}

	/**
	 * The share item becomes an always-visible action or is removed. The refresh item is kept, and
	 * remembered for the spinner, only when needsRefresh is true, and a spinner requested before
	 * the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes: shuffle off for SEQUENTIAL, on
	 * otherwise, and repeat off unless the stored mode is ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null)
			{
				int idToFind = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(idToFind);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null)
			{
				int idToFind = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						idToFind = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						idToFind = R.id.repeat_mode_all;
						break;

					}
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(idToFind);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items this screen handles return true. The two shuffle items change the mode but leave
	 * handled false, so they are also passed to the superclass; the repeat items count as handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio140419.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the rebuild so showPlaylist can return to it
				// afterwards.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Share text comes from the service's now-playing text, plus the item's uri when
			// shareable, while the service has a track; otherwise from the current playlist item
			// through describeItem; otherwise it names the app.
			case R.id.share:
			{
				String description = "";

				if (audioService != null && audioService.hasTrack())
				{
					String s = audioService.getNowPlayingText();
					// The no_track text counts as no now-playing text.
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, s);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isShareable())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * -1 means no swatch color: a real dominant color paints the control strip background, and the
	 * vibrant color, or -1, becomes the tint passed to applyControlColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantSwatchColor, int vibrantSwatchColor)
	{
		if (dominantSwatchColor != -1)
		{
			toolbarColor = dominantSwatchColor;
			LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);
			if (controlStrip != null)
			{
				controlStrip.setBackgroundColor(toolbarColor);
			}
		}

		applyControlColors(vibrantSwatchColor);
	}

	/**
	 * Tints the whole control strip. An argument of -1 takes the primary color from the toolbar
	 * theme; if that theme cannot be resolved, primaryColor keeps its previous value. The
	 * secondary color is the inactive shade of the primary under the toolbar theme and starts on
	 * both mode indicators, which updateShuffleIndicator and updateRepeatIndicator later switch to
	 * primary when a mode is on.
	 */
	private void applyControlColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = toolbarTextColor;
			}
		}
		else
		{
			primaryColor = toolbarTextColor;
		}

		// The secondary tint, used by the shuffle and repeat indicators, is derived from the
		// toolbar theme and the primary tint.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context menuContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getInactiveColor(menuContext, primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On returning to the screen an expandable playlist is refreshed from the manager's last
	 * status: EXPANDED expands again, SAVED reloads a copy up to one day old, and any other status
	 * leaves it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio140419_PlaylistManager.getStatus(
					this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_REFRESH_TIMEOUT_IN_SECONDS * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the pending fetch item, the dialog fields and the refresh flags. The scroll position
	 * is read from the live dialog only while it is showing; otherwise no scroll value is written
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Overridden with an empty body, so the superclass version does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to the playback service with a START intent and player type 0, binds to the cache
	 * service, and registers the three receivers. Each receiver is registered only when its field
	 * is null, so it is registered once per start. updateControls shows the unbound state until
	 * onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent bindIntent =
					new Intent("com.brisalix.jlab.com.audio.action.START", null, Audio140419.this,
							AudioService.class);
			bindIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");

			filter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");

			filter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");

			filter.addAction("com.brisalix.jlab.com.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction(
				"com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio140419_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here is why audioService may be stale between onStop and the next
		// onServiceConnected; the flags are reset so onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView makes the next updateControls fetch the now-playing text again.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Play hands this playlist to the service, replacing whatever it held, and plays the current
	 * index, or 0 without a playlist. Previous and next go to the service while it holds this
	 * playlist; otherwise they only move the selection in the local playlist and redraw the list.
	 * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();

		Intent intent;
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent =
						new Intent(audioService.getPlayAction(), null, Audio140419.this,
								audioService.getClass());
				intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent =
						new Intent(audioService.getPauseAction(), null, Audio140419.this,
								audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent =
						new Intent(audioService.getStopAction(), null, Audio140419.this,
								audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistActive())
			{
				intent =
						new Intent(audioService.getPreviousAction(), null,
								Audio140419.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				intent =
						new Intent(audioService.getNextAction(), null,
								Audio140419.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, message);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				}

				case ONE_TRACK:
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				}

				case ALL_TRACKS:
				{
					repeatMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and current track index, in this activity's private preferences. commit
	 * writes synchronously so the values are on disk before the screen goes away.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());

						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * True only while a service is bound and holds a playlist that isSameAs this one; commands and
	 * broadcasts are applied to this screen only in that case.
	 */
	private boolean isPlaylistActive()
	{
		boolean isPlayingNow = audioService != null &&
			playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isPlayingNow;
	}

	private void startBlinking()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * The time view is made visible again after the blinker stops, since the blinker may have left
	 * it hidden.
	 */
	private void stopBlinking()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up when needed, since onStop clears the cached reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing and this screen's
	 * playlist is in the service, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean enable = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (enable)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (enable)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * The text is stored even when the view is absent so onSaveInstanceState can keep it.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Sequential mode shows the shuffle icon in the inactive tint; shuffle mode keeps the current
	 * icon and switches it to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
	{
		ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton != null)
		{
			switch (newMode)
			{
				case SEQUENTIAL:
				{
					iButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					iButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					iButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turning shuffle on, and to the
	 * service's playlist. The service's copy is reshuffled only when its order differs from the
	 * local one, or when there is no local playlist. The mode is persisted under PLAYLIST_MODE so
	 * getShuffleMode returns it on the next visit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Off shows the plain repeat icon in the inactive tint, one-track shows the repeat-one icon in
	 * the primary tint, and all-tracks shows the plain icon in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iView != null)
		{
			switch (newMode)
			{
				case OFF:
				{
					iView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					iView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					iView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					iView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call below replaces this filter, so the icon ends
					// up in primaryColor.
					iView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					iView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					iView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					iView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * it under REPEAT_MODE, then shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so that rapid taps change the text of the toast already on screen instead
	 * of stacking new ones.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName()
	{
		String event = "Audio".toLowerCase() + "_event";
		return event;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist, so playback started
	 * from another screen does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
						intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
				intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or an
				// unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						updateControls();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlinking();

						break;
					}
					// Stopping clears the status text unless it already shows the no-track text.
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if(statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}

						break;
					}
					// Preparing shows the pause button early and resets the time to 0:00 before
					// the first position broadcast arrives.
					case Preparing:
					{
						if (audioService != null)
						{
							String text = audioService.getNowPlayingText();
							setStatusText(text);
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default:
						break;
				}

				// Redrawn after every state change so each row shows the new playback state.
				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until the seek bar has been looked up, for example
				// right after onStop cleared it.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track text; when the service is stopped and the
				// status shows something else, the status is blanked instead.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if(audioService != null &&
				audioService.getState() == AudioService.PlaybackState.Stopped &&
				statusText != null &&
				!statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setStatusText(nowPlaying);
			}
			else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action))
			{
				// Error messages replace the status text; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setStatusText(error);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * playlist with the stored modes, sync it to the service, show it and update the indicators;
	 * LOADED also saves it and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED
	 * falls back to a full expansion, and among the errors only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean shouldUpdateServicePlaylist = true;
				// Decided before the local playlist is replaced, so the comparison is against the
				// old one: no service, or a service playing a different playlist, means the new
				// one is not pushed.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					shouldUpdateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
						Audio140419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					showPlaylist();

					updateModeIndicators();

					// Writes the loaded playlist back to the file through the manager.
					savePlaylist();

					if (shouldUpdateServicePlaylist)
					{
						// shouldUpdateServicePlaylist is true only when audioService was non-null,
						// so this call has a service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean shouldUpdateServicePlaylist = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					shouldUpdateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
						Audio140419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					showPlaylist();

					updateModeIndicators();

					if (shouldUpdateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stops the spinner even when the manager had no playlist to hand over.
				stopRefreshProgress();
			}
			else if ("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.brisalix.jlab.com.Audio140419.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must hold a PlaylistStatus name; valueOf throws for an
					// unknown one.
					PlaylistStatus statusCode =
							PlaylistStatus.valueOf(status);
					switch (statusCode)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the track it is currently playing selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist is equal to this screen's playlist the index is kept
				// as it is; otherwise the new playlist is handed over only if it isSameAs the
				// service's, and the return skips the hand-over.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only when its item is the track the service
					// is playing. Otherwise that track is looked up in the new playlist by item,
					// then by uri; e.g. a service at index 3 whose current item sits at index 5 in
					// the new playlist gives 5.
					int indexToSet = servicePlaylist.getCurrentIndex();
					if (indexToSet == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(indexToSet),
									audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							indexToSet = newPlaylist.indexOf(current);
							if (indexToSet == -1)
							{
								indexToSet = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							indexToSet = -1;
						}
					}

					// An index of -1 or one outside the new playlist leaves the new playlist's own
					// selection.
					if (newPlaylist.isValidIndex(indexToSet))
					{
						newPlaylist.setCurrentIndex(indexToSet);
					}
				}

				// The new playlist copies the service's playback state so rows show the right
				// state right away.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A fixed preferences file that does not use this class's name, so every screen using the same
	 * file name shares the shuffle and repeat modes; 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode makes valueOf
	 * throw. The playlist, the service and finally OFF are consulted only when no preferences
	 * object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			String modeName =
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			String modeName = preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Selects the index in the local playlist first, so the selection moves even when playback
	 * cannot start. The item comes from the list adapter, so the adapter must exist. With a
	 * service, this playlist is handed over and a play command for the index is sent. When
	 * unbound, the same play intent is used to bind and the controls are refreshed later by
	 * onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item == null || audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
				audioService.getPlayAction(), null, Audio140419.this, audioService.getClass());
		intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", index);
		startService(intent);

		// Cleared so updateControls fetches the now-playing text for the new track.
		titleView = null;

		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updateControls();
	}

	/**
	 * Rebuilds the control strip from the service. Without a service holding this playlist
	 * everything is reset, disabled and labelled no-track. Otherwise it sets the seek bar range to
	 * the track duration, shows the now-playing text when no status is set yet, shows position and
	 * duration, and starts the one-second progress loop while playing. Seek bar drags move
	 * playback only while this playlist is active.
	 */
	private void updateControls()
	{

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlaylistActive())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setStatusText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						String text = audioService.getNowPlayingText();
						setStatusText(text);
					}

					String currentTime = "0:00";
					// -1 means the position is unknown, which shows 0:00 and an empty bar.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					String totalTime = "0:00";
					int duration = audioService.getDuration();
					// -1 means the duration is unknown, which leaves the total at 0:00.
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Only changes made by the user seek; progress set by code also
								// fires this listener and is ignored.
								if (fromUser && audioService != null)
								{
									if (isPlaylistActive())
									{
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Updates position and time every 1000 ms and posts itself again only while playing. The loop
	 * ends once playback stops, the service is gone, or onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					// An unknown position of -1 is passed to setProgress, which clamps it to the
					// bar's minimum.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Runs the cache sync once both the cache service and the playlist are there.
	 */
	private void syncCache()
	{
		// A call made while a sync is still running is dropped, not queued, so changes made
		// meanwhile wait for the next call.
		if (cacheService != null && playlist != null
				&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Syncs the cache, attaches or updates the adapter and scrolls to the saved row, then runs any
	 * pending autoplay. The explicit track or track 0 plays only when the service is stopped, or
	 * paused on a different playlist, so ongoing playback is not interrupted and a paused track of
	 * this playlist waits for the user. The explicit request is cleared whether or not it played.
	 */
	private void showPlaylist()
	{
		syncCache();
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio140419));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
			if (a != null)
			{
				a.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int first = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(first);
			}
		}

		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			boolean isPlayingNow = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingNow))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayPending)
			{
				return;
			}

			boolean isPlayingNow = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingNow))
			{
				playTrack(0);
			}
		}

		autoPlayPending = false;
	}

	/**
	 * With the refresh item available, its action view is expanded at once as the spinner;
	 * otherwise the request is remembered in refreshInProgress for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the spinner if the menu item exists and always clears the remembered request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * These codes double as pendingPermissionType values and as the permission request codes that
	 * return in onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

	/**
	 * Group ids identify the context menu action while item ids carry the track position; the
	 * literal groups 11 to 19 in onContextItemSelected share this numbering.
	 */
	private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_INFO_ID_GETTING_METADATA = 3;

	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult and distinct
	 * from the permission codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * 24 * 60 * 60 = 86,400 seconds, one day; callers multiply by 1000L to get milliseconds for
	 * the load age.
	 */
	private static final int PLAYLIST_REFRESH_TIMEOUT_IN_SECONDS = 24 * 60 * 60;
}
