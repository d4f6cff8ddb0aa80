/*
 * Runs an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * mirrors and controls playback in a bound AudioService while a bound AudioCacheService keeps
 * per-track download records. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes each of these, so receivers are live and bindings are requested
 * only between those two calls. Loading and expanding the playlist run in
 * Audio77281_PlaylistManager, which answers by broadcast. The receiver then swaps in the new
 * playlist, syncs it into the playing service, refreshes the adapter and starts a CacheSyncTask.
 * Player broadcasts drive the seek bar, time labels, play/pause buttons and pause blink, and
 * context menu entries set sounds, fetch track info into dialogs, and issue cache and playback
 * commands.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu source, which is why refreshPlaylistAdapter passes this three times when it creates
 * the PlaylistAdapter.
 */
public class Audio77281 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, carrying the
	 * track-info dialog's visibility, its text fields, its scroll offset and any item whose info
	 * was still being fetched.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Keys for the pending refresh spinner, whether the refresh menu item exists and whether the
	 * playlist is expandable; onCreate restores all three so a recreated screen keeps the same
	 * menu and spinner.
	 */
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Key for statusText, so the title line survives recreation and the "no track" checks keep
	 * comparing against the same text.
	 */
	private static final String SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Key for lastBadHtml, the value isNewHtml compares against.
	 */
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Resource id of the app name, resolved once in onCreate; both share paths use it for the
	 * listening_to text when the built message is empty.
	 */
	int appLabelId = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to
	 * continue the sound-setting chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex remember
	 * which sound type and track a permission prompt is for. A value of -1 means nothing is
	 * pending, and each exit of the chain, granted or not, resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * shouldAutoStart asks for track 0 once the service and playlist are both ready;
	 * autoPlayTrack, read from the launching intent, names a specific track and is checked first.
	 * Both are cleared once acted on.
	 */
	private boolean shouldAutoStart;
	private int autoPlayTrack = -1;

	// Context menu groups
	private static final int SET_RINGTONE = 1;
	/**
	 * Group 6 marks the track-info entry. SET_RINGTONE is also used with offsets 1 to 3 for
	 * notification, alarm and share, so groups 1 to 4, 6 and the 11 to 19 range below must stay
	 * distinct for onContextItemSelected to decode them.
	 */
	private static final int TRACK_INFO_CONTEXT = 6;

	// Dialog ids
	private static final int TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog, removeDialog and onCreateDialog: GET_INFO is the progress
	 * dialog shown while track info is fetched, TRACK_INFO the dialog that shows the result.
	 */
	private static final int GET_INFO = 3;

	/**
	 * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy, so
	 * it keeps its value across onStop; it is null before the first bind completes, which is why
	 * nearly every use is null-checked.
	 */
	private AudioService audioService = null;
	/**
	 * Set when the cache service binds; while it is null the menu actions fall back to starting
	 * AudioCacheService with a start intent.
	 */
	private AudioCacheService audioCacheService = null;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * True while the track-info dialog should be showing; its OK and cancel handlers clear it, and
	 * it is saved so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * One reused Toast so rapid shuffle and repeat messages replace each other instead of queueing
	 * up one after another.
	 */
	private Toast toast = null;

	/**
	 * Tints for active controls (iconColor) and inactive indicators (indicatorColor); both start
	 * at the same value and are replaced by applyControlColors, first from onCreate and then from
	 * the toolbar swatch.
	 */
	private int iconColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested
	 * blocks a second bindService while one is still pending, and onStop clears it so the next
	 * onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context menu entries; each is checked when the menu is built and
	 * again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Decides whether onCreateOptionsMenu pins the share item in the toolbar or removes it.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * playlistExpandable means the track list comes from the playlist manager (load or expand)
	 * rather than straight from resources; needRefreshAction then keeps the refresh item in the
	 * options menu.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * The list and its layout manager are set up in onCreate; savePlaylistState and
	 * restorePlaylistState use the layout manager for the scroll position.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingCacheTask pendingLoader;

	/**
	 * Phase of the paused-time blink, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction of the activity and so tied to the main looper; background fetch
	 * callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated content of the TRACK_INFO dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can reach its views.
	 */
	private View trackInfoView;
	/**
	 * Refresh menu item whose action view is expanded as a busy indicator; it is null before the
	 * menu is created or when there is no refresh entry. startProgressWhenReady records a spinner
	 * request made before the item existed, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady = false;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotationValue = -1;

	/**
	 * Local broadcast manager obtained in onCreate; the three receivers below are registered with
	 * it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver field is non-null exactly while it is registered, which is how onStart and
	 * onStop avoid double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Playlist shown by this screen. It may be replaced by a manager broadcast or, in
	 * onServiceConnected, by the service's own instance of the same list.
	 */
	private Playlist playlist;

	/**
	 * Last cache sync task; syncCache starts a new one only when none exists or the previous one
	 * has finished.
	 */
	private CacheSyncTask cacheTask;

	private static boolean initialFlag = true;

	/**
	 * Maps a RingtoneManager type to its label for the error toasts in startSetRingtone; any other
	 * value throws, so callers may pass only the ringtone, notification or alarm type.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, the device has telephony; the first
	 * failed check toasts and returns. On success the item, the playlist folder and the type go to
	 * SetRingtoneService, which does the actual work.
	 */
	private void startSetRingtone(int itemIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// isValidIndex runs first so an index from a stale menu yields null and the toast below
		// rather than reaching getItem.
		AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed on devices without telephony; only the
		// ringtone type is refused there.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", audioItem);
		service.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", type);
		startService(service);
	}

	/**
	 * Builds the share text from the title plus any album, artist and year in parentheses, then
	 * the uri for shareable items. Example: title "Song", no album, artist "Band", year "1999"
	 * gives "Song (Band, 1999)". With no title it uses the uri alone, and a null item gives an
	 * empty label; the label always goes through the listening_to format string.
	 */
	private String formatTrackLabel(AudioItem trackItem) {
		final String SEPARATOR = ", ";
		String trackLabel = "";
		if (trackItem != null) {
			if ((trackItem.title != null) && (trackItem.title.length() > 0)) {
				String title = trackItem.title;
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// The parenthesis opens only if at least one of album, artist or year is present,
				// so a bare title stays plain; the else-if chain starts with the first present
				// field so no separator leads.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += SEPARATOR + artist;
						}
						if (hasYear) {
							title += SEPARATOR + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += SEPARATOR + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				trackLabel = title;
				// Shareable items get their uri appended after a space, so a recipient can open
				// the track.
				if (trackItem.isShareable()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += trackItem.uri;
				}
			} else if ((trackItem.uri != null) && (trackItem.uri.length() > 0)) {
				trackLabel = trackItem.uri;
			}
		}
		String text = getString(R.string.listening_to, trackLabel);
		return text;
	}

	/**
	 * Second step of the sound-setting chain after the write-settings check: it stores the request
	 * code and item so the permission callback can resume, then checks WRITE_EXTERNAL_STORAGE. If
	 * already granted it calls startSetRingtone at once; otherwise it requests the permission,
	 * first through an explanation dialog when the platform says a rationale is due. The request
	 * code also selects the sound type, 1 ringtone, 2 notification, 3 alarm.
	 */
	private void requestSoundPermission(final int requestCode, final int itemIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Passes the stored field, so the code returned to
								// onRequestPermissionsResult is the one that selects the sound
								// type there.
								ActivityCompat.requestPermissions(Audio77281.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							default:
								// The negative button abandons the request, so the pending code
								// and item are cleared just as on cancel.
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already held, so no callback will follow; the pending state is cleared
			// here right after dispatching.
			switch (requestCode) {
				case 1:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * True only when the bound service's playlist is the same list as this screen's by
	 * Playlist.isSameAs. The service may be playing another screen's list, so the controls mirror
	 * player state and the receiver acts only when this holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pause is shown only when playing and the service holds this playlist; in every other case
	 * play is shown. The buttons are looked up lazily because the layout may not contain them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looked up lazily and skipped if the layout has no such view; setTotalTimeText below works
	 * the same way.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes itemIndex current, points the service at this playlist from position 0 without
	 * autoplay, and sends the play action with the track index. With no service reference it
	 * returns after only moving the current index. trackTitleView is nulled so the next
	 * refreshPlayerUi rewrites the title.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so a missing adapter or an index it cannot resolve
		// stops here before anything is sent to the service.
		AudioItem playingItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if ((playingItem == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", itemIndex);
		startService(intent);

		trackTitleView = null;

		// This bind branch is reached when audioService is still held but serviceBound is false,
		// as after onStop or a disconnect; onServiceConnected then refreshes the UI instead of
		// this call.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/**
	 * Builds the analytics event name "audio_event" from the lowercased type "Audio".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Moves the playing position onto the freshly loaded playlist and hands it to the service.
	private void syncPlayingPlaylist(Playlist newPlaylist) {
		// Acts only when the service is bound and a new playlist arrived. If the service plays a
		// list that is not this.playlist but is the same list as newPlaylist, the playing index is
		// carried over: the service's own index if it still points at its current item, otherwise
		// that item is found again by identity, then by uri. Example: the playing item was at
		// index 3, the reload put it at 5, so 5 becomes current.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.prepare();
				if (!playingPlaylist.isEqualTo((Object) playlist)) {
					// A different list is playing; return without handing newPlaylist to the
					// service so that playback is left alone.
					if (!playingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = playingPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(playingPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or past the end of the new list leaves newPlaylist's current
					// index as it was loaded.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's current playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which then simply adopts
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the player's local broadcasts between onStart and onStop. Every broadcast is dropped
	 * unless the service is playing this screen's playlist, so another screen's playback never
	 * moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
				intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown name, so the STATE extra must be the
				// name of a PlaybackState constant.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing shows the pause button before audio starts and resets the seek bar
					// and time to 0:00 for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused starts blinking the current time; the next Preparing, Playing or
					// Stopped state calls stopBlinking, which also makes the label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title only when it shows track text, so a "no track" label
						// set earlier stays in place.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws all rows so the playing row's indicator follows the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once refreshPlayerUi or the Stopped case has looked
				// up the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; text that arrives while the player is stopped
				// blanks a title that is not already "no track", matching what the Stopped case
				// does.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives SetRingtoneService's result broadcasts while the activity is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles results of the load, expand and save requests sent to Audio77281_PlaylistManager.
	 * The manager keeps its result as its current playlist, so the list is read from
	 * getCurrentPlaylist rather than from the intent. A failed load leads to an expand, and expand
	 * completion or an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean newPlayingPlaylist = true;
			// newPlayingPlaylist is cleared when no service is bound or it plays a different list,
			// so playback is not switched; clearing it for a null service also keeps the later
			// setPlaylist call from running without one.
			if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					newPlayingPlaylist = false;
				}
				// Modes are read before the playlist field changes, since getShuffleMode and
				// getRepeatMode can fall back to that field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio77281_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayingPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Hands the loaded list back to the manager to write to the JSON file, making
					// it the manager's current playlist again.
					savePlaylist();
					if (newPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// After a reload the pause blink is restarted if the service is paused on this
					// list, since refreshPlayerUi does not start it.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the list is rebuilt from the track resource
				// arrays.
				expandPlaylist();
			} else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					newPlayingPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio77281_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayingPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (newPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner does not stay up after
				// an expand completes.
				stopRefreshAnimation();
			} else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING acts, ending
					// the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's record of each track with files on disk and with what the
	 * player is doing, in the background, then redraws the list on the main thread if any record
	 * changed. The activity field must be set before execute, as syncCache does. The loops check
	 * isCancelled between tracks so the cancel(true) in onStop ends a run early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio77281 activity;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and service are read once, so later replacement of the activity's
			// fields does not affect a run in progress.
			Playlist currentPlaylist = activity.playlist;
			AudioService playerService = activity.audioService;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// With keep-cached off, every pinned or downloaded record is treated as having no
				// file, so pins are dropped and downloads go back to NONE.
				boolean keepDownloads = CacheSettings.isKeepCached();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (playerService != null) {
					boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
					// When the service plays another list, playingItem is AudioItem.empty(), which
					// the isSameTrack checks below compare against.
					AudioItem playingItem = isPlayingCurrentPlaylist ?
							playerService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean isPlayingCurrentTrack = trackItem.isSameTrack(playingItem);
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								// A pinned record keeps its pin only while keep-cached is on and
								// its file exists. An unpinned downloaded record is pinned if its
								// file exists and reset to NONE otherwise. Example: keep-cached
								// on, DOWNLOADED, file present, so it is pinned and counts as a
								// change.
								if (item.pinned) {
									boolean exists = keepDownloads && activity.cachedFileExists(item.fileName);
									if (!exists) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepDownloads && activity.cachedFileExists(item.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// state comes from the record fetched before the updates above, so
								// the branches below see the state as it was.
								CacheItem.CacheState state = item.state;
								// Queued records are re-enqueued only with auto-download on and
								// only for cacheable items that are not live streams.
								if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// A record left as PLAYING or STREAMING for a track that is
									// not the one playing from this list is reset to STOPPED.
									if (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused, even if it had no record before.
							if (isPlayingCurrentPlaylist && isPlayingCurrentTrack) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (playerService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player only the disk reconciliation runs; no playing or paused
					// states are written.
					int trackCount = currentPlaylist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								if (item.pinned) {
									boolean exists = keepDownloads && activity.cachedFileExists(item.fileName);
									if (!exists) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepDownloads && activity.cachedFileExists(item.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result says whether any record was written, which decides whether onPostExecute
			// redraws.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A run that was cancelled does not redraw, even if it changed records before
			// stopping.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls and resumes the blink if paused on
	 * this list. Then it reconciles playlists: a service with no or an empty list takes this one,
	 * and one holding the same list replaces this.playlist so both share one object. Pending
	 * autoplay runs last, autoPlayTrack before shouldAutoStart, so playTrack works on the
	 * reconciled list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder)service).service.get();
			serviceBound = true;
			refreshPlayerUi();
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(playingPlaylist)) {
					// Adopting the service's instance keeps its current index and order, and the
					// adapter is switched to it as well.
					playlist = playingPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoStart = false;
				} else if (shouldAutoStart) {
					playTrack(0);
					shouldAutoStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; audioService keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * On connect it selects the shared cache file, merges this screen's own cache file into it and
	 * starts a sync. syncCache needs both this service and the playlist, so whichever of them
	 * arrives last starts the task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).service.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio77281_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears pendingLoader when the cache service goes away.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. The blinker is started
	 * on pause and stopped through stopBlinking, which also forces the label back to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Only user drags act: the service seeks only if it plays this list, while the time label
	 * follows the thumb in either case. Progress set from code arrives with fromUser false and is
	 * ignored here.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && (audioService != null)) {
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Looks the seek bar up again and rebuilds the control strip from the service. When this list
	 * plays a loaded track it sets max to the duration, progress and time from the position (0:00
	 * when the position is -1), refreshes the title if none is shown, and starts the 1000 ms
	 * progressUpdater while playing. Otherwise it disables the seek bar, zeroes both times, shows
	 * "no track", stops the blink and redraws the rows.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is overwritten only when no view is cached, nothing is stored or
					// "no track" is shown, so an error message set by a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = audioService.getDuration();
					setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself only while the service is playing, so
						// each chain ends on pause or stop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up, because it needs that view to make it
	 * visible after stopping.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is stored even when the view is missing; it is what the "no track" checks compare
	 * and what is saved across recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Each run copies the service position into the seek bar and time label and posts itself again
	 * after 1000 ms while the service is playing. A position of -1 goes to the seek bar as it is,
	 * with the label shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
	 * when a refresh action is needed. A spinner requested before the menu existed
	 * (startProgressWhenReady) is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view as the busy indicator; without the item it only
	 * records the request, which onCreateOptionsMenu replays once the menu exists.
	 */
	private void updateRefreshAnimation() {
		boolean pending = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the indicator and drops any recorded request, so a later menu creation will not
	 * restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry, and repeat falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				int itemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences decide the mode, with SEQUENTIAL when nothing is stored; the playlist, service
	 * and SEQUENTIAL fallbacks apply only when getPrefs returns null. valueOf throws if the stored
	 * string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = preferences != null ?
				Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, saves it, updates the
	 * indicator and shows any message. Turning shuffle on reshuffles this playlist, while the
	 * service's list is reshuffled only when this playlist is null or hasSameOrder reports a
	 * different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !playingPlaylist.hasSameOrder(playlist)) {
					playingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newShuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, newShuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF when nothing is stored; valueOf throws for
	 * a stored string that is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = preferences != null ?
				Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
						Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Returns true for handled items and false to pass the item to the superclass. Repeat entries
	 * need a playlist, and the shuffle entries apply the mode but still return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			default:
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			// Saves scroll position and player state, then expands the playlist again from the
			// track resources with the spinner running.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Prefers the service's now-playing text and the playing item's uri when shareable;
			// with no loaded track it uses the playlist's current item through formatTrackLabel,
			// and with neither it falls back to the app name.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && playingItem.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = formatTrackLabel(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
		}
		return (result ? result : super.onOptionsItemSelected(item));
	}

	/**
	 * Shared preference file for the shuffle and repeat modes, separate from the activity-private
	 * getPreferences file used for list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brisalix.jlab.com.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to true; only a TelephonyManager that reports PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Encodes the track index as each item's id and the action as its group, which
	 * onContextItemSelected decodes. The ringtone entry needs telephony, and nothing is added for
	 * an invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_CONTEXT, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_RINGTONE + 1, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_RINGTONE + 2, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SET_RINGTONE + 3, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Groups for the cache and playback actions handled in onContextItemSelected; PLAY_CONTEXT + 1
	 * (15) is handled the same as PLAY_CONTEXT.
	 */
	private static final int PLAY_WHEN_CACHED_CONTEXT = 11;
	private static final int CACHE_CONTEXT = 12;
	private static final int CANCEL_CACHE_CONTEXT = 13;
	private static final int PLAY_CONTEXT = 14;
	private static final int PAUSE_CONTEXT = 16;
	private static final int STOP_CONTEXT = 17;
	private static final int TRACK_RESET_CONTEXT = 18;
	private static final int DELETE_CONTEXT = 19;

	/**
	 * Reads the track index from the item id and the action from the group id. Each handled group
	 * returns true even when its checks fail and nothing happens; unknown groups and an id of -1
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				default:
					return super.onContextItemSelected(item);
				case SET_RINGTONE:
					if (ringtoneEnabled) {
						// Sound-setting chain: write-settings access first on Android M and later,
						// then the storage permission, then startSetRingtone. Codes 1 to 3 carry
						// the sound type through both prompts.
						if (canWriteSettings()) {
							requestSoundPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case SET_RINGTONE + 1:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case SET_RINGTONE + 2:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case SET_RINGTONE + 3:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(itemIndex);
							if (trackItem != null) {
								String message = formatTrackLabel(trackItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppInfo.getAppName(this, appLabelId));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case TRACK_INFO_CONTEXT:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// The chosen item is parked in pendingTrackItem; showDialog(GET_INFO)
							// leads to onPrepareDialog, which starts the fetch for it.
							pendingTrackItem = trackItem;
							showDialog(GET_INFO);
						}
					}
					break;
				// Downloads the track and has the cache service fire a PendingIntent to
				// AudioService when done. The play intent carries the index, playlist id, manager
				// prefix, title and a nested PendingIntent that loads the saved playlist file.
				case PLAY_WHEN_CACHED_CONTEXT:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemIndex);
						if ((trackItem != null) && trackItem.isCacheable() &&
								!trackItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh IdGenerator request code, so a new
							// request does not reuse an earlier matching PendingIntent.
							int requestCode = IdGenerator.next();
							Playlist selectedPlaylist = playlist;
							final String title = trackItem.title;
							Intent playIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
							if (selectedPlaylist != null) {
								playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", selectedPlaylist.id);
							}
							playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX",
									Audio77281_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);
							}
							Intent loadIntent = Audio77281_PlaylistManager.createLoadIntent(this,
									"Audio77281_playlist.json");
							PendingIntent load = PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", load);
							PendingIntent playPI = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPI != null) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true, playPI);
								} else {
									Intent serviceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", trackItem.uri);
									serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", playPI);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CACHE_CONTEXT:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemIndex);
						if ((trackItem != null) && trackItem.isCacheable() &&
								!trackItem.type.isLiveStream()) {
							// With the cache service unbound, the download request goes as a start
							// intent with autoplay off.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(trackItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", trackItem.uri);
								serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case CANCEL_CACHE_CONTEXT:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) &&
							(audioCacheService != null)) {
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case PLAY_CONTEXT:
				case PLAY_CONTEXT + 1:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause acts only on the row at this playlist's current index while the service
				// holds this list; other rows are ignored.
				case PAUSE_CONTEXT:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex);
						if (isPlayingCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case STOP_CONTEXT:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex);
						if (isPlayingCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Resets the stored progress of the row to 0; if it is the playing track the
				// player also seeks to 0. Rows are redrawn only when something was written.
				case TRACK_RESET_CONTEXT:
					if ((audioService != null) && (playlist != null)) {
						boolean needRefresh = false;
						boolean playingTrack = playlist.isSameAs(audioService.getPlaylist());
						if (playingTrack) {
							playingTrack = playlist.isCurrentIndex(itemIndex);
						}
						if (playingTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or with a DELETE start intent
				// when it is not bound.
				case DELETE_CONTEXT:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", trackItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so it is treated
	 * as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and offers to open the system write-settings screen for this
	 * package. The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which moves
	 * on to requestSoundPermission if access is now granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.brisalix.jlab.com");
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Decides by querying canWriteSettings again rather than by resultCode, and clears the pending
	 * request when access is still missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
					requestSoundPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Continues with startSetRingtone for the stored item when the first result is granted; an
	 * empty grantResults, as from an interrupted request, counts as denied. The pending state is
	 * cleared for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Builds a playlist expander with the current modes, makes its result the manager's current
	 * playlist, and asks the manager to fill it from the track resource arrays and write it to the
	 * JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio77281_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio77281/playlist_510289_544672_77281";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio77281_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio77281_track_files);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio77281_track_titles);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio77281_track_descriptions);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio77281_track_types);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
				"Audio77281_playlist.json");
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAnimation();
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) plus the playlist's state
	 * and current index to the activity-private preferences; only the row is read back, by
	 * restorePlaylistState.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when none was saved.
	 */
	private void restorePlaylistState() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.SAVE", null, this,
				Audio77281_PlaylistManager.class);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
				"Audio77281_playlist.json");
		Audio77281_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The active mode uses iconColor and the inactive one the theme's inactive color; only
	 * SEQUENTIAL and unknown modes reset the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
	 * only by tint. In ALL_TRACKS the second setColorFilter replaces the first, so iconColor is
	 * the tint that applies.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Runs the cache sync once both the cache service and the playlist are there.
	 */
	private void syncCache() {
		// Starts a sync only when both the cache service and a playlist exist and no earlier task
		// is still pending or running, so only one sync runs at a time.
		if (audioCacheService != null && playlist != null
				&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Creates the adapter on first use or points the existing one at the new playlist, restores
	 * the scroll position, then runs any pending autoplay if the service is free, meaning stopped
	 * or paused on a different list. Example: the service paused on this same list means no
	 * autoplay, but autoPlayTrack is still cleared.
	 */
	private void refreshPlaylistAdapter() {
		syncCache();
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio77281));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restorePlaylistState();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isAudioServicePlaying = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist);
				if (isAudioServicePlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (shouldAutoStart) {
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isAudioServicePlaying = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist);
				if (isAudioServicePlaying) {
					playTrack(0);
				}
			} else {
				return;
			}
			shouldAutoStart = false;
		}
	}

	/**
	 * Undoes what onStart set up: saves an expandable playlist unless the manager is already
	 * saving or expanding it, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, and drops the cached title and seek bar so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio77281_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is reset so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Binds the player and cache services, registers the three receivers, and refreshes the
	 * controls. refreshPlayerUi here uses whatever audioService holds, which stays set across
	 * onStop; onServiceConnected refreshes again once the bind completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a second bind from starting while one is pending, from here or from
		// playTrack.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
			// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
			// if it is not running.
			bindService(intent, playerConnection,  Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.brisalix.jlab.com.Audio77281.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves list position and player state each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * A color of -1 leaves the control strip background unchanged; the text color always goes to
	 * applyControlColors, where -1 means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	// A color of -1 takes the icon color from the toolbar theme.
	private void applyControlColors(int color) {
		// indicatorColor starts equal to iconColor and is replaced by the theme's inactive variant
		// of it when the toolbar theme attribute resolves.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}
		indicatorColor = iconColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView songTitle = (TextView) findViewById(R.id.track_title);
		if (songTitle != null) {
			songTitle.setTextColor(iconColor);
		}
		TextView songCurrentDuration = (TextView) findViewById(R.id.time_current);
		if (songCurrentDuration != null) {
			songCurrentDuration.setTextColor(iconColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView songTotalDuration = (TextView) findViewById(R.id.time_total);
		if (songTotalDuration != null) {
			songTotalDuration.setTextColor(iconColor);
		}
	}

	/**
	 * Class names read from a string array resource, used by the superclass for parent navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHTML = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNewHTML = true;
			}
		}
		return isNewHTML;
	}

	/**
	 * Content of the TRACK_INFO dialog, filled by showTrackInfo and drawn by onPrepareDialog;
	 * saved and restored so the dialog reappears with the same text and scroll after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched, set before showDialog(GET_INFO) and cleared when results
	 * arrive or the fetch is cancelled; saved so a recreated screen knows a fetch was running.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	/**
	 * Inflates the control strip from its ViewStub, wires the click listeners, sets up the list,
	 * restores saved state and starts the playlist. Expandable lists are loaded from the manager's
	 * saved file, and others are built straight from resources. If the manager is already loading
	 * or expanding, only the flags and spinner are restored and the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio77281_activity_title);

		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		if (stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stubView.setInflatedId(View.NO_ID);
			View inflated = stubView.inflate();
			if (inflated == null) {
				stubView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getAppNameId(this);
		}

		boolean needInitialRefresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			// A saved pendingTrackItem means a fetch was running, which forces the playlist load
			// below to use a max age of 0.
			needInitialRefresh = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		shouldAutoStart = false;

		if (!Audio77281_PlaylistManager.isLoadingOrExpanding(this)) {
			// Assigns playlistExpandable and branches on it in one step.
			if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio77281_track_types,
					R.array.Audio77281_track_files)) {
				needRefreshAction = true;
				// The max age is 0 when the track-info dialog is open or a fetch was pending, and
				// 86400000 ms (24 hours) otherwise.
				loadPlaylist(!showingTrackInfo && !needInitialRefresh ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio77281/playlist_510289_544672_77281";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio77281_track_files,
						R.array.Audio77281_track_titles,
						R.array.Audio77281_track_descriptions,
						R.array.Audio77281_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation the values restored
			// above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio77281_track_types,
						R.array.Audio77281_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio77281_PlaylistManager.isExpanding(this)) {
				updateRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyControlColors(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio77281_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Flags that the instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the item of a running fetch, the dialog fields and scroll offset (read from the
	 * dialog's scroll view while it shows), the menu flags and the status text, matching what
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View dialogView = trackInfoView.findViewById(R.id.scrollview);
			if (dialogView != null) {
				trackInfoScrollY = dialogView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For expandable lists, follows the manager's last status: an expanded list is expanded again,
	 * and a saved one is reloaded with the 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio77281_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the switch of dialogs to the handler: close
	 * GET_INFO, fill the dialog fields, open TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem trackItem,
			final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GET_INFO);
					String trackInfoShoutcasts = "";
					// With real metadata the title gains the stream title after a blank line, and
					// the online state, listener counts and bitrate fill the stream section;
					// metadata.status of 0 shows offline. Artist, album and year are always
					// blanked here.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
								trackItem.title + eol + eol + metadata.getStreamTitle() : trackItem.title;
						trackInfoShoutcasts = (metadata.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcasts += eol +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
					}
					trackInfoShoutcast = trackInfoShoutcasts;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Cancels any running fetch and drops the service reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Play sends the playlist's current index (0 with no playlist) to the service. Prev and next
	 * go to the service only when it plays this list; otherwise they just move this playlist's
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, showing the matching message.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other tap plays that track.
	 */
	@Override
	public void onItemClick(final int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Views filled lazily by findViewById where first needed; trackTitleView and seekBar are
	 * nulled in onStop and playTrack so they are looked up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept for the "no track" checks and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Keys in the two preference files: the modes live in getPrefs, list position and player state
	 * in getPreferences.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Builds a dialog once per id under the managed-dialog API; removeDialog discards it, so
	 * GET_INFO is built again for each fetch. The info dialog clears showingTrackInfo on OK or
	 * cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case GET_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only when a task exists; with no task the dialog and
						// pendingTrackItem are left as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
		}
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	/**
	 * For GET_INFO it starts the fetch for pendingTrackItem. Live streams fetch stream metadata
	 * unless isNewHtml reports their uri as not new, in which case the info opens with empty
	 * metadata; assets are read through a file descriptor and other items are fetched by uri as
	 * HTML. With no pending item it closes the dialog and shows an error. For TRACK_INFO it fills
	 * each section and hides empty ones.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case GET_INFO:
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;
					if (trackItem.type.isLiveStream()) {
						if (isNewHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio77281_MetadataListener(this, trackItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(trackItem.uri);
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						Audio77281_TrackInfoListener caller = new Audio77281_TrackInfoListener(this, trackItem);
						// Assets are opened from the playlist's folder when it has one. An
						// IOException shows the item's own title and description.
						if (trackItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(caller);
							trackInfoTask = assetTask;
							try {
								String fileName = trackItem.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								if ((assetFolder != null) && !"".equals(assetFolder)) {
									fileName = assetFolder + "/" + fileName;
								}
								// openFd runs on the main thread and throws IOException for a
								// missing asset or one stored compressed, which leads to the
								// fallback below.
								assetTask.execute(getAssets().openFd(fileName));
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio77281_TrackInfoFallback(this, trackItem));
								}
							}
						} else {
							HtmlFetchTask remoteTask = new HtmlFetchTask(caller);
							trackInfoTask = remoteTask;
							remoteTask.execute(trackItem.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(GET_INFO);
							String eol = System.getProperty("line.separator");
							Toast.makeText(Audio77281.this,
									getString(R.string.metadata_fetching_error, eol), Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			case TRACK_INFO:
				// Returns early when the dialog is not meant to show or its view is gone, leaving
				// the old content in place.
				if (!showingTrackInfo || (trackInfoView == null)) {
					return;
				}
				TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					trackInfoTitleText.setText((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View descriptionHeading, descriptionLine;
				TextView descriptionText;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its field is
				// non-empty and hidden together otherwise; album, year, stream and description
				// follow the same pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once would be clamped to the old content height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout as onCreate once the delayed load fires.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the superclass to set up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to load the playlist JSON file, passing maxAge as the file's maximum age in
	 * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brisalix.jlab.com.Audio77281.PlaylistManager.action.LOAD", null, this,
				Audio77281_PlaylistManager.class);
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
				"Audio77281_playlist.json");
		intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

}
