/*
 * Shows a playlist of audio tracks with play controls, track info dialogs, sharing, ringtone
 * setting and cache download actions, while playback itself runs in AudioService and caching in
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so the
 * service fields and receivers are live only between those two calls. The playlist is built
 * synchronously from resource arrays, or, when it holds expandable entries, it is loaded or
 * expanded by Audio77283_PlaylistManager, which hands the result back through its static current
 * playlist and a broadcast. The activity and the service can end up sharing one Playlist instance.
 * Shuffle and repeat modes are kept in SharedPreferences and pushed to both playlists.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the transport buttons, the item click listener for
 * PlaylistAdapter rows, and the context menu builder for those rows. The group ids that
 * onCreateItemContextMenu adds must match the cases in onContextItemSelected, and each item id
 * carries the row's playlist index.
 */
public class Audio77283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Given as the key to every PlaylistExpander built here, both in the synchronous build in
     * onCreate and in expandPlaylist, so a playlist from either path carries the same key.
     */
    private final static String PLAYLIST_ID = "Audio77283/playlist_510289_544672_77283";

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop. It translates each broadcast into updates of the
     * title, time texts, seek bar and play or pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service may be playing a playlist from another screen. Broadcasts are dropped
            // unless its playlist is this activity's playlist, so these controls never mirror
            // someone else's playback.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the sender must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // While a track is being prepared, the title comes from the service, the pause
                    // button is shown, any pause blink is stopped, and position and time restart
                    // at zero before the first position broadcast arrives.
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text,
                        // so that placeholder survives a stop. The empty title set here is what
                        // the NOW_PLAYING_TEXT_CHANGED branch later compares against.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi sets the seek bar maximum from the duration and restarts
                        // progressUpdater, which only keeps rescheduling itself while the service
                        // reports that it is playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing makes the current time text blink through the blinker runnable.
                        // Every other state calls stopBlinking, which also forces the text back to
                        // visible.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows rather than one, so whichever row marks the
                // current track is refreshed without knowing its index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and set again by refreshPlayerUi, so position
                // updates arriving while the view is gone are ignored instead of touching a stale
                // view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is replaced by an
                // empty one while the service is stopped and the title is not the no-track string.
                // For example, after a Stopped broadcast has set the title to an empty string, a
                // later text for that stopped service still leaves it empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                          statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                // A service error message takes the title slot. A broadcast without a message
                // leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcomes of loadPlaylistService, expandPlaylist and savePlaylist. The playlist
     * itself is not in the intent; it is read from
     * Audio77283_PlaylistManager.getCurrentPlaylist(), so the manager must set it before
     * broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // the service's playlist with the old one. It is also true when the service has no
                // playlist yet, so the new one is handed over in that case too.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat choices instead of the modes it
                // arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio77283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist runs before the adapter refresh so the service's current track
                    // index is carried into the new playlist before the rows are drawn.
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight away writes the playlist back with the modes just applied,
                    // through the same static handoff that delivered it.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi never starts the blink itself, so a service that is already
                    // paused on this playlist is marked here after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the saved playlist could not be loaded, the
                // playlist is rebuilt by expansion from the resource arrays, and the reply comes
                // back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the loaded case except that nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio77283_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is stopped whether or not the
                // manager produced a playlist.
                stopRefreshAnimation();
            } else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know, so the
                    // extra must hold a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // Only an expansion error changes anything on screen, by stopping the
                        // spinner. Save and load errors are received but leave the screen as it
                        // is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with the
     * service's live playback state, off the main thread. syncCache must set owner before execute,
     * and onStop cancels the task, which ends the item loop early through isCancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio77283 owner;

        @Override
        protected final Object doInBackground(Object[] exec_args) {
            // Playlist and service are read once at the start, so the loop keeps working on these
            // references even if the activity swaps its fields meanwhile.
            Playlist currentPlaylist = owner.playlist;
            AudioService playerService = owner.audioService;
            boolean anyChanges = false;
            if (currentPlaylist != null &&
                    owner.audioCacheService != null) {
                // isKeepCached decides whether a file on disk is accepted at all. Without it,
                // every pinned item is unflagged and every downloaded item is reset below, even if
                // its file still exists.
                boolean acceptCachedFiles = CacheSettings.isKeepCached();
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
                int numItems, i;
                String url;
                CacheItem cacheItem;
                // Without a bound player service only the files are checked. The second pass below
                // also corrects the playing, streaming, paused and queued states against what the
                // service is actually doing.
                if (playerService == null) {
                    numItems = currentPlaylist.size();
                    for (i = 0; i < numItems && ! isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        if (owner.audioCacheService.containsItem(url)) {
                            cacheItem = owner.audioCacheService.getItem(url);
                            // A pinned item stays pinned only while its file exists and caching is
                            // accepted, and it is skipped without counting as a change. Otherwise
                            // its flag is removed.
                            if (cacheItem.pinned) {
                                if (acceptCachedFiles &&
                                        owner.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                // the file disappeared - unflag the item
                                owner.audioCacheService.setItemFlag(url, false);
                            } else {
                                // Unpinned items matter here only when marked DOWNLOADED. If the
                                // file is present they are pinned, and if not their state drops
                                // back to NONE so they show as not cached.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (acceptCachedFiles &&
                                        owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // the file disappeared - reset the download status to NONE
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached by every cached item not skipped above, so the adapter is
                            // redrawn after the task whenever any flag or state was rewritten.
                            anyChanges = true;
                        }
                    }
                } else {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() gives
                    // isSameTrack a non-null argument, so that no item of this playlist counts as
                    // the current one.
                    AudioItem currentAudioItem = isCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    numItems = currentPlaylist.size();
                    for (i = 0; i < numItems && ! isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
                        if (owner.audioCacheService.containsItem(url)) {
                            cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // Unlike the first pass, a pinned item whose file is still present
                                // is left alone and does not count as a change.
                                if (acceptCachedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                    // leave the item flagged
                                } else {
                                    // the file disappeared - unflag the item
                                    owner.audioCacheService.setItemFlag(url, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (acceptCachedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // the file disappeared - reset the download status to NONE
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // A QUEUED record with auto-download on is queued again, but only for
                            // cacheable items that are not live streams, the same filter the
                            // download menu actions use.
                            if (downloadQueuedFiles && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                // the item is enqueued but nothing is listening for the download to complete
                                if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                // the item is listed as playing, but the service isn't currently playing it
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                        }
                        // The current track's record is rewritten from the service's live state:
                        // STREAMING or PLAYING while it plays, depending on isStreaming, and
                        // PAUSED while paused. Any other service state leaves the record as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                anyChanges = true;
                            } else if (playerService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result, and onPostExecute unboxes it, so
            // the result is never null.
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object returnValue) {
            // Runs on the main thread. Nothing is redrawn after a cancel or when no record
            // changed, and onStop cancels the task before views are dropped.
            boolean anyChanges = (Boolean) returnValue;
            if (! isCancelled()) {
                if (anyChanges && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The activity's playlist. It is replaced by a loaded or expanded playlist, or by the
     * service's own instance when onServiceConnected finds that both are the same playlist, after
     * which index changes are shared with the service.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The track info dialog's content, filled by fillTrackInfo and written to and read from the
     * instance state bundle, so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Together these stop onStart from binding a second time while a bind is in flight. onStop
     * clears both, and playTrackAt sets serviceBinding when it binds on its own.
     */
    private boolean serviceBinding = false; // is the activity trying to bind to the service?
    private boolean serviceBound = false; // has the activity bound to the service?
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connection only works with the ServiceBinder returned by the audio service; the
            // service instance is taken from the binder's service field.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.service.get());
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // An empty service gets this playlist without autoplay. If the service already holds
            // the same playlist, its instance replaces the local one and the adapter, so the list
            // and the service then share the same object and current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent is played only once the service is
                // known, then cleared along with autoLoadPending so neither fires again. Without
                // an index, a pending auto load starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    playTrackAt(0);
                    autoLoadPending = false;
                }
            }

            // The indicators are refreshed after binding. getShuffleMode and getRepeatMode read
            // preferences first and fall back to the playlist or the service only when preferences
            // are null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so the
            // null checks elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * AppInfo's app name id, used to build the fallback share text "listening to" plus the app
     * name when nothing else can be shared.
     */
    int listenerId = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the animation once the item is found, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item. It is only set for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshEnabled;
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton, playButton;
    /**
     * requestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm), and
     * pendingPermissionType holds the playlist index, as setSoundWithPermission and
     * requestWriteSettingsPermission assign them. Both stay set across the permission and settings
     * screens and go back to -1 when the flow ends.
     */
    private int requestCode = -1;
    private int pendingPermissionType = -1;
    private View trackInfoView;
    /**
     * isDifferentFromLastFailed compares against this to skip a stream metadata fetch for that
     * URI. It is saved and restored with the instance state.
     */
    volatile String lastFailedHtml;

    /**
     * A single static checker shared by every instance of this activity, used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask pendingCacheTask;
    private int toolbarColor;
    private String statusText;
    private boolean autoLoadPending;
    private boolean paused;
    private Toast toast = null;
    TrackInfoTask pendingTask;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch body color. Until then the controls keep these
     * initial values.
     */
    private int activeColor = -536870913;
    AudioItem pendingItem;
    private int inactiveColor = -536870913;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * The cache service is pointed at the shared audio_cache.dat, this activity's own cache data
     * is merged into it, and a sync runs. syncCache does nothing yet if the playlist has not been
     * built, in which case refreshPlaylistAdapter starts the sync later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio77283_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingCacheTask is dropped with the binding, so nothing queued against the old
            // service instance survives a disconnect.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time text between visible and invisible. blinkState holds
            // the next visibility, so the first run after start hides the text.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = ! blinkState;
            }
        }
    });
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time from the service and reposts itself every 1000 ms only
     * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
     * shows 0:00. It also ends when seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is played once,
     * either when the service connects or when refreshPlaylistAdapter runs with a bound service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77283_activity_title);
    }

    /**
     * Gives the lowercase type name plus a suffix, "audio_event".
     */
    private static String getAnalyticsEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio77283_activity_title);

        // The music controls stub is inflated first because the play, pause and other button ids
        // looked up next are searched for in the inflated layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet cached. updatePlayPauseButtons uses the same
        // fields and looks them up again if they are null.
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

        // recyclerView is used without a null check throughout, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance and kept across later calls.
        if (listenerId == -1) {
            listenerId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is also true when a track info fetch was in progress (pendingItem
        // saved), which later stops the playlist load from waiting on a cached copy of up to 24
        // hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows and re-stores the text, so statusText and the view agree
            // again after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoLoadPending = false;
        // If the manager is already loading or expanding, no new request is started. Its broadcast
        // will still reach the receiver registered in onStart.
        boolean isLoadingOrExpanding = Audio77283_PlaylistManager.isLoadingOrExpanding(this);
        if (! isLoadingOrExpanding) {
            boolean containsExpandables = Playlist.isExpandable(this, R.array.Audio77283_track_types, R.array.Audio77283_track_files);
            playlistExpandable = containsExpandables;
            if (playlistExpandable) {
                refreshEnabled = true;
                // Expandable playlists load asynchronously with a maximum age of 86,400,000 ms (24
                // hours). A maximum age of 0 is passed instead while a track info dialog is
                // showing or being restored.
                loadPlaylistService(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            } else {
                // No expandables so no need to load from a JSON file; load the playlist synchronously
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander is filled from the file, title, description and track type resource
                // arrays, and takes the stored modes and this class name before build().
                expander.key = PLAYLIST_ID;
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio77283_track_files,
                        R.array.Audio77283_track_titles, R.array.Audio77283_track_descriptions,
                        R.array.Audio77283_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // refreshPlaylistAdapter runs right after the build because, on this path, no
                // manager broadcast will ever deliver the playlist.
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed again. On
            // recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio77283_track_types, R.array.Audio77283_track_files);
            }
            // A spinner is requested only for expansion. If the menu does not exist yet,
            // startRefreshAnimation records the request in refreshAnimating.
            if (Audio77283_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, the colors come from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon when enabled, otherwise removed from
        // the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started here, now that
            // refreshMenuItem is set.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int prominentSwatchColor, int prominentSwatchBodyColor) {
        // -1 means no swatch color, and the controls bar keeps its current background.
        if (prominentSwatchColor != -1) {
            toolbarColor = prominentSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(prominentSwatchBodyColor);
    }

    /**
     * activeColor comes from the swatch, or from the toolbar theme's primary color when the
     * argument is -1. inactiveColor is derived from it when a toolbar theme resolves. The play,
     * pause, skip buttons and time texts take the active color, while the shuffle and repeat
     * indicators start with the inactive one until the update methods run.
     */
    private void applyToolbarTheme(int prominentSwatchBodyColor) {
        if (prominentSwatchBodyColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = prominentSwatchBodyColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and sends the play action
                // through startService with the playlist's current index, or 0 without a playlist.
                // Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they just move the playlist's current index and redraw the rows,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and the toast text names the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step through OFF, then ONE_TRACK, then ALL_TRACKS, and
                // back to OFF.
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to the same row when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text is taken from the service's now-playing text plus the track URI
                // when the item is shareable. Without a service track it comes from the playlist's
                // current item, and with nothing at all it falls back to the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        nowPlaying += nowPlaying.length() > 0 ? " " : "";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    nowPlaying = "";
                } else {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, listenerId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // These two cases leave handled false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists, and only then count as
                // handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        // Rows add their entries with the playlist index as item id. An id of -1 therefore marks
        // an entry that this activity did not add, and it goes to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item); // this isn't a context menu for this activity
        }

        AudioItem audioItem;
        Intent intent;
        PendingIntent playIntent, loadPlaylistIntent;
        Intent loadPlaylistIntentToWrap;

        switch (item.getGroupId()) {
            // Track info stores the item and shows progress dialog 3. The fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        boolean useFallbackSite = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Settings write access is checked first. Without it, the system settings
                    // screen is opened and the flow resumes in onActivityResult with request code
                    // 50, using the stored type and index.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                handled = true;
                break;
            case 4:
                // Shares the chosen row rather than the current track, with the same fallback to
                // the app name used by the share menu item.
                if (shareEnabled) {
                    String nowPlaying = "";
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, listenerId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row's track.
                playTrackAt(itemIndex);
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track in this same
                // playlist. For any other row they are handled silently.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // Resetting the current track also seeks the service to 0. For any other row
                    // only the cache's stored progress is reset, and that needs a bound cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // The item we're trying to reset is the current item
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // one is not merged with an earlier pending play or load intent for the
                        // same target.
                        int playRequestCode = IdGenerator.next();
                        Playlist pendingPlaylist = playlist;
                        String pendingTitle = audioItem.title;
                        Intent playServiceIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", itemIndex);
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77283_PlaylistManager.getPrefix());
                        if (pendingTitle != null && ! pendingTitle.isEmpty()) {
                            playServiceIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", pendingTitle);
                        }
                        // The play intent carries a second PendingIntent that starts the playlist
                        // manager's load of the saved JSON file, next to the playlist id and the
                        // manager prefix.
                        loadPlaylistIntentToWrap = Audio77283_PlaylistManager.createLoadIntent(this, "Audio77283_playlist.json");
                        loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntentToWrap, 0);
                        playServiceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        playIntent = PendingIntent.getService(this, playRequestCode, playServiceIntent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache bound the download is requested directly. Otherwise
                            // the cache service is started with the same URI and autoplay intent
                            // as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getAnalyticsEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // A plain download without playback, for cacheable items that are not live
                    // streams, either queued directly or sent through a DOWNLOAD intent with
                    // autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one the entry is still reported
                // as handled.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deleting works with or without a binding, by falling back to a DELETE
                        // intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
        }

        if (! handled) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, playback state and current index each time the screen leaves the
        // foreground.
        savePlaybackState();
        paused = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // Dialog 2 shows track info and dialog 3 shows progress while it is fetched. The OK
            // button and a cancel both clear showingTrackInfo, so a later recreation does not
            // reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3
                        // instead of only dismissing it, so the next showDialog(3) builds it again
                        // and onPrepareDialog starts a new fetch. Nothing is cleared when no task
                        // is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView, lineView;
        if (id == 2) {
            // Runs each time dialog 2 is shown. Every section is set to visible or gone again, so
            // empty fields from one track never leave stale text from another.
            if (showingTrackInfo && trackInfoView != null) {

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                AudioItem audioItem = pendingItem;
                boolean useFallbackSite = audioItem.type.isLiveStream();
                // Live streams fetch stream metadata unless their URI equals lastFailedHtml. In
                // that case, or for a null URI, the dialog shows title-only info at once.
                if (useFallbackSite) {
                    if (isDifferentFromLastFailed(audioItem.uri)) {
                        pendingItem = audioItem;
                        Audio77283_MetadataListener listener = new Audio77283_MetadataListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    Audio77283_TrackInfoListener listener = new Audio77283_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetFilename = audioItem.uri;
                            // Asset tracks live under the playlist's folder when one is set, so
                            // "a.mp3" in folder "f" is opened as "f/a.mp3".
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // fallback runnable is posted instead of the fetch.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio77283_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio77283_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The submenus check the entries that match the stored modes. Any repeat mode
                // other than ALL_TRACKS or ONE_TRACK checks "off".
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off :
                                                    R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The bind uses the START action intent with BIND_AUTO_CREATE, so the service is
            // created if it is not running. The result arrives in serviceConnection.
            Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so a start after a stop registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brisalix.jlab.com.Audio77283.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before either connection completes, so the controls first show the idle no-track
        // state until onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise no offset is
        // saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart. An EXPANDED status triggers another
        // expansion, and SAVED reloads with the 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio77283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes never run at the same time.
        if (playlistExpandable && ! Audio77283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it calls that
        // service from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached title view and seek bar are dropped, so they are looked up again after the
        // restart. A null seekBar also stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled so it cannot report back to a destroyed
        // activity.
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
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        // The permission request code is the sound type, and the item index comes from
        // pendingPermissionType as set by setSoundWithPermission. Both are cleared afterwards,
        // whatever the outcome.
        switch (permissionRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }

        requestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen. Access is checked again,
        // and if it was granted the flow goes on to the storage permission step with the stored
        // type and index.
        if (activityRequestCode == 50) {
            if (canWriteSettings()) {
                if (requestCode != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(requestCode, pendingPermissionType);
                }
            } else {
                requestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change. onPause sets it
        // back to false.
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, and nothing is updated when the layout has
        // none.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // No service, or a service busy with another playlist, both reset the controls to the idle
        // state with the no-track title and redraw the rows.
        if (audioService == null) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
            return;
        }

        if (! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
            return;
        }

        // OK, the service is playing the current playlist, so we can initialize the controls
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is written when no title view is cached, or when the current title
            // is absent or the no-track text. playTrackAt nulls trackTitleView, so the new track's
            // title is always written after a play.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }
            int currentPosition = audioService.getPosition();
            String currentPositionText = "0:00";
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentPositionText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentPositionText);

            int duration = audioService.getDuration();
            String totalTimeText = "0:00";
            if (duration != -1) {
                totalTimeText = TimeFormatter.format(duration);
            }
            setTotalTimeText(totalTimeText);

            // Starts the once-per-second position loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every refresh. Only user drags seek, and only while the
        // service plays this playlist, though the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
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
        });

        // Done last so the buttons reflect isPlaying after the seek bar setup.
        // updatePlayPauseButtons checks the playlist match again.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, and the view is forced back to visible so a blink cannot
        // leave the text hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is only recorded, and onCreateOptionsMenu starts the
        // animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having telephony. Only a phone type of
        // NONE answers false.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before API 23 (M) there is no runtime check for system settings, so writing is assumed
        // to be allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Preferences override the playlist and service modes. A stored name that is not a
            // constant makes valueOf throw. The playlist and service are asked only when
            // preferences are null.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Same order as getShuffleMode: the preference value first, with OFF as the default.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // the activity's own getPreferences file used for the scroll position.
        return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION (for example an empty list)
            // saved as 0. commit writes synchronously, so the value is on disk before the activity
            // goes on pausing.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position. Track info is offered only when the item
        // exists, and ringtone only on devices with telephony, matching the later check in
        // setAsSound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    private void loadPlaylistService(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, accepting a file no older than
        // maxAgeMillis. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.LOAD", null, this, Audio77283_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77283_PlaylistManager.class);

        // The expander's playlist, with key, modes and owner class but no resource arrays, is
        // placed in the manager's static slot before the EXPAND intent goes out. The resource ids
        // follow as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio77283_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77283_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77283_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77283_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77283_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, and the receiver stops it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77283.PlaylistManager.action.SAVE", null, this, Audio77283_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77283_playlist.json");
        // The manager reads the playlist from its static slot, so it is stored there before the
        // SAVE intent is started.
        Audio77283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is handed over as is. An equal playlist keeps its
        // index as it stands. A playlist that is not the same as the service's is not handed to
        // the service at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when its item is still the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI, and -1 leaves the new playlist's index
                    // unchanged.
                    if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a playlist exists, and the two playlists are the
        // same. Most UI updates are gated on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorResID;
            switch (shuffleMode) {
                // Sequential resets the icon and dims it. Shuffle keeps the icon and uses the
                // active color.
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorResID = inactiveColor;
                    break;
                case SHUFFLE:
                    colorResID = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorResID, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorResID;
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorResID = activeColor;
                    break;
                // One-track repeat uses the repeat-one icon. All-tracks and off share the plain
                // icon and differ only in color.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorResID = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResID = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorResID, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String value) {
        // statusText is kept even when no view is found, so the saved state and the no-track
        // comparisons in the receivers always see the latest title.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }


    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Only one sync task runs at a time. A call while one is still running is skipped rather
        // than queued, and a missing playlist or cache service also skips it.
        if (audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistAdapter() {
        // The cache sync runs first, because this is also the point where the playlist becomes
        // available after the cache service has connected.
        syncCache();
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and only given the new playlist after that, so the
        // RecyclerView keeps the same adapter across loads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio77283);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        int firstVisibleItem;
        if (settings != null) {
            // Scrolls back to the row saved by savePlaybackState, defaulting to 0.
            firstVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so current playback is not interrupted. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean audioServiceIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! audioServiceIsPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoLoadPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistsMatch)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing requested, the method returns without touching autoLoadPending.
                return;
            }
            autoLoadPending = false;
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the list still shows the chosen
            // row as current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or a bad index means nothing is
        // played.
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // The cached title view is dropped so that refreshPlayerUi writes the new track's title.
        trackTitleView = null;

        // Without a binding, the play intent is also used to bind. onServiceConnected then
        // refreshes the controls instead of this method.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to shuffle reorders. Going back to sequential just changes the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when its order differs from the
            // just-shuffled local one, so an instance shared with the service is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The choice is saved, so getShuffleMode returns it to the next playlist load and
                // the next launch.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // Repeat goes to the service through its setter and to the local playlist as a field,
            // then it is shown and saved like the shuffle mode.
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String defaultTitle = title;
                // Details follow the title in parentheses, with whichever of artist, album and
                // year are present. Title T, artist A and year Y give "T (A, Y)", and title T with
                // album B and year Y gives "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    defaultTitle += " (";
                    if (hasArtist) {
                        defaultTitle += artist;
                        defaultTitle += hasAlbum ? (", " + album) : "";
                        defaultTitle += hasYear ? (", " + year) : "";
                    } else if (hasAlbum) {
                        defaultTitle += album;
                        defaultTitle += hasYear ? (", " + year) : "";
                    } else if (hasYear) {
                        defaultTitle += year;
                    }
                    defaultTitle += ")";
                }
                // Shareable items get their URI appended after a space. With no title, the URI
                // alone is used, and with neither the text stays empty.
                if (audioItem.isShareable()) {
                    nowPlaying = defaultTitle.length() > 0 ? defaultTitle + " " : defaultTitle;
                    nowPlaying += audioItem.uri;
                } else {
                    nowPlaying = defaultTitle;
                }
            } else {
                String mediaUrl = audioItem.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The sound type and index are stored before asking, so that onRequestPermissionsResult
        // can finish the job. The request code passed to requestPermissions is the sound type, 1
        // to 3.
        this.requestCode = requestCode;
        this.pendingPermissionType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                           PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms. Declining
            // or cancelling clears the stored type and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio77283.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio77283.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio77283.this.requestCode = -1;
                                Audio77283.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio77283.this.requestCode = -1;
                        Audio77283.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // values are cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.requestCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneId, int itemIndex) {
        requestCode = ringtoneId;
        pendingPermissionType = itemIndex;
        // A confirm opens the system write-settings screen for this package with request code 50.
        // Declining or cancelling clears the pending values, so onActivityResult finds nothing to
        // resume.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                        Audio77283.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio77283.this.requestCode = -1;
                        Audio77283.this.pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio77283.this.requestCode = -1;
                Audio77283.this.pendingPermissionType = -1;
            }
        });
    }

    private void setAsSound(int itemIndex, int mode) {
        // The checks run in order: external storage must be mounted, then a playlist must exist,
        // the index must be valid, the item must not be a live stream, and a ringtone additionally
        // needs telephony. Each failure shows its own toast and stops.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // The actual work is done by SetRingtoneService, which receives the item, the playlist's
        // folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", mode);
        startService(intent);
    }

    private String getSoundTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setAsSound are accepted, and any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The same click handler serves both buttons and tells them apart by the which argument. A
        // back-press cancel goes to the cancel handler instead.
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist. Exactly one of play and pause
        // is visible once both buttons are found.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCachedFile(String cacheKey) {
        // Empty or null keys give false without asking the cache service. Otherwise the answer is
        // whether the file at the cache service's path for the key exists.
        return audioCacheService != null &&
                cacheKey != null &&
                cacheKey.length() > 0 &&
                (new File(audioCacheService.getItemPath(cacheKey))).exists();
    }

    private boolean isDifferentFromLastFailed(String url) {
        // A null URL gives false, so an item without a URI shows its info without a fetch.
        return url != null && ! url.equals(lastFailedHtml);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        // == compares identity, so only the exact instance returned by TrackMetadata.empty(), or
        // null, gives the title-only view with an empty shoutcast section.
        if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after a blank line. Status,
            // listener counts, peak, maximum and bitrate each go on their own line.
            trackInfoTitle = trackMetadata.getStreamTitle().length() > 0 ?
                    item.title + newLine + newLine + trackMetadata.getStreamTitle() :
                    item.title;
            trackInfoShoutcast = (getString(trackMetadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)) +
                    newLine +
                    getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        // Artist, album and year are always emptied here, which hides those sections in
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // The pending state is cleared before posting, so a cancel of the progress dialog in the
        // meantime finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the handler created with the activity, so the dialogs change on
                    // the main thread even when a fetch task calls this from elsewhere. Progress
                    // dialog 3 is removed before info dialog 2 opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing a
            // toast each.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
