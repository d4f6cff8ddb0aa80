/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending play, pause, stop, next and previous intents to AudioService, which
 * it also binds to so it can read position, state and the playlist it holds. Binding to
 * AudioService and AudioCacheService and registering three local broadcast receivers happen in
 * onStart and are undone in onStop, so service-backed fields are only usable between those calls.
 * Player broadcasts update the title, seek bar, time labels and play/pause buttons, while playlist
 * manager broadcasts replace the local playlist, hand it to the player and redraw the list. A
 * background CacheSyncTask matches cache entries against files on disk and against the player's
 * current track. Per-track context menu actions open a track info dialog, set ringtone,
 * notification or alarm sounds after two permission steps, share text, and start, queue, cancel or
 * delete cached downloads.
 */
package com.brisalix.jlab.com;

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
 * Acts as its own click listener for the control buttons and as the row click and context menu
 * callback for PlaylistAdapter; refreshPlaylistView passes this object three times to the adapter
 * constructor for those roles.
 */
public class Audio77287 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch colour other than -1 reported to onToolbarSwatchReady, where it also
     * becomes the background of the music controls bar.
     */
    private int toolbarColor;

    //======================================================
    // Data
    //======================================================
    protected final static int SHOW_TRACK_INFO_DIALOG = 2;
    protected final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Mirrors whatever setTrackTitle last received, even when the title view could not be found;
     * it is saved across recreation and compared with the no_track string to decide whether a new
     * title may overwrite it or a stop should blank it.
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy; it stays null until the
     * first bind completes, which is why each use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a successful cache bind and onStop or a service disconnect; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task runs at a time: syncCache creates a new one only when this is null or
     * FINISHED, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * find the detail views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState, restored in onCreate and reapplied by a posted scroll in
     * onPrepareDialog; showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; fillTrackInfo sets them, onPrepareDialog hides any
     * section whose text is null or empty, and all of them round-trip through the saved instance
     * state so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; set before GET_TRACK_INFO_DIALOG is shown, saved as a
     * Parcelable so a recreated activity knows a fetch was in progress, and cleared when results
     * arrive, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URI in hasNewErrorHtml: when they are equal the metadata fetch
     * is skipped and empty metadata is shown; saved and restored under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist is built through the playlist manager service instead of directly
     * from resource arrays; it decides between asynchronous loading and synchronous building in
     * onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both playlist and service are ready;
     * onServiceConnected and refreshPlaylistView check it and clear it after acting.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while refreshNeeded is true; when it is null, animation
     * requests are remembered in refreshAnimating until onCreateOptionsMenu finds the item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; it may be replaced by the service's own instance on connect,
     * or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist;
    private PendingCacheTask cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the value is
     * passed to AppInfo.getAppName to build fallback share text.
     */
    int trackSourceId = -1;
    /**
     * The ringtone type code (1 ringtone, 2 notification, 3 alarm) and track position held while a
     * permission dialog, system permission request or write settings screen is pending; -1 in
     * either means nothing pending, and each outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick run of mode changes replaces the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values used until applyToolbarTheme assigns colours from the theme or from the
     * toolbar swatch; accentColor tints the main controls and secondaryColor the inactive shuffle
     * and repeat icons.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound tracks a live connection; serviceBinding marks a bind already requested so
     * onStart does not issue a second bindService before the connection callback arrives, and
     * onStop resets both only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-action switches read when building the track context menu and again when handling its
     * choices, so turning one off both hides the entry and ignores it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: each blinker run shows the label when this is true, hides it
     * when false, then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Posts track info results and fallbacks onto the main thread, because fetch listeners may
     * call back from other threads and dialogs must be shown on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotationValue = -1;
    /**
     * Track position requested by the launching intent's "AutoPlayTrack" extra, or -1 for none; it
     * is consumed by whichever of onServiceConnected or refreshPlaylistView gets both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with the local
     * one and performs any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through service.get(); the result may be null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a paused track of this playlist starts the blinking time label, the
            // same cue a live Paused broadcast would give.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                // An empty service takes the local playlist without autoplay; if the service
                // already holds a list that isSameAs the local one, the service's instance is
                // adopted locally and in the adapter so both sides share current index and state.
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over playFirstPending; both flags
                // are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Icons are set from the stored preferences rather than from the service, so they
            // agree with loadShuffleMode and loadRepeatMode elsewhere.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it configures the cache files and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Configures the shared cache file first and this screen's own file second, then calls
            // syncCache, which does nothing until the playlist also exists.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio77287_cache.dat");
            syncCache();
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache status is dropped with the connection so it is not read from a service
            // that is gone.
            cacheStatus = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                // Alternating runs show and hide the label, so stopTimeBlink must force it back to
                // VISIBLE after stopping or it could stay hidden.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second; it reposts itself only while the service reports
     * playing, so a pause or stop ends the loop without removing callbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is known, so the label shows 0:00 instead of a
                    // formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // Call again after 1 second
                    }
                }
            }
        }
    };

    //======================================================
    // Inner classes
    //======================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio77287.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                // Preparing shows the pause button and resets the bar and time to zero before the
                // new track reports a position.
                case Preparing:
                    if (audioService != null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop nulls the seek bar field, so it is looked up again before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // After a stop the title is blanked unless it already reads no_track, leaving
                    // either that message or an empty title.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing:
                    // updateControls reloads duration and position and restarts the once-a-second
                    // progress loop for the new state.
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) { blinker.start(); }
                    break;
                default:
                    break;
                }
                // Row appearance may depend on playback state, so every state change redraws the
                // whole list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text is replaced by an
                // empty one while stopped if the title does not already read no_track, matching
                // the blanking done for the Stopped state.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped)
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line; a null message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for the playlist's items with the files on disk and with the
     * player, off the main thread; it reports whether any entry changed so onPostExecute redraws
     * the list only then. The activity field must be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio77287 activity;

        @Override protected Object doInBackground(Object[] params) {
            // Fields are read once at the start so the loop works on one playlist and one service
            // reference even if the activity replaces them meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Settings are read once per run, so changes during a run take effect on the next
                // sync.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead of the
                    // player's current item, so isCurrentItem depends on isSameTrack against that
                    // empty item.
                    AudioItem currentItem = (isPlayingPlaylist ? playerService.getCurrentItem() : AudioItem.empty());
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked before each item; a cancelled run still returns
                        // the changed flag it has reached, but onPostExecute does not run for a
                        // cancelled task.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry stays pinned only while keepCached is on and its
                            // named file exists at getItemPath; otherwise it is unpinned. With
                            // keepCached off, every pinned entry met here is unpinned.
                            if (cacheItem.pinned) {
                                boolean fileExists = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);  // Unpin if the file is no longer cached
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);  // Pin if we are keeping cached files
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);  // Otherwise just reset the status
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries are started unless the item is
                            // not cacheable or is a live stream; this does not set changed.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // If auto-download is enabled, start queued downloads
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // when the player is on another playlist or another track of this
                                // one.
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    // The item is no longer playing, so mark it as stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This runs whether or not the cache holds the URI; a current item that is
                        // neither playing nor paused keeps its status.
                        if (isPlayingPlaylist && isCurrentItem) {
                            // Mirror the player's state for the current item
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);  // Unpin if the file is no longer cached
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);  // Pin if we are keeping cached files
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);  // Otherwise just reset the status
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return (new Boolean(changed));
        }

        /**
         * Runs on the main thread; a run cancelled after finishing its work still skips the
         * redraw.
         */
        @Override protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                // If any cache items have changed, update the playlist view
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds share text from an item: the title followed by album, artist and year in parentheses,
     * joined with commas, plus the URI when the item is shareable; an item without a title yields
     * its URI alone. For title "Song", artist "Band" and year "1999" with no album the text is
     * "Song (Band, 1999)", which is then placed into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // The title-less case returns the URI even when the item is shareable, so the URI is
            // never appended twice.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;

                boolean isWebUrl = item.isShareable();
                if (isWebUrl) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, text));
    }

    /**
     * Second permission step for setting a sound, after write settings is allowed: it records the
     * request so later callbacks can finish it, then needs WRITE_EXTERNAL_STORAGE. Without that
     * permission it shows a rationale dialog or asks directly and returns; with it, it starts the
     * ringtone service at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int typeId, int trackIndex) {
        this.pendingRequestCode = typeId;
        this.pendingTrackIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowPermissionRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // typeId is used as the request code, so onRequestPermissionsResult
                            // can map codes 1, 2 and 3 back to the sound type and use the stored
                            // track index.
                            ActivityCompat.requestPermissions(Audio77287.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, typeId);
            }
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts nothing
        // but still clears the pending request.
        switch (typeId) {
        case 1:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum age; onCreate passes 86400000 ms (24 hours) normally and 0 when a track info
     * dialog or fetch must be restored, and onRestart passes 86400000. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.brisalix.jlab.com.Audio77287.PlaylistManager.action.LOAD", null, this, Audio77287_PlaylistManager.class);
        loadIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");
        loadIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    //======================================================
    // Method stubs
    //======================================================
    @Override protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio77287_activity_title);
        return (title);
    }
    @Override protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return (type);
    }
    /**
     * Class names of screens treated as parents, read from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return (parentClassNamesArray);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return (isDetailActivity);
    }
    /**
     * Delegates to the shared static checker with the fixed "material" argument.
     */
    @Override protected boolean isParentReachable() {
        boolean isParentReachable = parentChecker.isReachable(this, "material");
        return (isParentReachable);
    }

    @Override protected boolean isToolbarEnabled() {
        boolean toolbarEnabled = true;
        return (toolbarEnabled);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //======================================================
    // Method overrides
    //======================================================

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettingsPermission;
        // the result code is ignored and canWriteSettings is checked again instead. When allowed,
        // a pending ringtone request continues to the storage permission step; otherwise it is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts its current index, or index
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent play_i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play_i.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    play_i.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                    startService(play_i);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause_i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause_i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop_i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop_i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it steps there; otherwise only the local
                // index moves, so the highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prev_i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev_i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent next_i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next_i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
                // than the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * The group id chooses the action and the item id carries the track position, as set in
     * onCreateItemContextMenu; an item id of -1 goes straight to super. Every recognised group
     * reports the item handled even when its action is disabled or its checks fail.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int n = item.getGroupId();
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the actual fetch for pendingTrackItem.
            if (n == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
            } else if (n == 1) {
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                handled = true;
            } else if (n == 2) {
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                handled = true;
            } else if (n == 3) {
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                handled = true;
            } else if (n == 4) {
                if (shareEnabled) {
                    Intent share_i = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, trackSourceId));
                            }
                            share_i = new Intent(Intent.ACTION_SEND);
                            share_i.setType("text/plain");
                            share_i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share_i != null) {
                        startActivity(share_i);
                    }
                }
                handled = true;
            } else if (n == 14 || n == 15) {
                playTrackAt(id);
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (n == 11) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not treat two requests with equal intents as the same
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        String autoPlayTitle = audioItem.title;

                        Intent playServiceIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", id);
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77287_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            playServiceIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", autoPlayTitle);
                        }

                        Intent loadIntent = Audio77287_PlaylistManager.createLoadIntent(this, "Audio77287_playlist.json");
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
            } else if (n == 12) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                handled = true;
            } else if (n == 13) {
                // Stop an item that is currently downloading or enqueued for download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
            } else if (n == 16) {
                // Pause is sent only when the service holds this playlist and the position is
                // valid; the request pauses whatever the service is playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isValidIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pause_i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause_i);
                }
                handled = true;
            } else if (n == 17) {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isValidIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stop_i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop_i);
                }
                handled = true;
            } else if (n == 18) {
                // Resets playback progress: on the playing playlist it seeks to 0 and resets the
                // cached progress; otherwise only the cache's stored progress for that URI is
                // reset, when bound. A redraw follows only if something was reset.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean onCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                    if (onCurrentPlaylist && this.playlist.isValidIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
            } else if (n == 19) {
                // Delete a copy of the file that exists in the cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent delete_i = new Intent(
                                "com.brisalix.jlab.com.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            delete_i.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                            startService(delete_i);
                        }
                    }
                }
                handled = true;
            }
            if (handled) {
                return (true);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio77287_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // -1 is View.NO_ID, so the inflated controls keep the id given in their layout; a null
        // inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(ViewStub.GONE);
            }
        }

        // The buttons route their clicks to onClick; a missing button is skipped.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved only once per instance; later calls keep the first value.
        if (trackSourceId == -1) {
            trackSourceId = AppInfo.getAppNameId(this);
        }

        // Restore previously saved state
        boolean pendingPlaylistLoad = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; a saved
        // pending track means a track info fetch was interrupted, which changes the playlist load
        // age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingPlaylistLoad = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent requested no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is already loading or expanding, no new request is started; the refresh
        // state is recomputed only on a fresh start, and the spinner resumes if expansion is
        // running.
        boolean loadPending = Audio77287_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadPending) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio77287_track_types, R.array.Audio77287_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted; with a
                // dialog or fetch to restore, 0 is passed instead.
                long staleAge = (!showingTrackInfo && !pendingPlaylistLoad) ? 86400000L : 0L;
                startPlaylistLoad(staleAge);
            } else {
                // A non-expandable playlist is built synchronously from resource arrays with the
                // stored shuffle and repeat modes, then attached to the list at once.
                Playlist.PlaylistExpander playlistLoader = new Playlist.PlaylistExpander(this);
                playlistLoader.key = "Audio77287/playlist_510289_544672_77287";
                playlistLoader = playlistLoader.withResources(
                        this, R.array.Audio77287_track_files, R.array.Audio77287_track_titles,
                        R.array.Audio77287_track_descriptions, R.array.Audio77287_track_types);
                playlistLoader.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistLoader.shuffleMode = loadShuffleMode();
                playlistLoader.repeatMode = loadRepeatMode();
                playlistLoader.ownerClassName = getClass().getName();
                playlist = playlistLoader.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio77287_track_types, R.array.Audio77287_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Audio77287_PlaylistManager.isExpanding(this);
            if (expanding) {
                updateRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Both dismiss paths clear showingTrackInfo so a later save does not reopen the dialog.
        case SHOW_TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case GET_TRACK_INFO_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch and removes the dialog, so the next
            // showDialog builds it afresh and onPrepareDialog starts a new fetch.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return (dialog);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar; when disabled it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share_mi = menu.findItem(R.id.share);
            if (share_mi != null) {
                share_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_mi != null) {
                    share_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when the playlist is expandable; an animation requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return (result);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    @Override protected void onDestroy() {
        // Cancelling the fetch first stops its listener from calling into a destroyed activity's
        // dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy(); // always last
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Repeat choices are handled only when a playlist exists; otherwise the item falls through
        // to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        // Shuffle choices change the mode and are still passed on to super, because handled is set
        // back to false.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // Saves the scroll position before asking the manager to rebuild the playlist.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            {
                String shareText = "";
                // Prefers the service's now-playing text and shareable URI whenever it has a
                // track, even one from another playlist; otherwise it describes the local current
                // track, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentTrack);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, trackSourceId));
                }
                Intent share_i = null;
                share_i = new Intent(Intent.ACTION_SEND);
                share_i.setType("text/plain");
                share_i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share_i);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stop_i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop_i);
            }
            break;
        default:
            handled = false;
            break;
        }
        boolean result;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
            if (result) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return (result);
    }

    @Override protected void onPause() {
        super.onPause();

        // Stores scroll position, playback state and current index each time the screen loses
        // focus.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section of the track info dialog; a null or empty text hides its heading,
        // divider line and text together.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be clamped by the old content height.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the fetch each time the spinner is shown: live streams ask for stream
            // metadata unless the URI matches lastErrorHtml, assets are read from an asset file
            // descriptor, and other tracks are fetched by URI. Each path ends in showTrackInfo or
            // a posted fallback or failure runnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio77287_MetadataListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    Audio77287_TrackInfoListener trackProcessedListener = new Audio77287_TrackInfoListener(this, item);
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackProcessedListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the URI: folder "audio"
                            // and URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                            // uses the URI as is.
                            String path = (folder == null || "".equals(folder) ? uri : folder + "/" + uri);
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // fallback for the same item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio77287_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(trackProcessedListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio77287_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu is shown.
        MenuItem shuffle_mode_mi = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode_mi != null) {
            SubMenu shuffle_mode_sub = shuffle_mode_mi.getSubMenu();
            if (shuffle_mode_sub != null) {
                MenuItem shuffle_selected_mi = null;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_selected_mi = shuffle_mode_sub.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffle_selected_mi = shuffle_mode_sub.findItem(R.id.shuffle_mode_on);
                }
                if (shuffle_selected_mi != null) {
                    shuffle_selected_mi.setChecked(true);
                }
            }
        }
        MenuItem repeat_mode_mi = menu.findItem(R.id.repeat_mode);
        if (repeat_mode_mi != null) {
            SubMenu repeat_mode_sub = repeat_mode_mi.getSubMenu();
            if (repeat_mode_sub != null) {
                MenuItem repeat_selected_mi = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeOffId = R.id.repeat_mode_off;
                // Despite its name, repeatModeOffId holds whichever entry matches the stored
                // repeat mode.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeOffId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeOffId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                repeat_selected_mi = repeat_mode_sub.findItem(repeatModeOffId);
                if (repeat_selected_mi != null) {
                    repeat_selected_mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Codes 1, 2 and 3 come from setRingtoneWithPermission; only a first result of
        // PERMISSION_GRANTED starts the service, with the stored track index.
        case 1:
            if (grantResults.length > 0) {
                if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case 2:
            if (grantResults.length > 0) {
                if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case 3:
            if (grantResults.length > 0) {
                if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status re-runs expansion and a SAVED
        // status reloads the saved file with a 24 hour age limit; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio77287_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate; the dialog scroll offset is read from
     * the live view only while the dialog is shown.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    @Override protected void onStart() {
        super.onStart();
        // Player type is read from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; serviceBinding blocks a
        // second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service_i = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            service_i.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(service_i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, which also sets
        // the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls even before binding completes, showing the no_track state until
        // the service connects.
        updateControls();
    }

    @Override protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio77287_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached view references are dropped so later setters look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override protected void onToolbarSwatchReady(int color, int controlColor) {
        // -1 means no swatch colour, so the background is left alone, but the control colour is
        // still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; scroll index and playback state are kept separately in
     * getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return (this.getSharedPreferences("com.brisalix.jlab.com.AudioActivity", Context.MODE_PRIVATE));
    }

    //======================================================
    // Method definitions
    //======================================================
    @Override public void onItemClick(int position) {
        // Negative positions, which the adapter may report for no row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries use group ids 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and 4 (share),
     * with the track position as item id; onContextItemSelected decodes both. The ringtone entry
     * also needs a cellular radio.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each of these setters looks its view up lazily and caches it, so they can be called before
     * inflation or after onStop cleared the reference.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Registers a playlist built without resource arrays as the manager's current one, then asks
     * the manager service to expand it from the track arrays and save the result to JSON; the
     * outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brisalix.jlab.com.Audio77287.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio77287_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio77287/playlist_510289_544672_77287";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio77287_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77287_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77287_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77287_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77287_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        updateRefreshAnimation();
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Called from the cache connection and from refreshPlaylistView, so whichever of cache
        // service or playlist becomes available second starts the sync.
        if (audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Attaches an adapter on first use or swaps in the new playlist, scrolls to the saved row,
     * then handles pending autoplay.
     */
    private void refreshPlaylistView() {
        syncCache();
        if (playlistView == null) { return; }
        if (playlistView.getAdapter() == null) {
            // Attach a new adapter
            PlaylistAdapter listAdapter;
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio77287);
            playlistView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollTo = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // The test reads as stopped, or paused on another playlist, because && binds
                // tighter than ||; a service playing anything, or paused on this list, is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay or playFirstPending there is nothing to start.
                if (!playFirstPending) {
                    return;
                }
                boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Sets the local index, then plays only if the adapter returns an item at that position and
     * the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent play_i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play_i.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", position);
            startService(play_i);
            // Clearing the cached title view lets the next title update look it up again.
            trackTitleView = null;
            // If the service connection is gone, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play_i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Applies the mode to the service and local playlist, updates the icon and stores the mode
     * with a synchronous commit; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF; the stored value must be an exact RepeatMode name.
     * The fallbacks are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int repeatColor;
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            // OFF uses the inactive colour; ONE_TRACK and ALL_TRACKS use the accent colour with
            // their own icons.
            switch (mode) {
            case OFF:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = secondaryColor;
                break;
            case ONE_TRACK:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = accentColor;
                break;
            case ALL_TRACKS:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = accentColor;
                break;
            default:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator_repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * First permission step for setting a sound: stores the request and offers to open the system
     * write settings screen for this package with request code 50; onActivityResult resumes the
     * request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int typeId, int trackIndex) {
        this.pendingRequestCode = typeId;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws.
     */
    private String getRingtoneTypeLabel(int type) {
        int res = 0;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (getString(res));
    }

    /**
     * Sets a track as a system sound through SetRingtoneService, sending the item, the playlist
     * folder and the type. Checks in order: external storage mounted, a valid item, not a live
     * stream, and for the ringtone type a cellular radio; each failure shows its own toast.
     */
    private void startSetRingtoneService(int trackPosition, int typeId) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(typeId)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasCellularRadio() || typeId != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtone_i = new Intent(this, SetRingtoneService.class);
                            ringtone_i.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
                            ringtone_i.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtone_i.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", typeId);
                            startService(ringtone_i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(typeId)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; the value must be an exact
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local list each time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local one,
                // so a list it shares with this screen, as adopted in onServiceConnected, is not
                // shuffled twice.
                boolean currentPlaylistMatch = (playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (!currentPlaylistMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int shuffleColor = secondaryColor;
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch(mode) {
            // SHUFFLE keeps the current drawable and only changes its tint to the accent colour.
            case SEQUENTIAL:
                indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = secondaryColor;
                break;
            case SHUFFLE:
                shuffleColor = accentColor;
                break;
            default:
                indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator_shuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator_shuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager reads the playlist it was given, so it is registered before the SAVE request.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.brisalix.jlab.com.Audio77287.PlaylistManager.action.SAVE", null, this, Audio77287_PlaylistManager.class);
        saveIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");

        Audio77287_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Records the first completely visible row, or 0 when none is, along with the
            // playlist's playback state and current index.
            int lastVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                lastVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    int listIndex = lastVisibleItemPosition;
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's list isSameAs the local
     * one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return (result);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Android M, writing system settings needs no runtime grant, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    private boolean hasCellularRadio() {
        boolean hasCellularRadio = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellularRadio = true;
        }
        return (hasCellularRadio);
    }

    private void updateRefreshAnimation() {
        // Starts the spinner at once if the refresh item exists, otherwise leaves a flag for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Started later, once the menu item exists
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the controls from the service: without it, or when it plays another list,
     * everything is reset to the no_track state and disabled. Otherwise it sets max, title,
     * position and total time, restarts polling while playing, and attaches a seek listener.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is used only when none is shown yet or the title reads
                    // no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // Call again after 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // User drags seek the player only when it plays this playlist; the time
                        // label updates either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekbar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekbar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when playing this playlist.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 takes the accent from the toolbar theme's primary colour, leaving it unchanged when no
     * theme attribute resolves; any other value is used directly. The inactive colour is derived
     * from the accent and tints the shuffle and repeat icons.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), accentColor);
        }
        ImageView item = (ImageView) findViewById(R.id.play);
        if (item != null) {
            item.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        item = (ImageView) findViewById(R.id.pause);
        if (item != null) {
            item.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textItem = (TextView) findViewById(R.id.track_title);
        if (textItem != null) {
            textItem.setTextColor(accentColor);
        }
        textItem = (TextView) findViewById(R.id.time_current);
        if (textItem != null) {
            textItem.setTextColor(accentColor);
        }
        item = (ImageView) findViewById(R.id.prev);
        if (item != null) {
            item.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        item = (ImageView) findViewById(R.id.next);
        if (item != null) {
            item.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        item = (ImageView) findViewById(R.id.indicator_shuffle);
        if (item != null) {
            item.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        item = (ImageView) findViewById(R.id.indicator_repeat);
        if (item != null) {
            item.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textItem = (TextView) findViewById(R.id.time_total);
        if (textItem != null) {
            textItem.setTextColor(accentColor);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissal
     * goes to cancelListener.
     */
    private void showPermissionDialog(String promptText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(promptText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * With metadata other than the empty instance, the title gains the stream title after two line
     * breaks and the status block lists online state, listeners, peak, maximum and bitrate; a
     * nonzero status reads as online. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title);
            int statusId = (metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = getString(statusId) + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the spinner for the details dialog on the main
     * thread, starting at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    // Hands the given playlist to the audio service, keeping the current track position in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list that is not equal to the local one, the new list
        // is used only if it isSameAs the service's; its current index is then found from the
        // service's current item.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.isEqualTo(this.playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistTrack = playingPlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // item is searched in the new list by identity and then by URI; -1 results
                    // leave the index unchanged.
                    if (playlistTrack == -1 || !AudioItem.areSame(playingPlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistTrack = newPlaylist.indexOf(audioItem);
                            if (playlistTrack == -1) {
                                playlistTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                // The new list takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared with the old local playlist before it is replaced: true when the
                // service has no list or holds the same one.
                boolean currentPlaylistMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        currentPlaylistMatch = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        currentPlaylistMatch = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio77287_PlaylistManager.getCurrentPlaylist();

                // A loaded list takes the stored modes, goes to the service, redraws, and is saved
                // back; the service gets it again when it was playing the old list.
                if (loadedPlaylist != null) {
                    // Loaded, saved playlist exists
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistFile();
                    if (currentPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            } else if ("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the manager is asked to build one.
                expandPlaylist();
            } else if ("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving back, and the refresh spinner stops
                // even when no playlist came back.
                boolean currentPlaylistMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        currentPlaylistMatch = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        currentPlaylistMatch = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio77287_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (currentPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work here: the refresh spinner stops.
                String statusName = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the time label has been looked up; after stopping it makes the label
        // visible, since the blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; null URIs return false.
     */
    private boolean hasNewErrorHtml(String uri) {
        return (uri != null && !uri.equals(lastErrorHtml));
    }

    /**
     * Returns "audio_event", the lower-cased type name with "_event" appended.
     */
    private static String getEventAction() {
        String trackingEventAction = ("Audio".toLowerCase() + "_event");
        return (trackingEventAction);
    }

}
