/*
 * Shows one audio playlist as a list with a playback bar, driving playback through a bound
 * AudioService and download state through a bound AudioCacheService. Loading, expanding and saving
 * the playlist are requested by intent from Audio77246_PlaylistManager, with the Playlist object
 * passed through its static current-playlist slot. Results return as local broadcasts that
 * PlaylistManagerReceiver applies to the list, the adapter and the player. Player broadcasts
 * update the buttons, seek bar, times and title, and row context menus set sound types, share,
 * show track info and manage downloads. onStart binds services and registers receivers; onStop
 * saves, cancels, unbinds and unregisters.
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
 * Handles clicks on the playback bar buttons itself and also serves as the adapter's row-click
 * listener and context-menu builder, so all three roles share the playlist, service and cache
 * fields declared below.
 */
public class Audio77246 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private boolean retainingConfig;

    /**
     * Receiver for the playlist manager's broadcasts; created and registered in onStart,
     * unregistered and set to null in onStop, so a non-null value means it is currently
     * registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It is built from resource arrays in onCreate when the list
     * cannot be expanded, and otherwise stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * delivers one, which is why most uses check for null. After onServiceConnected it may be the
     * very instance the player service holds.
     */
    private Playlist playlist;

    /**
     * Whether the refresh menu entry is kept; set from playlistExpandable in onCreate and carried
     * through saved instance state, so a recreated activity keeps or removes the entry the same
     * way.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshItem is found, and showRefreshSpinner clears it after expanding the item.
     */
    private boolean refreshSpinning;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected, while shareVisible keeps or removes the share
     * action in the options menu. No shown code changes them from true.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material"; its answer decides
        // whether the parent is treated as reachable.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string array resource, so changing
        // the parents means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private int lastRotation = -1;

    /**
     * Preference keys in the file returned by getPrefs; the shuffle mode is stored under
     * PLAYLIST_MODE and read back by getShuffleMode, so renaming a key leaves the stored value
     * unreadable.
     */
    private static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and both share
     * handlers use it for fallback text naming the app when no track label is available.
     */
    int defaultSourceId = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Second step of setting a sound, after the write-settings check. The type is 1 for ringtone,
     * 2 for notification and 3 for alarm, and it is stored with the track index in pendingType and
     * pendingTrackIndex so both outlive the rationale dialog and the permission callback. The type
     * doubles as the permission request code, which is why onRequestPermissionsResult switches on
     * 1, 2 and 3. With storage permission already granted the sound is set at once and the pending
     * pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // use positive buttons for permission.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type passed in, because it was
                                        // stored at the top of the method, so the result arrives
                                        // under request code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio77246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair so a later permission
                                        // or settings result does not act on a stale track.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                        );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // A type outside 1 to 3 sets nothing but still clears the pending pair below.
            switch (type) {
                case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    // This should be sent to the service. It will save the list,
    // and when it saves the list, it will send a broadcast saying it's done.
    private void savePlaylist() {
        // The intent carries only the file name; the Playlist itself reaches the service through
        // setCurrentPlaylist, so that call must come before startService. The PLAYLIST_SAVED
        // broadcast that follows is received but triggers nothing.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77246.PlaylistManager.action.SAVE",
                null,
                Audio77246.this,
                Audio77246_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME",
                "Audio77246_playlist.json");
        Audio77246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases need the
        // runtime check through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private PendingCacheTask cacheStateHolder;

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread: it drops or
     * restores the pinned flag depending on whether the cached file still exists and keeping is
     * enabled, resumes queued downloads, clears stale playing states and mirrors the player's
     * state onto the current track. It reads the owner's fields directly, so owner must be set
     * before execute, as syncCache does, and it returns whether anything changed so the list is
     * redrawn once at the end.
     */
    static final class CacheSyncTask
            extends AsyncTask<Object, Integer, Object> {

        /**
         * Set by syncCache before execute; the task reaches playlist, audioService and
         * cacheService through it and calls owner.isCachedFile from the background thread.
         */
        Audio77246 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Both references are copied once, so a service that disconnects during the pass is
            // still used through playerService until the pass ends.
            Playlist ownerPlaylist = owner.playlist;
            AudioService playerService = owner.audioService;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // The two settings are read once per run, so a change during a run takes effect
                // only on the next sync.
                boolean keepCachedFiles = CacheSettings.isKeepCached();
                boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    // isCurrent is true only when the service holds this playlist. Otherwise
                    // currentItem is AudioItem.empty(), so no item counts as the current one.
                    boolean isCurrent = ownerPlaylist.isSameAs(playerService.getPlaylist());
                    AudioItem currentItem = isCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    // Both loops check isCancelled per item, so onStop's cancel(true) ends a long
                    // pass early, and onPostExecute then drops the partial result.
                    int size = ownerPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (owner.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // A pinned entry stays pinned only while keeping is enabled and
                                // its file still exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!keepCachedFiles || !owner.isCachedFile(cacheItem.fileName)) {
                                        // the cached file is gone, so drop the pinned flag.
                                        owner.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && owner.isCachedFile(cacheItem.fileName)) {
                                        // keep it in the cache.
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above, and it decides between resuming a queued download and
                                // clearing a leftover playing state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Re-queued only for cacheable items that are not live
                                    // streams, and only when auto download is enabled.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // reset statuses to STOPPED if the audio playback is not running
                                    // or if the item that is playing is not this one.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // Example: the service holds another playlist, so
                                        // isCurrent is false and every cached PLAYING or STREAMING
                                        // entry in this list becomes STOPPED; with this playlist
                                        // in the service, entries other than the current track's
                                        // are the ones reset.
                                        if (!isCurrent || !isCurrentItem) {
                                            owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // mirror the playback state of the current item.
                            if (isCurrent && isCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded bookkeeping is done;
                    // no playback state is mirrored or cleared.
                    int size = ownerPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (keepCachedFiles && owner.isCachedFile(cacheItem.fileName)) {
                                        // Pinned, with keeping enabled and its file present:
                                        // nothing changes, so changed is not set for this item.
                                        continue;
                                    }
                                    // the cached file is gone, so drop the pinned flag.
                                    owner.cacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unpinned entries that are not downloaded are left alone
                                        // in this branch.
                                        continue;
                                    }
                                    if (keepCachedFiles && owner.isCachedFile(cacheItem.fileName)) {
                                        // keep it in the cache.
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after the pass. A cancelled task or an unchanged cache leaves the
         * list alone, and the null checks cover a list view or adapter that is not in place yet.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView == null) return;
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * syncCache starts a new task only when this is null or finished; onStop cancels it and sets
     * it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * The track info fetch started when dialog 3 is prepared; cancelled when that dialog is
     * cancelled or the activity is destroyed, and set to null by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped to the AudioCacheService instance held by the ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // select the cache to use for now playing.
            cacheService.selectCache("audio_cache.dat");
            // load and merge the cached items.
            cacheService.loadAndMerge("Audio77246_cache.dat");
            // The sync also needs the playlist; when it has not been loaded yet this call does
            // nothing, and refreshPlaylistAdapter starts the sync once the playlist arrives.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStateHolder = null;
        }
    };
    private boolean cacheBound;

    // service connection object
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // With the service bound the UI is redrawn from it, and when the service is paused on
            // this playlist the time label starts blinking.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    switch (audioService.getState()) {
                        case Stopped: break;
                        case Preparing:
                        case Playing: break;
                        case Paused:
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                    }
                }
            }

            // Reconciles the two playlists: an empty or missing service list receives ours with
            // auto-play off; a service list that isSameAs ours replaces our instance, so the
            // activity and the service share one object and the adapter is pointed at it; a
            // different service list is left playing untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist tempList = audioService.getPlaylist();
                    if (tempList == null || tempList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(tempList)) {
                        playlist = tempList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempList);
                        }
                    }
                    // A track index passed in the starting intent as "AutoPlayTrack" is played
                    // once here and then cleared, so a later reconnect does not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Both icons follow the modes stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not issue a second bind while the first is
     * still connecting; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    // buttons for controlling playback
    // pause button is set to Gone when music is already running.
    private ImageButton playButton;
    /**
     * Looked up lazily wherever used; updatePlayPauseButtons makes one of play and pause visible
     * and hides the other.
     */
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so repeated mode changes replace the visible text rather than queueing
     * several toasts.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    /**
     * The last text put in the title line, kept even while the view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether player text may
     * overwrite it.
     */
    private String statusText;

    private TextView currentTimeView;
    // blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    // TextView for showing the total time of the track.
    private TextView totalTimeView;

    /** seek bar for showing and changing track position */
    private SeekBar seekBar;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as the dialog work in showTrackInfo, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms through the seek bar while the service reports playing, so the loop stops by itself on
     * pause or stop. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Tint colours for the control bar, replaced by applyThemeColors; shuffle and repeat
     * indicators use inactiveColor when their mode is off and activeColor when it is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Update buttons and seekbar when we receive a STATE_CHANGED broadcast from the service.
     * The service may stop playback or it may start playback or pause playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // we don't respond to events sent by the audio service
                // if the service isn't playing this playlist.
                return;
            }
            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                int id = intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException for a missing extra, so the service has to send a valid
                // state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows something other than the
                        // no_track placeholder, so the placeholder itself stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Each state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty one is blanked when
                // the player is stopped and the title currently shows something other than the
                // placeholder.
                String text = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            // just to be sure, clear the text.
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)) {
                // indicates to us that we have a new track.
            } else if ("com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title, and it stays until later player text
                // overwrites it.
                String message = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A receiver for handling messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year follow
     * in parentheses separated by commas, and the uri is appended only for shareable items;
     * without a title the uri is used alone whether or not the item is shareable. Example: title
     * "Song", artist "A", no album, year "1999" and a shareable uri "u" give "Song (A, 1999) u"
     * inside the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // try to include the other elements in the label.
                String artist = item.artist;
                String collection = item.album;
                String additional = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = collection != null && collection.length() > 0;
                final boolean hasAdditional = additional != null && additional.length() > 0;
                if (hasArtist || hasAlbum || hasAdditional) {
                    title = title + " ";
                    title = title + "(";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + collection;
                        }
                        if (hasAdditional) {
                            title = title + ", " + additional;
                        }
                    } else if (hasAlbum) {
                        title = title + collection;
                        if (hasAdditional) {
                            title = title + ", " + additional;
                        }
                    } else if (hasAdditional) {
                        title = title + additional;
                    }
                    title = title + ")";
                }
                // only include the URI in the share button's data.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackLabel = title;
            } else {
                // title element was not set, so try to include the URI in the
                // share button's data.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Request code for the system write-settings screen; it comes back through onActivityResult,
     * while storage permission results use codes 1 to 3 through onRequestPermissionsResult.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_ACCESS = 50;
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the permission is checked again directly, so leaving
        // the settings screen with Back after granting still continues to the storage step.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_ACCESS) {
            if (canWriteSettings()) {
                // now we can proceed with setting the item as a ringtone.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // Continues only when both pending values are still set from
                    // requestWriteSettingsPermission.
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of setting a sound on API 23 and later: after confirmation it opens the system
     * screen that lets this package modify settings, keeping the type and track index pending
     * until onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // use positive buttons for permission.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                                // the result is checked in onActivityResult.
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS_ACCESS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the control stub is inflated before its buttons are looked up,
        // and the list view and layout manager exist before any path that fills the adapter.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio77246_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // on error, hide the control.
                stub.setVisibility(View.GONE);
            }
        }

        // set up the playback button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // set up the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) (findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) (findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) (findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) (findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check, so the layout must contain R.id.recycler for the calls right
        // below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1) {
            defaultSourceId = AppInfo.getAppNameId(this);
        }

        boolean isTaskRunning = false;
        // After recreation the track info state is restored; a non-null pendingTrackItem counts as
        // a running fetch, so onPrepareDialog for dialog 3 can start the fetch again.
        if (savedInstanceState != null) {
            isTaskRunning = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTaskRunning;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isTaskRunning = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before either service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request, refresh-entry flag and expandability are restored so the menu
            // matches the state before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager reports a load or expansion under way, no new request is sent; the
        // result arrives through PlaylistManagerReceiver.
        if (!Audio77246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77246_track_types, R.array.Audio77246_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The allowed age goes to the manager as MAX_AGE_MILLISECS: normally
                // MAX_CACHE_AGE, 86,400,000 ms or 24 hours, and 0 when the track info dialog was
                // showing or a fetch was pending.
                long maxAge = MAX_CACHE_AGE;
                if (showingTrackInfo || isTaskRunning) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // otherwise, load the playlist here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string is set in expandPlaylist.
                expander.key = "Audio77246/playlist_510289_544672_77246";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio77246_track_files,
                        R.array.Audio77246_track_titles,
                        R.array.Audio77246_track_descriptions,
                        R.array.Audio77246_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously from the resource arrays with the stored modes, then shown
                // at once.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A fresh start recomputes expandability; a recreated activity keeps the restored
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio77246_track_types, R.array.Audio77246_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio77246_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady calls this again with
        // a text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info in a view kept in trackInfoView, which
        // onPrepareDialog fills each time it is shown; 3 is the indeterminate progress shown while
        // the info loads.
        switch (id) {
            case 2:
                // the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag means the dialog is no longer saved as showing
                                // on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // progress dialog shown while the track info is loading
                final ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the fetch, forgets the item and removes the dialog, so a
                    // later showDialog(3) builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return loadingDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon when shareVisible is true,
        // and removed otherwise.
        if (shareVisible) {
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

        // The refresh entry exists only when needRefresh is set; refreshItem is kept for the
        // spinner helpers and is null when the entry was removed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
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
    protected void onDestroy() {
        // The fetch is cancelled and the pending item dropped so nothing is resumed from them;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it and shows
     * the message. The service's list is shuffled only when hasSameOrder reports that it differs
     * from the local one, so a list that already matches is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempList = (audioService != null) ? audioService.getPlaylist() : null;
        if (tempList != null) {
            tempList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !tempList.hasSameOrder(playlist)) {
                    tempList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The stored value is what getShuffleMode returns afterwards, and that is what the icons,
        // menus and newly built playlists read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told directly and the local playlist updated; the stored value is what
     * getRepeatMode returns afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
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
     * The same click listener serves both buttons and switches on which; dismissing with Back or
     * by touching outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Control bar clicks. Play hands this playlist to the service and plays its current track;
     * pause and stop forward to the service. Previous and next go to the service when it holds
     * this playlist, and otherwise only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play replaces whatever the service was playing with this playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // TRACK_INDEX is the playlist cursor, or 0 when there is no playlist.
                intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; example: ONE_TRACK stored gives
            // ALL_TRACKS and the repeating_all_songs toast.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items that leave handled false are passed on to the superclass; the shuffle entries
        // never set it, and the repeat entries set it only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first, then the manager is asked to expand the
                // playlist again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // get the current item
                String label = "";
                // With a loaded track the share text uses the service's now-playing text, skipping
                // the no_track placeholder, and appends the uri of a shareable current item;
                // otherwise the local cursor's item goes through buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                // Example: a service with no track and a local cursor of -1 leave the label empty,
                // so the text names the app from defaultSourceId.
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row and the current track are stored on each pause, so
        // refreshPlaylistAdapter can scroll back when the activity returns.
        savePlaybackState();

        // Reset here; it is set again only by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the track info view from the track fields: the title falls back to
            // track_has_no_title, and each of artist, album, year, status and description shows
            // its heading, divider and text when non-empty and hides all three otherwise.
            case 2: {
                // Without the flag or the inflated view, the view keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    // show the title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String textToShow;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textToShow = trackTitle;
                        } else {
                            textToShow = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(textToShow);
                    }

                    // show the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the status
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // restore the saved scroll position.
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description is laid out;
                                // before layout there is no content height to scroll into.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            // Preparing dialog 3 starts the fetch for pendingTrackItem. Live items get stream
            // metadata unless their url equals lastBadHtml, in which case empty info is shown at
            // once. Local items read the asset, remote ones the page.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String sourceUrl = item.uri;
                        if (isNewHtml(sourceUrl)) {
                            pendingTrackItem = item;
                            TrackLoadListener handler = new TrackLoadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(handler);
                            trackInfoTask = task;
                            task.execute(new String[]{sourceUrl});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoLoadedCallback handler = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(handler);
                            trackInfoTask = task;
                            try {
                                String localUrl = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set; example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    localUrl = folderName + '/' + localUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(localUrl);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a fallback runnable is posted so the outcome is handled on the
                                // UI thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            HtmlFetchTask task = new HtmlFetchTask(handler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Preparing dialog 3 without a pending item posts the error runnable instead
                    // of fetching.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the menu entry for the current shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                // The checked entries are recomputed from preferences each time the menu is shown,
                // so they follow changes made with the control bar buttons.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // check the menu entry for the current repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and name the sound type;
        // example: code 2 with the first result granted sets the pending track as the notification
        // sound. Denied or empty results set nothing, and the pending pair is cleared afterwards
        // for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload here: an EXPANDED status expands again and a SAVED
        // status loads the saved file with MAX_CACHE_AGE; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio77246_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_CACHE_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate. The description scroll offset is written
        // only while the dialog is showing; otherwise onCreate reads its default of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerMode is refreshed from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The playback binding uses the START action with PLAYER_TYPE 0, and bindRequested
        // prevents a second bind while one is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound whenever not yet bound; its onServiceConnected selects the cache files and starts
        // a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets it to null, so registrations stay paired with starts and stops.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registers the BroadcastReceiver and its intent filters
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Registers the BroadcastReceiver and its intent filters
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Registers the BroadcastReceiver and its intent filters
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update the display
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager reports a save or expansion in progress.
        if (playlistExpandable && !Audio77246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) also makes the sync loop stop at its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears bindRequested as well, so the next onStart binds again.
        if (serviceBound) {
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped and looked up again by the setters on the next update.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant colour was found; the control bar then keeps its background but is
        // still recoloured with the text colour.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int textColor) {
        // With -1 the active colour is the toolbar theme's primary colour, or the previous value
        // when the theme attribute does not resolve; the inactive colour is then derived from it.
        // Buttons, title and times take the active colour, and the shuffle and repeat indicators
        // take the inactive one until their update methods tint them.
        if (textColor == -1) {
            // take the color from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and a phone for TYPE_RINGTONE; each failure shows a
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the type, and its results are broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getRingtoneTypeName names the sound in the message and throws for a type other than
            // the three RingtoneManager constants.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // can't set live streams as ringtones
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // a ringtone needs a phone.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Set the current time for the playback.
     *
     * @param text
     */
    private void setCurrentTime(String text) {
        // Looked up lazily; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the current total time for the playback.
     *
     * @param text
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Show the status message for the player.
     *
     * @param message - the ready state message.
     */
    private void setTrackTitle(String message) {
        // Stored before the view check, so instance state and later comparisons see the text even
        // when the view is missing.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Update the button that indicates the shuffle mode.
     *
     * @param mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current drawable; SEQUENTIAL and any other mode also reset
            // the drawable and use the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the button that indicates the status of the repeating track or list.
     *
     * @param mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain
            // repeat drawable and differ only by tint.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show the pause button while this playlist is playing, the play button otherwise.
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service is playing another playlist, so showPause is false and play stays
        // visible even when playing is true.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String file) {
        boolean result = false;
        if (cacheService != null) {
            if (file != null && file.length() > 0) {
                File cacheFile = new File(cacheService.getItemPath(file));
                if (cacheFile.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    private boolean isNewHtml(String htmlString) {
        // Null counts as not new, as does a url equal to lastBadHtml; dialog 3 skips the stream
        // metadata fetch for such urls.
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    /**
     * Start playback of the track at position of a recycler view item.
     *
     * @param index
     */
    private void playTrackAt(int index) {
        // The local cursor moves even when no playback starts below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or a null item ends the call after
        // only moving the cursor.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startPosition is reset to 0 with auto-play off, and the index travels in
            // TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", index);
            startService(intent);
            // look up the track title view again on the next update
            trackTitleView = null;

            // if we're not bound to the service, then bind to it here.
            if (!serviceBound) {
                // When not bound, the play intent is also used to bind, and the UI update waits
                // for onServiceConnected instead of running here.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Update the buttons and current time on the Audio player GUI.
     */
    private void updatePlaybackUi() {
        // Looked up on every call since onStop drops it; without it nothing is updated. Each call
        // that gets past the idle check installs a new seek listener, replacing the previous one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Idle state: with no service, or another playlist in the service, the bar is disabled,
        // both times read 0:00, the title shows the no_track placeholder and the list is redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // update the adapter's data set.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The bar's range is the track duration, so progress values share the unit of
            // getPosition and getDuration.
            seekBar.setMax(audioService.getDuration());
            // don't set if we're showing certain special texts in the title bar.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // set the value of the main seekbar
            String currentTime;
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                currentTime = TimeFormatter.format(seekPos);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // Starts the progress loop; progressUpdater keeps it going only while the service
            // reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // register the seeker change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // notify the service that the position has changed
                if (fromUser && audioService != null) {
                    // User drags seek the service only when it holds this playlist; the time label
                    // follows the thumb either way.
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopTitleBlink() {
        // The label is made visible again so a blink stopped on its hidden phase does not leave it
        // blank.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check to see whether the current loaded playlist resides in the service.
     *
     * @return
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check to see if this device has a phone.
     *
     * @return true if the device has a telephone service, or false if not.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, the request is kept in refreshSpinning and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // show it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a pending request is not replayed after the work has finished.
        refreshSpinning = false;
    }

    // This should be sent to the service -- it will decide if the playlist is expanded.
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. A fresh Playlist with
        // this activity's key, load mode and stored modes is published through setCurrentPlaylist
        // before the service starts, the intent carries the array ids and file name, and
        // SAVE_AFTER_EXPANDING asks for the result to be written. The spinner runs until
        // PLAYLIST_EXPANDED or an expansion ERROR broadcast hides it.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77246.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio77246_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio77246/playlist_510289_544672_77246";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio77246_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77246_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77246_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77246_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77246_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77246_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * -1 means no pending auto-play; set from the starting intent and cleared once consumed in
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    private void loadPlaylist(long maxAgeMS) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expandPlaylist.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77246.PlaylistManager.action.LOAD",
            null, this, Audio77246_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77246_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // A task that is still pending or running is not replaced, so a call during a pass is
        // skipped rather than queued.
        if (cacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Called whenever a new playlist is in place: starts a cache sync, creates the adapter or
     * points the existing one at the playlist, scrolls to the stored row and handles a pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        syncCache();
        if (recyclerView == null) {
            return;
        }


        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio77246));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index lives in this activity's own preferences, written by savePlaybackState,
        // not in the file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // restore the last list position.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and the bound service; without the service the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped or is paused on
            // another playlist; autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 3 with the service stopped plays track 3; with the
                // service playing this list nothing starts; autoPlayTrack becomes -1 in both
                // cases.
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // With no requested track and autoPlayFirst false, nothing is started.
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Nothing stored gives OFF, and a stored name outside RepeatMode makes valueOf throw
            // IllegalArgumentException. The fallback to the playlist or the service applies only
            // when the preferences object is null.
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            repeatMode =
                playlist != null ?
                playlist.repeatMode :
                (audioService != null ?
                audioService.getRepeatMode() :
                Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Works like getRepeatMode, with SEQUENTIAL as the default.
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            shuffleMode =
                playlist != null ?
                playlist.shuffleMode :
                (audioService != null ?
                audioService.getShuffleMode() :
                Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // remember the first completely visible item.
        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        if (currentIndex == RecyclerView.NO_POSITION) {
            currentIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", currentIndex);
                if (playlist != null) {
                    // The playback state name and the cursor are stored alongside the row index
                    // when a playlist exists.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, keeps the stored modes and is passed to the service; a missing saved playlist triggers
     * an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlayback = true;
                // restartPlayback is false with no service or when the service holds a different,
                // non-null playlist. Example: a bound service with no playlist gives true, so the
                // new list is handed to it below.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    restartPlayback = false;
                }
                // The modes are read before the swap so the new list keeps the stored choices
                // rather than whatever the loaded list carried.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist tempList = Audio77246_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // applyPlaylist runs after playlist already points at the new list, and
                    // compares the service's old list against it.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the applied modes, is written back to the
                    // playlist file.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time label blinks again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        switch (audioService.getState()) {
                            case Stopped: break;
                            case Preparing:
                            case Playing: break;
                            case Paused:
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                                break;
                        }
                    }
                }
            }
            else if ("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    restartPlayback = false;
                }
                // Reload the playlist, keeping the current repeat and shuffle modes.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist tempList = Audio77246_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshSpinner();
            }
            else if ("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brisalix.jlab.com.Audio77246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus thisStatus = PlaylistStatus.valueOf(stateName);
                    // valueOf throws for a status name outside PlaylistStatus; among the errors
                    // only ERROR_EXPANDING changes the screen.
                    switch (thisStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the player service. When the service's old list fails isEqualTo
     * but passes isSameAs, the new list's cursor is moved to the playing track: the old cursor if
     * its item matches the service's current item, otherwise the current item's position found by
     * item and then by uri. A list that isSameAs rejects is left in the service. The new list also
     * takes the service's playback state.
     */
    private void applyPlaylist(Playlist tempList) {
        if (audioService != null && tempList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // Callers set playlist to the new list before calling, so this compares the
                // service's list with the new one.
                if (!oldList.isEqualTo((Object) playlist)) {
                    if (!oldList.isSameAs(tempList)) {
                        return;
                    }
                    // find the playing item in the new list.
                    int oldIndex = oldList.getCurrentIndex();
                    // Example: old cursor -1 and the playing item found at position 5 of the new
                    // list give cursor 5; an index that isValidIndex rejects leaves the new list's
                    // cursor unchanged.
                    if (oldIndex == -1 || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = tempList.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = tempList.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (tempList.isValidIndex(oldIndex)) {
                        tempList.setCurrentIndex(oldIndex);
                    }
                }
                tempList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(tempList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maximum playlist file age in milliseconds sent with load requests: 86,400,000 ms is 24
     * hours.
     */
    private static final long MAX_CACHE_AGE = 86400000;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77246_activity_title);
    }

    private View trackInfoView;

    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched for dialog 3; a non-null value marks a fetch as pending
     * in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * volatile, so a value written on one thread is visible to isNewHtml on another.
     */
    volatile String lastBadHtml;

    /**
     * Package-private entry point that receives loaded metadata. The task fields are cleared at
     * once, and the dialog work is posted to the main-thread handler: the progress dialog is
     * removed, the fields filled, the scroll offset reset and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String status;
        // TrackMetadata.empty() is compared by reference, so only that instance counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineend = System.getProperty("line.separator");
            // Example: title "Radio" and stream title "Song" give "Radio", two line separators,
            // then "Song"; an empty stream title leaves just "Radio".
            trackTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineend + lineend + metadata.getStreamTitle()
                    : item.title;
            // A non-zero status reads as online; the status text then lists current and unique
            // listeners, peak, maximum and bitrate on separate lines.
            int format = metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            status = getString(format) + lineend +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineend +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineend +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineend +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            status = "";
        }

        trackShoutcast = status;
        // Artist, album and year are blanked, so dialog 2 hides those sections; the description
        // comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean consumed = true;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound types first need the write-settings permission; when it is missing,
                    // the request flow takes over and resumes through onActivityResult.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                    setRingtoneWithPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                    setRingtoneWithPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                    setRingtoneWithPermission(3, trackIndex);
                }
                break;
            case 4: {
                // this is the "Share" option for the recyclerView.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // get the selected item
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // The share text is built from the item with buildTrackLabel and sent
                            // as plain text with ACTION_SEND.
                            String shareText = buildTrackLabel(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
                            }

                            // just share the track's text
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 6: {
                if (playlist != null) {
                    // get the selected item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    // get the selected item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // live streams cannot be cached.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code: with flags 0, an intent
                        // that equals an earlier one under the same code returns the existing
                        // PendingIntent with its old extras, so a second download would otherwise
                        // play the first track.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = this.playlist;
                        String itemTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            // The playlist id and manager prefix travel with the play intent so
                            // the service can identify this playlist.
                            playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77246_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", itemTitle);
                        }
                        // lets the service reload the playlist if needed.
                        Intent serviceIntent = Audio77246_PlaylistManager.createLoadIntent(this, "Audio77246_playlist.json");
                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            // once downloaded, the PendingIntent above starts playback.
                            cacheService.download(selectedItem.uri, false, true, service);
                        } else {
                            // Without a bound cache service the download is started by intent,
                            // carrying the same play PendingIntent as AUTOPLAY_INTENT.
                            Intent cacheServiceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", service);
                            startService(cacheServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    // get the selected item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Live streams and non-cacheable items are not queued.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    // get the selected item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Cancelling needs the bound cache service; without it, or without a
                        // playlist, the choice is consumed with no effect.
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // play the track at the given index from a recyclerView item.
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the index
                    // is valid; otherwise the choice is consumed with no effect.
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isValidIndex(trackIndex)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isValidIndex(trackIndex)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean shouldUpdate = false;
                    // Resets the track's stored progress to 0, and also seeks the service to 0
                    // when it holds this playlist; the list is redrawn when anything was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        shouldUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    // get the selected item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound service, or by DELETE intent when it is
                            // not bound.
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", selectedItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                consumed = false;
                break;
        }
        if (consumed) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // get the selected item
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

}
