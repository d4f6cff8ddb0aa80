/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors the player in a seek bar, time
 * labels, play and pause buttons and shuffle and repeat indicators. The playlist is built straight
 * from resource arrays, or, when it is expandable, obtained from Audio142874_PlaylistManager
 * through LOAD, EXPAND and SAVE intents whose local broadcasts PlaylistManagerReceiver handles.
 * Service bindings and the three receivers are set up in onStart and torn down in onStop, so
 * service and broadcast state is only live between those two callbacks. Context menu actions set
 * sounds, share, fetch track info into managed dialogs or drive downloads, and permission requests
 * park their target in pending fields until the result arrives. A background CacheSyncTask
 * reconciles cache entries with files on disk and with the player's state, then refreshes the list
 * if anything changed.
 */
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

/**
 * Listens for clicks on the control buttons, for taps on playlist rows and for context menu
 * creation on rows, so PlaylistAdapter calls back into this activity for all three.
 */
public class Audio142874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Vibrant swatch color taken from the toolbar; it becomes the background of the music controls
	 * once the swatch is ready.
	 */
	private int themeColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
	 * request already issued; onStart binds only when both are false, so a second onStart before
	 * the connection arrives does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set when the cache service connects and cleared on disconnect or in onStop after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * At most one sync runs at a time: syncCache starts a new task only when this is null or the
	 * previous task has finished, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Playlist shown in the list; it can be swapped for the service's own instance when both
	 * describe the same playlist, and it is replaced wholesale when the playlist manager reports a
	 * load or expansion.
	 */
	private Playlist playlist;
	/**
	 * Null until the options menu is created, and null again when the refresh action is removed,
	 * so animation requests are parked in refreshActionPending until the item exists.
	 */
	private MenuItem refreshMenuItem;
	private String statusText;
	/**
	 * Chooses between the playlist manager path (load, expand, save) and a playlist built once
	 * from resources; kept across recreation through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when set, the first track is played once the service connects or the
	 * adapter is refreshed, after which it is cleared again.
	 */
	private boolean autoPlayPending;
	/**
	 * refreshActionPending records a refresh animation requested before the menu item existed;
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean refreshActionPending;
	private boolean needRefreshAction;
	/**
	 * Set to true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean wasPaused;
	/**
	 * Ringtone request parked across the permission dialog or the system settings screen; -1 in
	 * either field means nothing is pending, and the type holds the menu group (1 ringtone, 2
	 * notification, 3 alarm), not a RingtoneManager constant.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Screen rotation recorded in onCreate; stays -1 if no default display is available.
	 */
	private int displayRotation = -1;
	/**
	 * Starting tint for the controls; applyThemeColors replaces both values in onCreate and again
	 * when the toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameId; it picks the app name used in
	 * the fallback share text.
	 */
	int listeningLabelIndex = -1;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingCacheTask pendingServiceCallback;
	/**
	 * Each flag gates one entry of the row context menu and its handler in onContextItemSelected;
	 * showShareIcon decides whether the toolbar share item is pinned or removed.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareIcon = true;
	/**
	 * Flipped on each blinker tick so the current time alternates between visible and invisible.
	 */
	private boolean blinkShowing = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread;
	 * used to show track info dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track info dialog state; all of it is written to and read back from the saved instance state
	 * so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; finding it in the saved state tells onCreate that a fetch
	 * was interrupted by recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Volatile so a value written by another thread is seen here; hasNewBadHtml compares stream
	 * uris against it.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once, either on
	 * service connection or in refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Root of the track info dialog; set when dialog 2 is created and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// The flag is read before it is flipped, so a tick that finds it true makes the
				// view visible and the next tick hides it.
				if (blinkShowing)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkShowing = !blinkShowing;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Both checks matter: onStop nulls seekBar, which turns a pending tick into a no-op
			// after the activity stops.
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none to report; the label then falls back
				// to 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}

				// Reschedules itself only while playing, so the loop ends on its own once playback
				// pauses or stops; updateControls starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio142874.this.progressUpdater, 1000L);
			}
		}
	};

	// /////////////////////////////////////////////////////////////////////
	//
	// AndromoActivity overrides
	//
	// /////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// LocalBroadcastManager carries the service, ringtone and playlist manager broadcasts that
		// the receivers registered in onStart listen for.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio142874_activity_title);

		// Inflate the audio controls from the view stub; hide the stub if
		// nothing gets inflated.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// NO_ID leaves the inflated layout's own id in place instead of overriding it, so
			// later lookups by the controls' ids still resolve.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View controls = viewStub.inflate();
			if (controls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are looked up once and only get the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Find the recycler view and prepare the layout manager for it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is used without a null check here and in several other methods, so the
		// layout must provide it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled once per instance; later recreation keeps the value already set.
		if (listeningLabelIndex == -1)
			listeningLabelIndex = AppInfo.getAppNameId(this);

		// Marks a recreation that interrupted a track info fetch; it forces a zero max age below.
		boolean hadPreviousInstance = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, including its spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				hadPreviousInstance = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the text through setTrackTitle both redisplays it and stores it back into
			// statusText.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is missing, which the autoplay checks treat as no request.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track starts off disabled for every creation.
		autoPlayPending = false;
		// When the playlist manager is idle the playlist source is decided afresh; when it is
		// still loading or expanding, the saved flags are kept and this activity waits for its
		// broadcast.
		if (!Audio142874_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is derived from the track type and file arrays, not stored anywhere
			// else.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio142874_track_types, R.array.Audio142874_track_files);
			if (playlistExpandable)
			{
				// Ask the PlaylistManager to load the current playlist and
				// wait for the loaded (or not loaded) broadcast.
				needRefreshAction = true;

				// A saved playlist is accepted for 24 hours, unless the
				// track info was being shown or fetched.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				// 24 * 60 * 60 * 1000 gives 86,400,000 ms; it drops to 0 when the track info was
				// showing or being fetched before recreation.
				if (showingTrackInfo || hadPreviousInstance)
					maxAge = 0;

				// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
				// PLAYLIST_NOT_LOADED triggers an expansion.
				startPlaylistLoad(maxAge);
			}
			else
			{
				// The playlist just contains the items from the resources.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// Same key that expandPlaylist uses, so both paths describe the same playlist.
				pe.key = "Audio142874/playlist_510289_544672_142874";
				Playlist.PlaylistExpander loaded = pe.withResources(this, R.array.Audio142874_track_files, R.array.Audio142874_track_titles, R.array.Audio142874_track_descriptions, R.array.Audio142874_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// The playlist is available synchronously here, so the adapter can be attached at
				// once.
				playlist = loaded.build();

				// Attaches the adapter, restores the saved scroll position and starts a cache sync
				// if the cache service is already bound.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start nothing was restored, so expandability and the refresh action are
			// derived here; on recreation the saved values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio142874_track_types, R.array.Audio142874_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Test if expanding is pending.
			if (Audio142874_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take the active color from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog and dialog 3 is the progress dialog shown while track
		// info is fetched; both are managed dialogs, reopened with showDialog and discarded with
		// removeDialog.
		switch (id)
		{
			case 2:
			{
				// Track info dialog.
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its text views and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps the dialog from being reopened
						// after recreation.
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

				return dialog;
			}

			case 3:
			{
				// Progress dialog while the track info is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the running fetch and
						// forgets its item, so a result arriving later finds nothing pending and
						// the cancelled dialog is discarded.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio142874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is answered by the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container used in onCreate.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the playlist each time the user returns.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			// EXPANDED re-runs the expansion to fetch fresh tracks; SAVED reloads from disk,
			// accepting a copy up to 86,400,000 ms old; other states start nothing.
			PlaylistStatus status = Audio142874_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Allow load from disk for 24 hours.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list scroll position and the current track before the activity can be killed.
		savePlaybackState();

		wasPaused = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only written while a fetch is pending; its presence on restore is what onCreate uses to
		// detect an interrupted fetch.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is only captured while the dialog is showing; otherwise no key is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These three flags let onCreate resume the refresh animation and menu layout after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The audio player service provides access to the player's state
		// and playback controls.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding only when neither bound nor already binding avoids duplicate bind requests
		// between onStart and the connection callback.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playbackIntent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
			// The player type extra is always 0 here, not the value just read into playerType.
			playbackIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection selects and merges the cache files, then starts a cache
		// sync.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// A null field means the receiver is not registered; onStop unregisters and nulls each
		// one, so every onStart registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
			filter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Called before either service has connected, so it usually shows the stopped state until
		// onServiceConnected updates the controls again.
		updateControls();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int titleColor)
	{
		// -1 means the toolbar produced no vibrant color, so the controls keep their background.
		if (vibrantColor != -1)
		{
			themeColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(themeColor);
		}

		// Tints the controls from the swatch title color, or from the toolbar theme when that is
		// -1.
		applyThemeColors(titleColor);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, since an expansion
		// with SAVE_AFTER_EXPANDING stores its result itself.
		if (playlistExpandable && !Audio142874_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stop and null the async task that syncs the
		// cache flags and states.
		if (cacheSyncTask != null)
		{
			// Cancelling lets the sync loop stop at its next isCancelled check and keeps
			// onPostExecute from touching the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service to prevent leaks.
		if (serviceBound)
		{
			// Both flags reset together so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes later calls look them up again; a null seekBar also
		// turns a pending progressUpdater tick into a no-op.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action and clears any pending request so no animation is left
		// running while stopped.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A fetch still running would otherwise call back into a destroyed activity.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// OnClickListener overrides
	//
	// /////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		// Dispatch is by view id; play, pause and stop go to the service as start intents, and
		// prev and next go to it only when it plays this playlist.
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// The service gets this playlist before the play intent, so the track index in
					// the intent refers to it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the current track, or index 0 when there is no playlist.
					playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
				break;

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
				break;

			case R.id.prev:
			{
				// Use the service if it plays this playlist, otherwise only
				// move the selection.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Without playback of this playlist, prev and next only move the selection,
					// and the list is redrawn to show it.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
				break;

			case R.id.next:
			{
				// Use the service if it plays this playlist, otherwise only
				// move the selection.
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
				break;

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between the two shuffle modes and shows which one is now active.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
				break;

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
				break;
		}
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// OnItemClickListener overrides
	//
	// /////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// OnCreateContextMenuListener overrides
	//
	// /////////////////////////////////////////////////////////////////////
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// The menu item id carries the track index, and the group id selects the action: 6 track
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(id))
			return;

		AudioItem audioItem = playlist.getItem(id);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);

			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneAction)
		{
			// The ringtone entry only appears on devices that report a phone type.
			if (hasTelephony())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationAction)
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmAction)
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareAction)
			menu.add(4, id, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An id of -1 carries no track index, so the item is left to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The progress dialog's onPrepareDialog reads this item and starts the
					// matching fetch.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 need the write settings permission first; without it the system
			// settings screen is offered, and the request resumes in onActivityResult.
			case 1:
				if (showRingtoneAction)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;

			case 2:
				if (showNotificationAction)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;

			case 3:
				if (showAlarmAction)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;

			case 4:
				if (showShareAction)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Share text comes from the item's title, album, artist, year and,
							// when shareable, its uri; the app name is used if the text is empty.
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, listeningLabelIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Groups 11 to 19 are cache and playback actions; 11 downloads the track and plays it
			// when done, which needs a cacheable item that is not a live stream.
			case 11:
			{
				// Download and play when done.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Separate ids from IdGenerator give the play and load PendingIntents
						// distinct request codes, so one does not replace the other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio142874_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);

						// A nested PendingIntent that reloads the saved playlist goes along with
						// the play intent, so whoever fires the play intent can also restore the
						// playlist it refers to.
						Intent loadIntent = Audio142874_PlaylistManager.createLoadIntent(this, "Audio142874_playlist.json");
						playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the same autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
				break;

			case 12:
			{
				// Download only.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Download only; a bound service queues it, otherwise a DOWNLOAD intent
						// with autoplay off starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
			}
				break;

			case 13:
			{
				// Cancel the download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
			{
				// Pause the track if it's the one being played.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					// Pause and stop apply only when the service is playing this playlist and the
					// chosen row is its current track; autoplay is turned off first.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
			}
				break;

			case 17:
			{
				// Stop the track if it's the one being played.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
			}
				break;

			case 18:
			{
				// Rewind the track to the start.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// On the current track of the playing playlist the player seeks to 0 and the
					// cached progress is reset; on any other track only the cached progress is
					// reset, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					// The list is redrawn so the row shows its reset progress.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
				break;

			case 19:
			{
				// Delete the cached file.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletion goes through the bound cache service, or else through a DELETE
						// intent that starts it.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
			}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that end with break fall through to here, so they also report the item as handled.
		return true;
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// Activity overrides from parent
	//
	// /////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean inflated = false;

		MenuInflater mi;
		mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// When the share icon is enabled it is pinned to the toolbar with its own icon; otherwise
		// the share item is removed.
		if (showShareIcon)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; an animation requested before the
		// menu existed is started now that the item is found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater, the menu and a false inflated flag to the superclass overload.
		return super.onCreateOptionsMenu(mi, menu, inflated);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
			}
				break;

			case R.id.share:
			{
				String nowPlaying = "";

				// While the service has a track, the share text uses its now playing text unless
				// that is the no_track placeholder, and appends the item's uri when it is
				// shareable; without a track it falls back to the playlist's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						// With now playing text "Song" and a shareable uri "a.mp3", this yields
						// the listening_to text for "Song", a space, then "a.mp3".
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				// An empty result falls back to the listening_to text with the app name.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, listeningLabelIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
			}
				break;

			case R.id.refresh:
			{
				// Saves the scroll position and current track before asking the manager to rebuild
				// the playlist.
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
				break;

			// Shuffle items leave result false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
				break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
				break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
				break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
				break;
		}

		// Items not handled above are offered to the superclass.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the repeat mode.
		MenuItem modeMenu;
		SubMenu modes;
		Playlist.RepeatMode repeatMode;

		// Checks the submenu item matching the saved repeat mode; OFF is the default id if the
		// switch matches nothing.
		modeMenu = menu.findItem(R.id.repeat_mode);
		if (modeMenu != null)
		{
			modes = modeMenu.getSubMenu();
			if (modes != null)
			{
				repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = modes.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		// Select the shuffle mode.
		modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null)
		{
			modes = modeMenu.getSubMenu();
			if (modes != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle on item.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				MenuItem shuffleItem = modes.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
			{
				// A null item, such as one cleared by cancelling, posts
				// Audio142874_TrackInfoFailure instead of fetching.
				final AudioItem item = pendingTrackItem;
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Audio142874_TrackInfoFailure(this));
					}
					break;
				}

				// Live streams only have their stream metadata retrieved.
				if (item.type.isLiveStream())
				{
					// For a live stream whose uri is null or equals lastBadHtml, empty metadata is
					// shown; otherwise a MetadataFetchTask fetches the stream metadata.
					if (!hasNewBadHtml(item.uri))
					{
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}

					pendingTrackItem = item;
					MetadataFetchTask task = new MetadataFetchTask(new Audio142874_MetadataListener(this, item));
					pendingInfoTask = task;

					task.execute(new String[] { item.uri });
					break;
				}

				pendingTrackItem = item;
				// Handles the result of the asset and HTML fetches: it clears the pending state,
				// drops the progress dialog and opens the info dialog, taking each field from the
				// fetched info or from the item when info is null.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						pendingInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);

						trackInfoTitle = (info != null) ? info.title : item.title;
						trackInfoAlbum = (info != null) ? info.album : item.album;
						trackInfoArtist = (info != null) ? info.artist : item.artist;
						trackInfoYear = (info != null) ? info.year : item.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				// Bundled assets are read through a file descriptor; any other item is fetched by
				// uri with HtmlFetchTask.
				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					pendingInfoTask = task;

					try
					{
						String filename = item.uri;
						// Assets sit under playlist.folder when it is set: folder "audio" and uri
						// "a.mp3" open "audio/a.mp3". A null or empty folder opens the uri as
						// given.
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							filename = folder + "/" + filename;
						// openFd throws IOException when the asset is missing or cannot be opened
						// by descriptor.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						pendingInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Opening failed, so the info dialog opens with only the
									// item's own title and description.
									showTrackInfo(item, null);
								}
							});
						}
					}
				}
				else
				{
					HtmlFetchTask task = new HtmlFetchTask(listener);
					pendingInfoTask = task;

					task.execute(new String[] { item.uri });
				}
			}
				break;

			case 2:
				// Each section below (title, artist, album, year, stream info, description) hides
				// its heading, divider line and text when its value is null or empty.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				// Track title.
				TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitleText != null)
				{
					// An empty or null title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackTitleText.setText(trackInfoTitle);
					}
					else
					{
						trackTitleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Album.
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Year.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Shoutcast.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Description.
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position saved before a
						// configuration change.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting runs the scroll after the dialog has laid out its text;
							// scrolling before layout would not reach the saved position.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Result of the write settings permission screen.
		if (requestCode == 50)
		{
			// 50 is the request code used when opening the write settings screen; once the
			// permission is granted the parked request resumes, otherwise it is dropped.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}

		// The superclass still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from the menu group and map to the RingtoneManager
		// ringtone, notification and alarm types; other codes go to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
				break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
				break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The parked request is cleared whatever the result, so a denial leaves nothing behind.
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// Private member functions
	//
	// /////////////////////////////////////////////////////////////////////
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			ServiceBinder binder = (ServiceBinder) ibinder;
			// The binder is expected to be a ServiceBinder; its service reference can yield null,
			// which the checks below allow for.
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			updateControls();

			// A service already paused on this playlist makes the current time blink right away.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				// Use the service's playlist if it has tracks and is the same
				// playlist, otherwise give the service this one.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty copy of the same playlist keeps it, and this
				// activity adopts that instance so the list shows its live state; a service with
				// an empty or missing playlist gets this one; a different non-empty playlist is
				// left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// If play was requested before the service was bound then play the track.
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

			// Icons are refreshed from the saved modes whether or not a playlist exists.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceBinding is left as it is, so onStart does not bind again until onStop resets
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			ServiceBinder binder = (ServiceBinder) ibinder;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			// The shared cache file is selected first, then the entries stored for this screen are
			// merged into it, and only then is the playlist synced against the cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio142874_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Pending callbacks are dropped along with the connection.
			cacheBound = false;
			pendingServiceCallback = null;
		}
	};

	private void updateControls()
	{
		// Looked up afresh on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar and full controls only come alive while the service plays this
			// playlist; otherwise everything is reset to the stopped look.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when none is shown yet or the
					// no_track placeholder is showing, so an error message set by a broadcast is
					// not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotal(TimeFormatter.format(duration));
					else
						setTimeTotal("0:00");

					if (audioService.isPlaying())
					{
						// Starts the once a second progress loop; it ends by itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist,
						// but the label follows the drag in either case.
						if (fromUser && audioService != null)
						{
							// Only seek if the service plays this playlist.
							if (isPlayingPlaylist())
								audioService.seekTo(progress);

							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Reached only when audioService was non-null at the check above.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn so they no longer show a playing state.
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String audioItemText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			// With a title, extra details are appended in parentheses: title "Song", album "A",
			// year "1999" and no artist give "Song (A, 1999)"; with only an artist, "Song (B)".
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;

					title = text + ")";
				}

				// Shareable items get a space and their uri after the title; an item without a
				// title falls back to its uri, and one with neither gives an empty string.
				if (audioItem.isShareable())
					audioItemText = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				else
					audioItemText = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				audioItemText = audioItem.uri;
			}
		}

		// The result is always wrapped in the listening_to string, even when the inner text is
		// empty.
		return getString(R.string.listening_to, audioItemText);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.brisalix.jlab.com.Audio142874.PlaylistManager.action.SAVE", null, this, Audio142874_PlaylistManager.class);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio142874_playlist.json");
		// The manager receives the playlist through its static current playlist, so it must be set
		// before the SAVE intent starts the service.
		Audio142874_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		// Ask the PlaylistManager to load the current playlist and wait for
		// the loaded (or not loaded) broadcast.
		Intent intent = new Intent("com.brisalix.jlab.com.Audio142874.PlaylistManager.action.LOAD", null, this, Audio142874_PlaylistManager.class);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio142874_playlist.json");
		// A max age of 0 is passed when onCreate wants no saved copy reused.
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Runs the cache sync once both the cache service and the playlist are there.
	 */
	private void syncCache()
	{
		// Needs both the cache service and a playlist; the sync is retried from
		// refreshPlaylistAdapter and from the cache connection, whichever comes last.
		if (audioCacheService != null && playlist != null
				&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void refreshPlaylistAdapter()
	{
		// The cache sync is started before the early return, so it runs even without a recycler
		// view.
		syncCache();
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click listener and context menu
		// creator; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142874));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved place in the list.
		SharedPreferences editor = getPreferences(Context.MODE_PRIVATE);
		if (editor != null)
		{
			// The saved scroll position defaults to 0, the top of the list.
			int listIndex = editor.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Play a pending auto play track if the service is stopped, or
		// paused on a different playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay only starts if the service is stopped, or paused on another playlist; a
				// service paused on this same playlist keeps its state, and the request is still
				// consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
			{
				// With no autoplay request there is nothing to clear, so the method ends here.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void expandPlaylist()
	{
		// Request the loading and expanding of the playlist.
		Intent		intent = new Intent("com.brisalix.jlab.com.Audio142874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142874_PlaylistManager.class);
		// The expander starts with no tracks; the manager fills it from the resource arrays named
		// in the extras.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio142874/playlist_510289_544672_142874";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		// A local playlist handed to the manager, not the field; the field only changes when the
		// PLAYLIST_EXPANDED broadcast arrives.
		Playlist playlist = pe.build();
		Audio142874_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142874_track_files);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142874_track_titles);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142874_track_descriptions);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142874_track_types);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio142874_playlist.json");
		// The manager saves the expanded playlist itself, which is why onStop skips its own save
		// while expanding.
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private static String analyticsEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// A single Toast instance is created once and reused, and its text is replaced before
			// each show.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The three setters look up their view lazily and keep it; a missing view silently drops the
	 * update.
	 */
	private void setTimeCurrent(String t)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(t);
	}

	private void setTimeTotal(String t)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(t);
	}

	private void setTrackTitle(String t)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState still saves
		// the latest title.
		statusText = t;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(t);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, such as an empty list, is stored
			// as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;

			// Scroll position and track state go into this activity's own preferences, while
			// shuffle and repeat modes live in the shared file returned by getPrefs.
			SharedPreferences editor = getPreferences(Context.MODE_PRIVATE);
			if (editor != null)
			{
				SharedPreferences.Editor spe = editor.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", pos);

					if (playlist != null)
					{
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					spe.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields SEQUENTIAL; valueOf throws for a name that is no ShuffleMode
			// constant and never returns null, so the fallbacks below only apply when no
			// preferences object is returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields OFF; the fallback chain below applies only when no preferences
			// object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private void stopBlinking()
	{
		// The blinker is stopped and the time label is forced visible, so blinking never ends on
		// the hidden phase.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M, writing system settings needs no runtime check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// Without the menu item the request is parked in refreshActionPending, and
		// onCreateOptionsMenu starts the animation once the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		}
		else
			refreshActionPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshActionPending = false;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles this playlist immediately.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Update the playlist used by the service.
		Playlist player = (audioService != null) ? audioService.getPlaylist() : null;
		if (player != null)
		{
			player.shuffleMode = shuffleMode;
			// The service's playlist is only reshuffled when its order differs from this one's, so
			// the same instance shuffled above is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !player.hasSameOrder(playlist)))
				player.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is persisted so getShuffleMode returns it on later calls and launches.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int activeColor = 0;
			// SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL restores the
			// plain icon with the inactive tint.
			switch (shuffleMode)
			{
				case SHUFFLE:
					activeColor = this.activeColor;
					break;

				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					activeColor = this.inactiveColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// Update the service's repeat mode.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int activeColor = 0;
			// ONE_TRACK and ALL_TRACKS select their own icon and end with the active tint; OFF
			// restores the plain icon with the inactive tint.
			switch (repeatMode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					activeColor = this.activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					activeColor = this.activeColor;
					break;

				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrack(int trackIndex)
	{
		// The playlist's current index is set first, so the play intent's index and the list
		// selection match.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is fetched from the adapter, so nothing plays without an attached adapter or a
		// bound service.
		AudioItem playerItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (playerItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Nulling the view makes updateControls see trackTitleView == null and take the new
			// track's title from the service.
			trackTitleView = null;
			// When the service is not bound yet, it is bound with the same play intent; otherwise
			// the controls update at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Carry the selected track and the player state over from the
			// service's playlist.
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// If the service already plays this very playlist, nothing needs carrying over
				// beyond the playback state; if it plays an unrelated playlist, the method returns
				// without handing over the new one.
				if (!audioPlaylist.isEqualTo((Object) playlist))
				{
					if (!audioPlaylist.isSameAs(newPlaylist))
						return;

					int playingTrackIndex = audioPlaylist.getCurrentIndex();
					// When the service playlist's current index no longer points at the item
					// actually playing, the playing item is looked up in the new playlist, first
					// by item and then by uri.
					if (playingTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null)
						{
							playingTrackIndex = newPlaylist.indexOf(playingTrack);
							if (playingTrackIndex == -1)
								playingTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
						}
						else
						{
							playingTrackIndex = -1;
						}
					}

					// Only a valid index is applied, so -1 leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(playingTrackIndex))
						newPlaylist.setCurrentIndex(playingTrackIndex);
				}

				// The new playlist takes over the service's playback state before replacing the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setAsSound(int trackPosition, int ringtoneType)
	{
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type
		// that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackPosition)) ? playlist.getItem(trackPosition) : null;
				if (audioItem != null)
				{
					// Live streams cannot become a sound, and a ringtone needs telephony; other
					// items go to SetRingtoneService with the item, the playlist folder and the
					// RingtoneManager type.
					if (audioItem.type.isLiveStream())
					{
						String typeLabel = getSoundTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeLabel = getSoundTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	// The menu group (1 ringtone, 2 notification, 3 alarm) doubles as the
	// permission request code.
	private void setRingtoneWithPermission(int menuGroup, int trackPosition)
	{
		// The request is parked first so the permission result callbacks can finish it.
		pendingRingtoneType = menuGroup;
		pendingTrackPosition = trackPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the explanation dialog comes first; its OK button requests
			// the permission with the parked group as request code, and any other button or a
			// cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio142874.this, new String[] { permission }, pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else
			{
				String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[] { permission }, menuGroup);
			}
		}
		else
		{
			// With the permission already granted, the group maps to its RingtoneManager type and
			// the request is finished and cleared at once.
			switch (menuGroup)
			{
				case 1:
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	private void requestWriteSettingsPermission(int menuGroup, int trackPosition)
	{
		pendingRingtoneType = menuGroup;
		pendingTrackPosition = trackPosition;
		// The OK button opens the system write settings screen for this package with request code
		// 50, which onActivityResult handles; any other button or a cancel drops the parked
		// request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	private void applyThemeColors(int swatchTitleColor)
	{
		// -1 takes the active color from the toolbar theme's primary color, and if the theme
		// attribute is missing the previous active color stays; any other value is used as the
		// active color directly.
		if (swatchTitleColor == -1)
		{
			// Take the active color from the toolbar theme.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
			activeColor = swatchTitleColor;
		// The inactive color starts equal to the active one, then is derived from it when the
		// toolbar theme is available.
		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		// Play, pause, prev, next and the time and title texts get the active color; the shuffle
		// and repeat indicators start with the inactive one until their update methods retint
		// them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.activeColor);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument; the
		// cancel listener covers dismissal without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private String getSoundTypeLabel(int ringtoneType)
	{
		int typeId;
		// Only the ringtone, notification and alarm types have labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is only shown when playing and when the service plays this playlist;
		// otherwise the play button shows.
		boolean isPlaying = (playing && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service is bound, a playlist exists and the service's playlist is the
		// same playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Runs off the UI thread against fields of the activity set before execute; it reconciles each
	 * playlist item's cache entry with the file on disk and with the player's state, and reports
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio142874 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService playerService = activity.audioService;
			boolean updated = false;

			// Make sure the playlist exists and the cache is bound.
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// When cached copies are not kept, every file check below fails, so pinned items
				// are unpinned and downloaded ones reset to NONE.
				boolean storageAvailable = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (playerService != null)
				{
					boolean activePlayback = currentPlaylist.isSameAs(playerService.getPlaylist());
					// With another playlist playing, the empty item stands in so no row counts as
					// the current track.
					AudioItem currentTrack = activePlayback ? playerService.getCurrentItem() : AudioItem.empty();

					int nItems = currentPlaylist.size();
					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null)
							continue;

						String metaDataPath = audioItem.uri;
						boolean isCurrent = audioItem.isSameTrack(currentTrack);
						if (activity.audioCacheService.containsItem(metaDataPath))
						{
							CacheItem item = activity.audioCacheService.getItem(metaDataPath);

							// Clear the item's flag or downloaded state if the
							// file it references no longer exists.
							if (item.pinned)
							{
								// A pinned item whose file is gone is unpinned.
								boolean fileExists = storageAvailable && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(metaDataPath, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item whose file exists gets pinned; one whose file
								// is gone drops back to NONE; either way the list needs a redraw.
								boolean fileExists = storageAvailable && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								if (fileExists)
									activity.audioCacheService.setItemFlag(metaDataPath, true);
								else
									activity.audioCacheService.setItemStatus(metaDataPath, CacheItem.CacheState.NONE);

								updated = true;
							}

							// Restart queued downloads, reset stale playing states.
							CacheItem.CacheState state = item.state;
							// Queued items are queued again when auto download is on and the item
							// can be downloaded; a stale PLAYING or STREAMING state on any row
							// other than the track actually playing becomes STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(audioItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(activePlayback && isCurrent))
							{
								activity.audioCacheService.setItemStatus(metaDataPath, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// Update the state of the current track.
						if (activePlayback && isCurrent)
						{
							CacheItem.CacheState nextState;

							// The playing track's entry becomes STREAMING, PLAYING or PAUSED from
							// the player's state; a stopped player leaves the entry as it is.
							if (playerService.isPlaying())
							{
								nextState = playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (playerService.isPaused())
							{
								nextState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							activity.audioCacheService.setItemStatus(metaDataPath, nextState);
							updated = true;
						}
					}
				}
				else
				{
					// Clear the item's flag or downloaded state if the
					// file it references no longer exists.
					int nItems = currentPlaylist.size();
					// Without a player only the file checks run; no playback states are touched.
					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null)
							continue;

						String metaDataPath = audioItem.uri;
						if (activity.audioCacheService.containsItem(metaDataPath))
						{
							CacheItem item = activity.audioCacheService.getItem(metaDataPath);

							if (item.pinned)
							{
								boolean fileExists = storageAvailable && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(metaDataPath, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = storageAvailable && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								if (fileExists)
									activity.audioCacheService.setItemFlag(metaDataPath, true);
								else
									activity.audioCacheService.setItemStatus(metaDataPath, CacheItem.CacheState.NONE);

								updated = true;
							}
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService localService = activity.audioCacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// The list is only redrawn when the task was not cancelled and something changed.
			if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only react if this playlist is the one being played.
			String action = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored, so another screen's
			// playback does not change these controls.
			if (!isPlayingPlaylist())
			{
				return;
			}
			else if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
				intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					// Preparing shows the new title and a zeroed position; Playing refreshes all
					// controls; Paused starts the blinking time; Stopped resets the position and
					// clears the title unless the no_track placeholder is showing.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Rows are redrawn on every state change so their playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position extra defaults to 0.
					int position = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; text arriving while the service is
				// stopped is blanked when a real title is showing, and kept when statusText is
				// null or is the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Clear the text while the service is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						boolean noTrack = statusText != null && !statusText.equals(getString(R.string.no_track));
						nowPlayingText = (noTrack) ? "" : nowPlayingText;
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action))
			{
				// Show the error message instead of the track title.
				String message = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
				// The error message replaces the title until a later broadcast or control update
				// overwrites it.
				if (message != null)
					setTrackTitle(message);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service only if the service
				// has no playlist or plays the current one.
				boolean useNewPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the manager.
				Playlist loadedPlaylist = Audio142874_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Saved shuffle and repeat modes override the modes stored with the loaded
					// playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the playing track and playback state over from the service before
					// the list is refreshed.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved back through the manager right away.
					savePlaylist();

					if (useNewPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The controls are refreshed after the service may have received the new
					// playlist, so isPlayingPlaylist sees the final pairing.
					updateControls();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							// Show the user the service is paused.
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable on disk, so the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover rule as for a loaded playlist, decided against the previous
				// playlist.
				boolean useNewPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio142874_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Set the playlist from the manager.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (useNewPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brisalix.jlab.com.Audio142874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expansion error stops the animation; save and load errors change
					// nothing here, and valueOf throws for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Finishes a live stream info request: it clears the pending fetch, then on the UI thread
	 * drops the progress dialog, builds the fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";

					// With metadata, the stream title is appended after a blank line: item title
					// "Radio" and stream title "Song" give "Radio", an empty line, then "Song"; a
					// null or empty-marker result keeps only the item title.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						// Title.
						trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()) : item.title;

						// A non-zero status reads as online; the following lines add current and
						// unique listeners, peak, maximum and bitrate, separated by the platform
						// line separator.
						if (metadata.status != 0)
						{
							shoutcast = getString(R.string.metadata_status_online);
						}
						else
						{
							shoutcast = getString(R.string.metadata_status_offline);
						}
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += lineSeparator;

						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Live streams show no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewBadHtml(String bad7HtmlUrl)
	{
		// True when the uri is non-null and differs from lastBadHtml; a null uri always gives
		// false.
		return bad7HtmlUrl != null && !bad7HtmlUrl.equals(lastBadHtml);
	}
}
