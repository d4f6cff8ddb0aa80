/*
 * Runs an Android screen that lists an audio playlist, drives playback through a bound
 * AudioService and keeps per-track download states in line through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Audio144909_PlaylistManager to
 * load or expand it. The manager's broadcasts, handled by PlaylistManagerReceiver, put the result
 * in the playlist field, hand it to the service and refresh the RecyclerView. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes that, so the service
 * fields can be null and are checked before use. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's and the service's playlist, while row
 * context menus open track-info dialogs, set ringtones behind permission prompts, share tracks and
 * run cache actions.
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
 * The activity is its own click listener for the transport buttons and also the item-click
 * listener and context-menu creator for the rows. refreshList passes it three times to the
 * PlaylistAdapter constructor.
 */
public class Audio144909 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator {

  /**
   * Starts at -1. onCreate replaces it with AppInfo.getAppNameId(this) while it is still -1. The
   * share actions then pass it to AppInfo.getAppName for the fallback text.
   */
  int accentColor = -1;

  // ===============================================================================
  // class CacheSyncTask extends AsyncTask
  //
  // Brings the cache states of the playlist items in line with the files on disk
  // and with the playback service.
  // ===============================================================================

  final class CacheSyncTask extends AsyncTask {
    /**
     * Back-reference to the activity, set by syncCache just before execute. doInBackground reads
     * the activity's playlist, audioService and audioCacheService through it, so it reads them off
     * the main thread.
     */
    Audio144909 audio;

    /**
     * Walks the playlist and brings each cache record in line with the disk and with the playback
     * service. It clears or sets the pinned flag depending on whether the cached file still
     * exists. It enqueues queued items when auto-download is on. It downgrades stale PLAYING or
     * STREAMING marks to STOPPED and writes the service's live state onto the current track. The
     * loop checks isCancelled on every pass, so onStop's cancel ends it early. The result tells
     * onPostExecute whether the list needs redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.audio.playlist;
      AudioService playerService = this.audio.audioService;
      boolean changed = false;

      if (currentPlaylist != null && this.audio.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isKeepCached();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

        if (playerService != null) {
          // The service's current item counts only when the service plays this same playlist.
          // Otherwise AudioItem.empty() is used, and the sameAsService test further down skips the
          // playback-state update for every row.
          boolean sameAsService = currentPlaylist.isSameAs(playerService.getPlaylist());
          AudioItem currentItem;

          if (sameAsService) {
            currentItem = playerService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }

          int count = currentPlaylist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            // getItem can return null for a slot; such rows are skipped instead of failing on
            // item.uri.
            if (audioItem == null) {
              continue;
            }

            String uri = audioItem.uri;
            boolean isCurrent = audioItem.isSameTrack(currentItem);
            // Only items the cache service already has a record for are reconciled; unknown uris
            // go straight to the playback-state part.
            if (this.audio.audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
              // A pinned record stays pinned only while keep-cached is on and its file exists. For
              // example, with keep-cached off, every pinned record loses its flag, and changed
              // becomes true.
              if (cacheItem.pinned) {
                if (!(cacheEnabled && this.audio.isCachedFilePresent(cacheItem.fileName))) {
                  this.audio.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                  this.audio.audioCacheService.setItemFlag(uri, true);
                } else {
                  this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // Reads the state from the CacheItem fetched at the start of this row, not a fresh
              // lookup after the status changes just above.
              CacheItem.CacheState cacheState = cacheItem.state;
              // A queued record is handed to the download queue only when auto-download is enabled
              // and the item is cacheable and not a live stream. Enqueueing does not set changed,
              // because the row's shown state stays QUEUED.
              if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  this.audio.audioCacheService.enqueueDownload(audioItem.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAsService || !isCurrent)) {
                this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // From here on, only the service's current track in the service's own playlist is
            // updated.
            if (!sameAsService || !isCurrent) {
              continue;
            }

            // Maps the live player state onto the row: playing while streaming gives STREAMING,
            // playing from a file gives PLAYING, and paused gives PAUSED. Any other player state
            // leaves the record as is and does not set changed.
            if (playerService.isPlaying()) {
              if (playerService.isStreaming()) {
                this.audio.audioCacheService.setItemStatus(uri,
                    CacheItem.CacheState.STREAMING);
              } else {
                this.audio.audioCacheService.setItemStatus(uri,
                    CacheItem.CacheState.PLAYING);
              }
            } else {
              if (!playerService.isPaused()) {
                continue;
              }

              this.audio.audioCacheService.setItemStatus(uri,
                  CacheItem.CacheState.PAUSED);
            }

            changed = true;
          }
        } else {
          // Without a bound playback service, only the pin and DOWNLOADED reconciliation runs; no
          // playing, streaming or paused states are written.
          int count = currentPlaylist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem == null) {
              continue;
            }

            String uri = audioItem.uri;
            if (this.audio.audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
              if (cacheItem.pinned) {
                // A pinned record whose file is still present under keep-cached needs no change,
                // so the row is skipped.
                if (cacheEnabled && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                this.audio.audioCacheService.setItemFlag(uri, false);
              } else {
                // Unpinned records in any state other than DOWNLOADED are left alone here.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                  this.audio.audioCacheService.setItemFlag(uri, true);
                } else {
                  this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (currentPlaylist != null) {
        AudioCacheService service = this.audio.audioCacheService;
      }

      // Boxed as a Boolean because the raw AsyncTask passes the result as an Object to
      // onPostExecute, which unboxes it.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread after doInBackground. It redraws the list only if something changed
     * and the task was not cancelled in the meantime.
     */
    @Override
    protected final void onPostExecute(Object obj) {
      if (!isCancelled()) {
        boolean changed = ((Boolean) obj).booleanValue();
        if (changed && this.audio.recyclerView != null) {
          RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Holds the playlist rows. The adapter is created lazily by refreshList, so getAdapter can
   * return null before the first playlist arrives.
   */
  protected RecyclerView recyclerView;
  /**
   * Used by savePlaybackState to find the first fully visible row and by refreshList to scroll
   * back to it.
   */
  protected LinearLayoutManager layoutManager;

  // ===============================================================================
  // Variables:
  //
  // Please remember to add anything that needs to be saved across device
  // rotations, etc., to both onSaveInstanceState() and onCreate() (below).
  //
  // ===============================================================================

  boolean showingTrackInfo;
  /**
   * Last text put in the title view. It is saved across configuration changes and compared against
   * the no_track string to decide whether the service's now-playing text may overwrite it.
   */
  private String statusText;

  /**
   * The trackInfo fields are filled by fillTrackInfo, read by onPrepareDialog for dialog 2, and
   * saved and restored through the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose information is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog(3), and cleared by showTrackInfo or by cancelling the progress dialog.
   */
  AudioItem pendingItem;
  /**
   * View of the track-info dialog, inflated in onCreateDialog(2); onSaveInstanceState reads its
   * scroll view position from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info text. It is reset to 0 for a new dialog and restored by a
   * posted scrollTo after the layout pass.
   */
  int trackInfoScrollY;
  /**
   * Fetch task behind the progress dialog. It is cancelled when the dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared by isNewHtml against a live stream's uri to decide whether its metadata must be
   * fetched again. It is saved and restored under the key LastBad7Html.
   */
  volatile String lastHtml;

  private AudioService audioService; // the UI's connection to the playback service
  private AudioCacheService audioCacheService; // the UI's connection to the playback cache
  private AudioServiceReceiver audioServiceReceiver; // listens for intents from service
  private SetRingtoneReceiver setRingtoneReceiver; // listens for intents from SetRingtoneService
  private PlaylistManagerReceiver playlistManagerReceiver; // listens for intents from
  // PlaylistManager
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs at a time: syncCache starts a new task only when this is null or
   * FINISHED, and onStop cancels it and sets it to null.
   */
  private CacheSyncTask cacheSyncTask;
  private PendingCacheTask cacheObserver;
  private boolean cacheBound; // has the cache service been bound to this activity?
  private boolean playlistExpandable; // can the playlist be expanded and saved?
  private boolean pendingPlaylistRefresh; // should the first track be played once the playlist is ready?
  private boolean retainedForConfigChange;
  private boolean progressRunning; // is the "refresh" action in the "busy" state?
  private boolean needRefreshAction; // does the "refresh" action need to be shown at all?
  private MenuItem refreshMenuItem; // the content-refresh item in the menu
  /**
   * The activity's playlist. It can be replaced by the service's own instance when both are the
   * same playlist, so changes to modes or order then apply to both at once.
   */
  private Playlist playlist;

  /**
   * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int controlsBackgroundColor;
  /**
   * Context-menu group code 1, 2 or 3 of a ringtone request waiting for a permission answer; -1
   * means none. It is used as the permission request code, so onRequestPermissionsResult can tell
   * the type.
   */
  private int pendingRingtoneType = -1;
  /**
   * Playlist position of that pending request; -1 means none. Both pending fields are cleared
   * together on every outcome.
   */
  private int pendingRingtonePosition = -1;
  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The first place
   * where both playlist and service exist plays it and resets it to -1, so it plays at most once.
   */
  private int rotationIndex = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Default color until applyTheme sets it from the toolbar theme or swatch; used for the active
   * controls and indicators.
   */
  private int primaryColor = -536870913;
  /**
   * Color of inactive indicators. applyTheme derives it from primaryColor through
   * ThemeUtils.getInactiveColor.
   */
  private int tintColor = -536870913;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop's unbind. playTrack binds
   * again when it is false.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService has been called but the connection has not yet reported, so onStart does
   * not bind a second time.
   */
  private boolean bindRequested = false;

  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the share item is shown in the toolbar; when false it is removed from the options
   * menu.
   */
  private boolean shareActionEnabled = true;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Next visibility for the blinking time: true makes the next tick show it, false hides it.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread. showTrackInfo and the
   * asset-fetch error path post to it so dialog work runs there.
   */
  private final Handler handler = new Handler();

  /**
   * Reacts to the playback service binding. It refreshes the controls and resumes blinking if our
   * playlist is paused. It then reconciles playlists: if the service holds a non-empty playlist
   * that is the same as ours, the activity adopts the service's instance. Otherwise it gives ours
   * to the service without auto-play. Finally it plays a pending AutoPlayTrack index, or track 0
   * if a refresh asked for it.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries the service through ServiceBinder.service.get(), and the result is cast
      // to AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // Taking the service's instance keeps the current index and playback state shared
            // between the list and the player. The adapter is pointed at it too.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service playlist is replaced by ours. startPosition 0 and
          // auto-play off mean nothing starts until a track is chosen.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // A pending AutoPlayTrack index wins over pendingPlaylistRefresh. Both are cleared, so
        // neither triggers a second play.
        if (rotationIndex >= 0) {
          playTrack(rotationIndex);
          rotationIndex = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      // Indicators are refreshed after the playlists are reconciled, so they reflect the stored
      // modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Once the cache service is bound, it selects the shared cache file and then merges this
   * screen's own cache file into it before the sync runs. Syncing before the merge would check the
   * playlist against incomplete records.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio144909_cache.dat");
      // syncCache does nothing until a playlist is also present; the playlist receivers call it
      // again through refreshList.
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping the observer with the connection means the next bind starts without it.
      cacheObserver = null;
    }
  };

  // toggles the visibility of the current time while playback is paused
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    // Each tick flips the time view's visibility. For example, with blinkVisible false, the first
    // tick hides the time and the next one shows it again. Without a time view the tick does
    // nothing.
    public final void run() {
      if (currentTimeView == null)
        return;

      TextView textview = currentTimeView;
      int visibility;
      if (blinkVisible)
        visibility = View.VISIBLE;
      else
        visibility = View.INVISIBLE;
      textview.setVisibility(visibility);
      blinkVisible = !blinkVisible;
    }
  });

  // updates the seek bar and the current time once a second while playing
  private Runnable progressRunnable = new Runnable() {
    // Mirrors the service position onto the seek bar and time text, then schedules itself again
    // 1000 ms later while the service is still playing. A pause or stop therefore ends the chain
    // after one more tick. A position of -1 means none, and the time text falls back to 0:00.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private static boolean defaultEnabled = true;
  /**
   * Shared by isParentReachable, which asks it whether the parent screen can be reached for the
   * "material" style.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // ===============================================================================
  // getEventName()
  //
  // A convenient way to get the analytics event name.
  //
  // ===============================================================================

  private static String getEventName() {
    // Lower-cases the fixed prefix and appends "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Stops the blink timer and forces the time visible, so a stop while a blink tick has hidden it
   * does not leave the time invisible.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * True for a non-null value that differs from lastHtml. With lastHtml null, any non-null uri
   * counts as new. It only compares; it does not store the value.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastHtml));
  }

  /**
   * False without a bound cache service or for a null or empty name. Otherwise the cache service
   * resolves the file name to a path, and the file's existence on disk is checked.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  // ===============================================================================
  // getRingtoneTypeName(int type)
  //
  // Convenience method to get ringtone types as strings.
  //
  // ===============================================================================

  private String getRingtoneTypeName(int type) {
    // Turns a RingtoneManager type into its localized label for the error toasts. The three types
    // are the only accepted values; any other type throws IllegalArgumentException.
    int resId;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  /**
   * Looks up the title view lazily, because onStop and playTrack set titleView to null. statusText
   * is stored even when no view is found, so the text survives until a view exists.
   */
  private void setTrackTitle(String title) {
    // keep a reference so it can be restored after a configuration change
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * From API level 23 on, changing system settings needs the user's explicit grant, checked with
   * Settings.System.canWrite. Earlier levels report true without a check.
   */
  private boolean canWriteSettings() {
    boolean success = true;
    if (Build.VERSION.SDK_INT >= 23) {
      boolean can = Settings.System.canWrite(this);
      success = (can == true);
    }
    return success;
  }

  // ===============================================================================
  // isNotCellular()
  //
  // Returns true if there is no telephony manager or the device has a phone
  // radio. Used to determine whether or not it makes sense to set a ringtone.
  //
  // ===============================================================================

  private boolean isNotCellular() {
    // A device whose phone type is PHONE_TYPE_NONE makes this false. That hides the ringtone
    // context entry and makes setRingtone refuse TYPE_RINGTONE.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // ===============================================================================
  // setRingtoneWithPermission(int requestCode, int position)
  //
  // Sets a ringtone after making sure that external storage may be written.
  // The request code is the context menu group of the ringtone type.
  //
  // ===============================================================================

  private void setRingtoneWithPermission(int requestCode, int position) {
    // Stored first so both the rationale dialog and the asynchronous permission answer know which
    // type and row to use.
    this.pendingRingtoneType = requestCode;
    this.pendingRingtonePosition = position;

    // Without storage write permission, either a rationale dialog is shown first or the system
    // prompt is requested directly. Both return early, and the ringtone is set later from
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingRingtonePosition = -1;
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The pending type, 1, 2 or 3, doubles as the request code, so the result
                    // callback can map it back to a ringtone type.
                    ActivityCompat.requestPermissions(Audio144909.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                    return;
                  default:
                    pendingRingtoneType = -1;
                    pendingRingtonePosition = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
              }
            });
        return;
      }
      // The pending fields stay set on this path because onRequestPermissionsResult reads the
      // position from them.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // Permission already held: group codes 1, 2 and 3 map to ringtone, notification and alarm. Any
    // other code sets nothing.
    switch (requestCode) {
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // The request is done, so the pending state is cleared.
    this.pendingRingtoneType = -1;
    this.pendingRingtonePosition = -1;
  }

  /**
   * Explains why system-settings access is needed. OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult checks the grant and continues.
   * Cancel, other buttons or dismissing the dialog clear the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    this.pendingRingtoneType = requestCode;
    this.pendingRingtonePosition = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: uri makes the settings screen show this app's own switch.
                intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                startActivityForResult(intent, 50);
                return;
              }
              default:
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
          }
        });
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Back or an
   * outside tap go to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Sets an existing item as the specified ringtone type.
   *
   * @param position the item number
   * @param type     the ringtone type
   */
  private void setRingtone(int position, int type) {
    // Runs its checks in order and shows the first failure as a long toast: no mounted external
    // storage, no playlist, no item at that position, a live stream, or a ringtone on a device
    // without a phone radio. Only a track that passes all of them is sent, with the playlist
    // folder and type, to SetRingtoneService. The service reports back through the RINGTONE_SET or
    // ERROR broadcasts registered in onStart.
    String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    } else if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      AudioItem element = null;

      // isValidIndex guards getItem, so an out-of-range position, for example from a stale context
      // menu, ends in the could-not-get-item toast.
      if (playlist.isValidIndex(position)) {
        element = playlist.getItem(position);
      }

      if (element == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else if (element.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      } else {
        // Notification and alarm sounds are still allowed on devices without a phone radio; only
        // TYPE_RINGTONE is refused.
        if (!isNotCellular() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // start SetRingtoneService to set the ringtone in Settings/System
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", element);
          ringtoneIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", type);
          startService(ringtoneIntent);
        }
      }
    }
  }

  // *******************************************************************************
  // *******************************************************************************
  //
  // Playlist code begins here.
  //
  // *******************************************************************************
  // *******************************************************************************

  private void loadPlaylist(long maxAgeMs) {
    // Asks the playlist manager to load the saved playlist file. The manager answers with a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver turns into
    // installing or expanding the playlist.
    Intent intent = new Intent("com.brisalix.jlab.com.Audio144909.PlaylistManager.action.LOAD", null, this, Audio144909_PlaylistManager.class);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");

    // specify the maximum age a saved playlist can have
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) maxAgeMs);

    // callers pass 86400000 ms, which is 24 hours, or 0 from onCreate when a track-info dialog is
    // being restored.
    startService(intent);
  }

  /**
   * Prepares the dialog text from the item and optional stream metadata. With metadata, the title
   * gets the stream title appended after a blank line; for example, title "Radio" and stream title
   * "Song" give "Radio", an empty line, then "Song". The stream block lists online state,
   * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always set
   * empty here, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
    String shoutcastText;

    // The empty check compares by reference with TrackMetadata.empty(), so metadata counts as
    // present when it is not that same object.
    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
      String s = System.getProperty("line.separator");

      if (trackMetadata.getStreamTitle().length() > 0) {
        trackInfoTitle = item.title + s + s + trackMetadata.getStreamTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // A status other than 0 picks the online text; the listener, peak, maximum and bitrate
      // counts are formatted into their string resources in that order.
      shoutcastText = (new StringBuilder()).append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s).append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(s).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(s).append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(s).append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // ===============================================================================
  // showTrackInfo(AudioItem item, TrackMetadata metadata)
  //
  // Replaces the progress dialog with a dialog showing the track information.
  //
  // ===============================================================================

  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Clearing pendingTask and pendingItem first marks the fetch as done, so cancelling the
    // progress dialog later has nothing to cancel.
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      // The dialog work is posted to the handler so it runs on the main thread: dialog 3 is
      // removed, the fields are filled, the scroll is reset, and dialog 2 is shown.
      // onPrepareDialog(2) then fills the views.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Looks up the view lazily and skips the update while the layout has no time view.
   */
  private void setCurrentTime(String value) {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(value);
  }

  private void setTotalTime(String s) {
    if (this.totalTimeView == null)
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    if (this.totalTimeView != null)
      this.totalTimeView.setText(s);
  }

  /**
   * A named preferences file for the shuffle and repeat modes. It is separate from
   * getPreferences(0), which savePlaybackState uses for the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", 0);
  }

  /**
   * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException if an
   * unknown name was stored. The fallbacks to the playlist, the service and OFF apply only when
   * the preferences object itself is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = null;

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      String tempModeString = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(tempModeString);
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = null;

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      String tempModeString = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(tempModeString);
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * SEQUENTIAL resets the shuffle icon in the inactive tint, and SHUFFLE keeps the icon but tints
   * it in the primary color. Nothing happens if the layout lacks the indicator.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    int iconResId = R.drawable.ic_shuffle_black_24dp;
    int tintColor = this.tintColor;

    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          tintColor = this.tintColor;
          break;
        case SHUFFLE:
          tintColor = this.primaryColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          tintColor = this.tintColor;
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the activity's playlist and shuffles it when turning shuffle on. The
   * service's playlist gets the same mode, but it is reshuffled only when its order differs from
   * the activity's. When both fields hold the same instance, as after onServiceConnected adopts
   * it, the list is not shuffled twice. The mode is then committed to preferences and the
   * indicator updated.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffle = false;

        if (playlist == null) {
          shuffle = true;
        } else {
          shuffle = !servicePlaylist.hasSameOrder(playlist);
        }

        if (shuffle == true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes the preferences synchronously, so getShuffleMode reads the new value
        // immediately afterwards.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * primary color, and ALL_TRACKS the plain icon in the primary color. The SRC_IN filter applied
   * after the switch decides the final tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    int iconResId = R.drawable.ic_repeat_black_24dp;
    int tintColor = this.tintColor;

    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          tintColor = this.tintColor;
          break;
        case ONE_TRACK:
          iconResId = R.drawable.ic_repeat_one_black_24dp;
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          tintColor = this.primaryColor;
          break;
        case ALL_TRACKS:
          iconResId = R.drawable.ic_repeat_black_24dp;
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tintColor = this.primaryColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(iconResId));
          tintColor = this.tintColor;
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the activity's playlist when present, then updates the
   * indicator and commits the mode name to preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both indicators read the modes from preferences, so they show the stored choice even before a
   * playlist exists.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * With the menu item present, its action view is expanded as the busy indicator. Without it,
   * progressRunning remembers the request, and onCreateOptionsMenu replays it once the item
   * exists.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  /**
   * Clears progressRunning as well, so a later onCreateOptionsMenu does not show the indicator
   * again.
   */
  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressRunning = false;
  }

  /**
   * Stores the first fully visible row, which refreshList scrolls back to, together with the
   * playlist's playback state and current index. These go to the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // if there is no completely visible item, the first position is saved
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION, for example with an empty list, is stored as row 0.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(0);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  // ===============================================================================
  // updatePlayPauseButtons(boolean playing)
  //
  // ===============================================================================

  private void updatePlayPauseButtons(boolean playing) {
    // A track counts as active only if the service reports playing and it plays this screen's
    // playlist. Exactly one of play and pause is visible: pause while active, play otherwise.
    boolean playbackIsActive = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playbackIsActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playbackIsActive) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }

      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Puts the seek bar and time text back to the start, for example after the service reports
   * Stopped.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Builds the share text for a track: the title, then the non-empty parts of artist, album and
   * year in parentheses separated by commas. A shareable item gets its uri appended after a space.
   * For example, title "Song", artist "A" and album "B" give "Song (A, B)". Without a title, the
   * uri alone is used if present. Whatever results, including an empty string, is wrapped in the
   * listening_to text.
   */
  private String describeItem(AudioItem item) {
    String retString = "";

    if (item != null) {
      String title = item.title;
      boolean hasTitle = (title != null && title.length() > 0);

      if (hasTitle) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // start with title
        retString = title;

        if (hasArtist || hasAlbum || hasYear) {
          retString = retString + " (";
        }

        if (hasArtist) {
          retString = retString + artist;

          if (hasAlbum) {
            retString = retString + ", " + album;
          }

          if (hasYear) {
            retString = retString + ", " + year;
          }
        } else if (hasAlbum) {
          retString = retString + album;

          if (hasYear) {
            retString = retString + ", " + year;
          }
        } else if (hasYear) {
          retString = retString + year;
        }

        if (hasArtist || hasAlbum || hasYear) {
          retString = retString + ")";
        }

        if (item.isShareable()) {
          if (retString.length() > 0) {
            retString = retString + " ";
          }
          retString = retString + item.uri;
        }
      } else {
        String link = item.uri;

        boolean hasLink = (link != null && link.length() > 0);
        if (hasLink) {
          retString = item.uri;
        }
      }
    }

    // Formats the result into the listening_to string even when it is empty. The callers' length
    // checks therefore see a non-empty string whenever that resource has text of its own.
    retString = getString(R.string.listening_to, retString);

    return retString;
  }

  // ===============================================================================
  // expandPlaylist()
  //
  // Asks the PlaylistManager to expand the playlist from the resources and to
  // save it afterwards.
  //
  // ===============================================================================

  private void expandPlaylist() {
    // Builds an empty playlist with the key, the stored modes and this class as owner, and gives
    // it to the playlist manager. It then asks the manager to expand it from the track resource
    // arrays and save it to the playlist file. The manager replies with PLAYLIST_EXPANDED or
    // ERROR, and both branches of the receiver hide the refresh indicator shown here.
    Intent intent = new Intent(
        "com.brisalix.jlab.com.Audio144909.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audio144909_PlaylistManager.class);

    Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);

    factory.key = "Audio144909/playlist_510289_544672_144909";
    factory.loadMode = Playlist.LoadMode.AUTOMATIC;
    factory.shuffleMode = getShuffleMode();
    factory.repeatMode = getRepeatMode();
    factory.ownerClassName = this.getClass().getName();

    // the playlist is handed to the PlaylistManager directly
    Audio144909_PlaylistManager.setCurrentPlaylist(factory.build());

    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144909_track_files);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144909_track_titles);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio144909_track_descriptions);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144909_track_types);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", (boolean) true);

    startService(intent);

    showRefreshIndicator();
  }

  // ===============================================================================
  // savePlaylist()
  //
  // Hands the playlist to the PlaylistManager and asks it to save it.
  //
  // ===============================================================================

  private void savePlaylist() {
    // Stores the current playlist in the manager's static slot and asks it to write it to the
    // playlist file; a PLAYLIST_SAVED broadcast follows.
    Intent intent = new Intent("com.brisalix.jlab.com.Audio144909.PlaylistManager.action.SAVE", null, this, Audio144909_PlaylistManager.class);
    intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");

    Audio144909_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Runs the cache sync once both the cache service and the playlist are there.
   */
  private void syncCache() {
    // Starts a sync only when the cache service and a playlist both exist and no earlier sync is
    // pending or running. A call while one runs is dropped, not queued.
    if (audioCacheService != null && playlist != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audio = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Re-syncs cache states, creates the adapter on first use or swaps its playlist, and scrolls
   * back to the saved row. It then starts playback if asked: an AutoPlayTrack index, or track 0
   * after a requested refresh. Playback starts only if the service is stopped, or paused on a
   * different playlist, since && binds tighter than ||. A service paused on this same playlist is
   * left paused.
   */
  private void refreshList() {
    syncCache();
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144909));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      // The auto-play index is cleared even when nothing was played, so it cannot fire a second
      // time.
      if (rotationIndex >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(rotationIndex);
        }
        rotationIndex = -1;
      } else {
        if (!pendingPlaylistRefresh) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      pendingPlaylistRefresh = false;
    }
  }

  /**
   * Hands a freshly loaded playlist to the service without losing the track it is on. Callers have
   * already stored newPlaylist in the playlist field, so isEqualTo compares the service's playlist
   * with the new one. If they differ but are the same playlist, the service's current index is
   * carried over, or the current item is searched in the new list by item and then by uri. A
   * service playlist that is a different playlist makes the method return without touching the
   * service. A service with no playlist simply receives the new one.
   */
  private void applyPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the item the service is
          // playing. For example, with index 4 holding a different track, the item is searched
          // again in the new list.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // A track not found gives -1, and the new playlist's current index is then left as it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copying the service state keeps the list's playing or paused marker consistent with the
        // player.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Re-reads the seek bar every time, since onStop sets it to null. If the service plays this
   * playlist, the bar is enabled and sized to the duration, and the positions and title come from
   * the service. It also starts the progress ticks while playing and installs a seek listener.
   * Otherwise everything is reset to 0:00 and no_track, blinking stops, and the list is redrawn to
   * clear the highlight.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // only update the controls if the service is playing this playlist
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The service's now-playing text replaces the title only when there is no title view
          // yet, no stored text, or the no_track placeholder, so an error message set by the
          // receiver is kept.
          if (titleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            this.setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            this.setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }

          int totalTime = audioService.getDuration();

          // A duration of -1 means unknown and is shown as 0:00.
          if (totalTime != -1) {
            this.setTotalTime(TimeFormatter.format(totalTime));
          } else {
            this.setTotalTime("0:00");
          }

          if (audioService.isPlaying() == true) {
            // kicks off progressRunnable
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              /**
               * Seeks the service to the new position when the user moves the
               * slider.
               *
               * @param seekBar  the view the position has changed for
               * @param progress the new value
               * @param fromUser true if the change was due to user action
               */
              @Override
              public void onProgressChanged(SeekBar seekBar,
                                            int progress,
                                            boolean fromUser) {
                // Only drags by the user seek, since progress set by the service's position
                // updates also calls this. The time text follows the drag even when this playlist
                // is not the one playing.
                if (fromUser == true) {
                  if (audioService != null) {
                    // only has an effect if the current playlist is playing
                    if (isPlayingCurrentPlaylist()) {
                      audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });

        // set the play/pause buttons according to the playback state
        this.updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);

        // also reset the time string and track title
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(getString(R.string.no_track));
        this.stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // ===============================================================================
  // playTrack(int index)
  //
  // Plays the track at the specified index.
  //
  // ===============================================================================

  private void playTrack(int index) {
    // Makes the index current, looks the item up through the adapter, and gives the whole playlist
    // to the service. A play intent carrying the index is then sent with startService. The adapter
    // must already exist, since getAdapter is used without a null check. If the service is not
    // bound yet, it is bound with the same intent, and onServiceConnected refreshes the UI;
    // otherwise the UI is refreshed at once.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());

      playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clearing titleView makes the next setTrackTitle look the view up again.
      titleView = null;

      if (serviceBound == false) {
        bindRequested = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * The activity's playlist must be the same as the one the service holds. Most UI updates and the
   * receiver's broadcast handling depend on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null &&
        playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Ignores null or empty text and reuses the single Toast, so repeated mode changes replace the
   * message.
   */
  private void showToast(String value) {
    if (value != null && value.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(value);
        toast.show();
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's replies: a loaded or expanded playlist is installed and shown,
   * a missing saved file leads to expanding from resources, and an expansion error ends the busy
   * indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: the service is updated only if it has no
        // playlist or plays one that is the same as the current one. A service busy with another
        // playlist is left alone.
        boolean updateService = false;

        if (audioService != null) {
          updateService = true;

          if (audioService.getPlaylist() != null &&
              !audioService.getPlaylist().isSameAs(playlist)) {
            updateService = false;
          }
        }

        // Modes stored in preferences override whatever the loaded playlist carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = null;

        // get the playlist loaded by the PlaylistManager
        loadedPlaylist = Audio144909_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateModeIndicators();

          // The freshly loaded playlist is written back to the playlist file.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // Resumes blinking if the service was paused on this playlist when it arrived.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays; PLAYLIST_EXPANDED
        // then comes back here.
        expandPlaylist();
      } else if ("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same install steps as PLAYLIST_LOADED, without savePlaylist or the playback refresh;
        // expandPlaylist's request already carries SAVE_AFTER_EXPANDING. The refresh indicator is
        // hidden even if no playlist came back.
        boolean updateService = false;

        if (audioService != null) {
          updateService = true;

          if (audioService.getPlaylist() != null &&
              !audioService.getPlaylist().isSameAs(playlist)) {
            updateService = false;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = null;

        // get the playlist expanded by the PlaylistManager
        loadedPlaylist = Audio144909_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateModeIndicators();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshIndicator();
      } else if (!"com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // declare.
          PlaylistStatus code = PlaylistStatus.valueOf(status);

          switch (code) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only an expansion error needs UI work, because only expansion shows the busy
            // indicator.
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play first gives this playlist to the service and then asks it to play the playlist's
          // current index, or 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent playIntent = new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());

          int trackIndex = 0;

          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }

          playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent playIntent = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent playIntent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        }
      } else if (id == R.id.prev) {
        // While this playlist plays, previous is handled by the service. Otherwise only the
        // selection in the list moves back and the rows are redrawn to show it.
        boolean playing = isPlayingCurrentPlaylist();

        if (playing) {
          Intent playIntent = new Intent(
              audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Same pattern as previous, advancing with AdvanceReason.MANUAL when the service is not
        // playing this playlist.
        boolean playing = isPlayingCurrentPlaylist();

        if (playing) {
          Intent playIntent = new Intent(
              audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // ===============================================================================
  // onStop()
  //
  // ===============================================================================

  @Override
  protected void onStop() {
    // Tears down in a set order: the playlist is saved unless the manager is busy, the sync is
    // cancelled, both services are unbound and the three receivers unregistered. The views are
    // forgotten last. onStart rebuilds each of these, so both methods must be changed together.
    super.onStop();

    if (playlistExpandable == true &&
        Audio144909_PlaylistManager.isSavingOrExpanding(this) == false) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Clearing bindRequested lets onStart bind again after the activity returns.
    if (serviceBound == true) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // force an update of the title and seek bar when the activity is shown again
    titleView = null;
    // Nulling the cached views forces them to be looked up and refreshed when the activity is
    // shown again.
    seekBar = null;

    hideRefreshIndicator();
  }

  // ===============================================================================
  // onStart()
  //
  // Binds to the playback service and registers the broadcast receivers.
  //
  // ===============================================================================

  @Override
  protected void onStart() {
    // Re-reads the player type, then binds the playback service unless a bind is active or
    // pending. It also binds the cache service and registers the service, ringtone and
    // playlist-manager receivers on the local broadcast manager. Each receiver is created only if
    // onStop has cleared it, so none is registered twice.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (serviceBound == false &&
        bindRequested == false) {
      bindRequested = true;

      Intent bindIntent = new Intent(
          "com.brisalix.jlab.com.audio.action.START",
          null,
          this,
          AudioService.class);

      bindIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

      bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache connection's callback merges the cache files and starts the first sync.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brisalix.jlab.com.broadcast.STATE_CHANGED");
      filter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
      filter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
      filter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brisalix.jlab.com.Audio144909.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // force the UI to update the seekbar and progress, if necessary
    refreshPlaybackUi();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled == true) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // the indicator was requested before the menu item existed
      if (progressRunning) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads ads into the content ad layout again when the base class reports a delayed load.
    AdLoader.load(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The parent is looked up through the shared checker with the "material" style.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio144909_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String value = "";

    value = getString(R.string.Audio144909_activity_title);

    return value;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Saves the visible row and player state on every pause, so refreshList can scroll back after
    // a return or rotation.
    super.onPause();
    savePlaybackState();
    // onRetainCustomNonConfigurationInstance sets this flag to true when a configuration change
    // retains state.
    retainedForConfigChange = false;
  }

  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtonePosition != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingRingtonePosition);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    this.pendingRingtonePosition = -1;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean success = true;

    switch (id) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        success = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = false;
        break;

      case R.id.repeat_mode_off: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          success = false;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          success = false;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

        if (playlist != null) {
          setRepeatMode(mode, null);
        } else {
          success = false;
        }
      }
      break;
      case R.id.share:
        String trackTitle = "";

        // With a track loaded in the service, the share text is its now-playing text plus a
        // shareable uri. Otherwise the playlist's current item is described. An empty result falls
        // back to the app name.
        if (audioService != null &&
            audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();

          boolean hasText = nowPlaying != null &&
              nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track));

          if (hasText) {
            trackTitle = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            boolean hasLink = currentItem.isShareable();

            if (hasLink) {
              if (trackTitle.length() > 0) {
                trackTitle = trackTitle + " ";
              }
              trackTitle = trackTitle + currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackTitle = describeItem(playlist.getCurrentItem());
        }

        if (trackTitle.length() == 0) {
          trackTitle =
              getString(R.string.listening_to,
                  AppInfo.getAppName(this, accentColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

        startActivity(shareIntent);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // Refresh saves the scroll position first, then rebuilds the playlist from resources with
        // the busy indicator showing.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent playIntent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        }
        break;
      default:
        success = false;
        break;
    }

    if (success == false) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * A themeColor of -1 means no swatch color, so the primary color comes from the toolbar theme.
   * If that theme attribute is missing, primaryColor keeps its earlier value. The inactive tint is
   * derived from the primary color, and the two are applied to the buttons, texts and indicators.
   */
  private void applyTheme(int themeColor) {
    if (themeColor == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        this.primaryColor = themeColor;
      }
    } else {
      this.primaryColor = themeColor;
    }

    this.tintColor = this.primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyTheme(foregroundColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio144909_activity_title);

    // The stub is replaced by the music_controls layout before the buttons are looked up, so the
    // findViewById calls below find the control views.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);

      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // buttons:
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain the recycler; it is used without a null check here and in later
    // methods.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // the size of the list doesn't depend on its content
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAppNameId(this);
    }

    boolean gettingTrackInfo;

    // Restores the state written by onSaveInstanceState under the same keys. A saved pendingItem
    // means a track-info fetch was running, and onCreate treats that like an open info dialog.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState
          .getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }

      // restore metadata variables
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        // Puts the restored title back into the view, so the screen does not flash the empty
        // layout title.
        setTrackTitle(statusText);
      }

      progressRunning = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();

    if (intent != null) {
      // The AutoPlayTrack extra selects a track to start once the playlist and the service are
      // both available.
      rotationIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist.
    boolean loadedPlaylist =
        Audio144909_PlaylistManager.isLoadingOrExpanding(this);

    // While the manager is idle, an expandable one is loaded from the saved file. Any
    // other playlist is built straight from the resources and shown.
    if (loadedPlaylist == false) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio144909_track_types,
          R.array.Audio144909_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // do not force a playlist refresh while track information is involved
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander factory = new Playlist.PlaylistExpander(this);
        factory.key =
            "Audio144909/playlist_510289_544672_144909";

        Playlist.PlaylistExpander builder = factory.withResources(this,
            R.array.Audio144909_track_files,
            R.array.Audio144909_track_titles,
            R.array.Audio144909_track_descriptions,
            R.array.Audio144909_track_types);

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // A non-expandable playlist is complete straight from the resources, so it is shown at
        // once without a manager round trip.
        playlist = builder.build();

        refreshList();
      }
    } else {
      // A fresh start while the manager is busy still needs the expandable flag, because onStop
      // and onRestart rely on it. After a rotation it comes back from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio144909_track_types,
            R.array.Audio144909_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio144909_PlaylistManager.isExpanding(this)) {
        // Resumes the busy indicator for an expansion still running, for example across a
        // rotation.
        showRefreshIndicator();
      }
    }

    // the volume keys adjust the media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // Applies the theme-derived colors first; onToolbarSwatchReady may apply swatch colors later.
    applyTheme(-1);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo &&
        trackInfoView != null) {
      View scrollView = trackInfoView
          .findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog
            .setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog, so the next request creates a fresh one.
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
            });

        dialog = progressDialog;
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  // ===============================================================================
  // onPrepareDialog(int id, Dialog dialog)
  //
  // Fills the track information dialog, or starts fetching the information while
  // the progress dialog is shown.
  //
  // ===============================================================================

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // restore the scroll position once the layout is done
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // The scroll position is restored only in this branch, where the description is
            // visible; the other paths return without it.
            return;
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
        return;
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // Only a live stream uri that differs from lastHtml starts a metadata fetch; the
          // listener reports the result back to this activity.
          if (isNewHtml(item.uri)) {
            this.pendingItem = item;
            Audio144909_MetadataListener listener = new Audio144909_MetadataListener(this, item);
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
            pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        this.pendingItem = item;
        Audio144909_TrackInfoListener listener = new Audio144909_TrackInfoListener(this, item);

        // Asset tracks are read through a file descriptor from the app's assets, relative to the
        // playlist folder.
        if (item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          pendingTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
            // folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackMetadata.empty());
                }
              });
            }
            return;
          }
        }

        HtmlFetchTask streamTask = new HtmlFetchTask(listener);
        pendingTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }

      // Without a pending item, the failure runnable is posted to the handler instead.
      if (handler != null) {
        handler.post(new Audio144909_TrackInfoFailure(this));
      }
    }
  }

  // ===============================================================================
  // Implementation of PlaylistAdapter.ItemClickListener
  //
  // ===============================================================================

  @Override
  public void onItemClick(int position) {
    // ignore invalid position selections
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int contextPosition) {
    if (playlist != null && playlist.isValidIndex(contextPosition)) {
      AudioItem item = playlist.getItem(contextPosition);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(RingtoneMenuItems.trackInfoMenuItem,
            contextPosition,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled &&
          isNotCellular()) {
        menu.add(RingtoneMenuItems.ringtoneMenuItem,
            contextPosition,
            0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(RingtoneMenuItems.notificationMenuItem,
            contextPosition,
            0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(RingtoneMenuItems.alarmMenuItem,
            contextPosition,
            0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(ContextMenuItems.sharingMenuItem,
            contextPosition,
            0,
            R.string.audio_context_menu_share);
      }
    }
  }

  // ===============================================================================
  // onContextItemSelected(MenuItem item)
  //
  // The item id of a context menu item is the position of its track.
  // ===============================================================================

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position set by onCreateItemContextMenu; -1 is passed to the
    // base class unhandled.
    int id = item.getItemId();

    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();

    switch (groupId) {
      // Stores the track and opens the progress dialog; onPrepareDialog(3) then starts the fetch
      // for it.
      case RingtoneMenuItems.trackInfoMenuItem:
        if (playlist != null) {
          AudioItem trackInfoTrack = playlist.getItem(id);

          if (trackInfoTrack != null) {
            trackInfoTrack.type.isLiveStream();
            pendingItem = trackInfoTrack;
            showDialog(3);
          }
        }
        break;
      // A ringtone type needs system-settings write access first. With it the storage-permission
      // step runs directly; without it the user is sent to the settings screen.
      case RingtoneMenuItems.ringtoneMenuItem:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;
      case RingtoneMenuItems.notificationMenuItem:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;
      case RingtoneMenuItems.alarmMenuItem:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;
      case ContextMenuItems.sharingMenuItem:
        if (shareMenuEnabled) {
          // Shares the row's description, falling back to the app name if it is empty. The chooser
          // starts only if an intent was built.
          Intent intent = null;

          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(id);

            if (shareItem != null) {
              String shareString = describeItem(shareItem);
              if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                    AppInfo.getAppName(this, accentColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareString);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Downloads a cacheable, non-live track and plays it afterwards. The play intent for
      // AudioService carries the index, the playlist id and manager prefix, the title and a
      // pending reload intent for the playlist file. Each PendingIntent gets its own IdGenerator
      // request code, because PendingIntents that differ only in extras would otherwise match and
      // replace one another.
      case ContextCacheMenuItems.downloadAndPlayItem:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);

          if (audioItem != null &&
              audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;

            String itemTitle = audioItem.title;

            // played by the cache service once the download has finished
            Intent row = new Intent(
                "com.brisalix.jlab.com.audio.action.PLAY",
                null,
                this,
                AudioService.class);

            row.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", id);
            row.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              row.putExtra(
                  "com.brisalix.jlab.com.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }

            row.putExtra(
                "com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX",
                Audio144909_PlaylistManager.getPrefix());

            if (itemTitle != null &&
                !itemTitle.isEmpty()) {
              row.putExtra("com.brisalix.jlab.com.extra.TITLE", itemTitle);
            }

            Intent loadIntent = Audio144909_PlaylistManager.createLoadIntent(this, "Audio144909_playlist.json");

            row.putExtra(
                "com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this,
                    IdGenerator.next(),
                    loadIntent,
                    0)
            );

            PendingIntent playRowIntent = PendingIntent.getService(
                this,
                requestId,
                row,
                0);

            // The bound cache service gets the download directly. Without it, a DOWNLOAD intent
            // with AUTOPLAY and the pending play intent starts the cache service.
            if (playRowIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playRowIntent);
              } else {
                Intent serviceIntent = new Intent(
                    "com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );

                serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", (boolean) true);
                serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", playRowIntent);

                startService(serviceIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queues a download without playing it, directly on the bound service or through a DOWNLOAD
      // intent with AUTOPLAY false.
      case ContextCacheMenuItems.downloadItem:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);

          if (audioItem != null &&
              audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent serviceIntent = new Intent(
                  "com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
              );

              serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", (boolean) false);

              startService(serviceIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the choice has no effect.
      case ContextCacheMenuItems.cancelItem:
        if (playlist != null &&
            audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(id);

          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case ContextCacheMenuItems.alternatePlayItem:
      case ContextCacheMenuItems.playItem:
        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pauses only when the row is the current track of the playlist the service plays; other
      // rows are ignored.
      case ContextCacheMenuItems.pauseItem:
        if (audioService != null &&
            playlist != null) {
          boolean isCurrentTrack =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(id);

          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
            startService(playIntent);
          }
        }
        break;
      case ContextCacheMenuItems.stopItem:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(id)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent playIntent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(playIntent);
        }
        break;
      // Rewinds the track: the current track of the service's playlist is also seeked to 0. Other
      // rows only have their stored progress reset, which needs the cache service. The list is
      // redrawn when something was reset.
      case ContextCacheMenuItems.resetItem:
        if (audioService != null && playlist != null) {
          boolean updated = false;

          if (playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(id), 0);
            }

            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(id), 0);

            updated = true;
          }

          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Removes the cached copy through the bound service, or through a DELETE intent when the
      // service is not bound.
      case ContextCacheMenuItems.removeItem:
        if (playlist != null) {
          AudioItem removeItem = playlist.getItem(id);

          if (removeItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(removeItem.uri);
            } else {
              Intent serviceIntent = new Intent(
                  "com.brisalix.jlab.com.AudioCache.action.DELETE",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", removeItem.uri);

              startService(serviceIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Turns playback service broadcasts into UI updates, but ignores them while the service plays a
   * different playlist. State changes toggle the buttons, blinking, progress and row highlight,
   * and position broadcasts move the bar. Text broadcasts set the title, and errors show their
   * message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();

      // never do anything if the playlist is not playing
      if (isPlayingCurrentPlaylist() == false) {
        return;
      }

      if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateStr = intent.getStringExtra(
            "com.brisalix.jlab.com.extra.STATE");
        intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or names no PlaybackState.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);

        switch (playerState) {
          // Preparing shows the new track's text and pause button at position zero before playback
          // starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            // show an empty title when the service is stopped
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // highlight the item of the current track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int offset = intent.getIntExtra(
              "com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
          seekBar.setProgress(offset);
          setCurrentTime(TimeFormatter.format(offset));
        }
      } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newTrack = intent.getStringExtra(
            "com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no_track placeholder. Text arriving while the service is stopped
        // is blanked, so a late update does not bring back a track name after a stop.
        if (newTrack == null ||
            newTrack.length() == 0) {
          newTrack = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          newTrack = "";
        }

        setTrackTitle(newTrack);
      } else if (!"com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)
          && "com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra(
            "com.brisalix.jlab.com.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
    }
  }

  /**
   * Context-menu group ids for cache actions. Their values 11 to 19 differ from the other groups,
   * which onContextItemSelected's switch needs for distinct case labels.
   */
  private interface ContextCacheMenuItems {
    final int downloadAndPlayItem = 11;
    final int downloadItem = 12;
    final int cancelItem = 13;
    final int alternatePlayItem = 14;
    final int playItem = 15;
    final int pauseItem = 16;
    final int stopItem = 17;
    final int resetItem = 18;
    final int removeItem = 19;
  }

  /**
   * Group id of the share entry, kept apart from the ringtone and cache groups.
   */
  private interface ContextMenuItems {
    final int sharingMenuItem = 4;
  }

  /**
   * Group ids 1, 2 and 3 are also the request codes of setRingtoneWithPermission and
   * onRequestPermissionsResult, so changing them breaks the mapping to ringtone types.
   */
  private interface RingtoneMenuItems {
    final int trackInfoMenuItem = 6;

    final int ringtoneMenuItem = 1;
    final int notificationMenuItem = 2;
    final int alarmMenuItem = 3;
  }
}
