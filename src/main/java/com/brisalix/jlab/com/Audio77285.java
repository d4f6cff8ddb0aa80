/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it
 * intents. A second binding to AudioCacheService feeds CacheSyncTask, which reconciles each
 * track's cache state in the background and redraws the list when any entry changed. Both bindings
 * and the local broadcast receivers for the player, the ringtone service and the playlist manager
 * are set up in onStart and torn down in onStop. Shuffle and repeat choices persist in shared
 * preferences and are pushed into both the activity's playlist and the service's.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * PlaylistAdapter is built in refreshPlaylistAdapter with this activity passed in three roles, so
 * row taps reach onItemClick and long-press menus reach onCreateItemContextMenu. The transport and
 * indicator buttons found in onCreate all share onClick, which tells them apart by view id.
 */
public class Audio77285 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private int rotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of onServiceConnected and refreshPlaylistAdapter first finds both the service and the
     * playlist ready consumes it and resets it to -1, so the request plays at most once.
     */
    private int autoPlayTrack;
    /**
     * Request to start from the first track when no explicit autoPlayTrack is set; it is honoured
     * and cleared at the same two points as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int accentColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Binding to AudioService. It is opened from onStart, or from playTrack if not yet bound, and
     * its callback reconciles the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection;
    /**
     * Binding to AudioCacheService, opened in onStart; its callback picks the cache files and
     * starts the first CacheSyncTask.
     */
    private ServiceConnection cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggles the current-time label while the bound service is paused on this playlist;
     * stopBlinking halts it and leaves the label visible.
     */
    private BlinkController blinker;
    /**
     * Progress poller that reposts itself once a second only while the service reports playing, so
     * it dies out on pause or stop until refreshPlayerUi posts it again.
     */
    private Runnable progressRunnable;
    /**
     * Group of a set-sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups) and the playlist index it targets; -1 in both means
     * nothing pending. The group doubles as the runtime-permission request code.
     */
    private int pendingPermissionType;
    private int pendingPermissionIndex;
    private PlayerType playerType;
    private Toast toast;
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called, so onStart does not issue a second bind while the first is
     * still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    private boolean blinkVisible;
    /**
     * Created with the activity and used to post dialog work from the metadata callbacks onto the
     * thread that created it.
     */
    private final Handler handler;
    /**
     * Resource id used with AppInfo.getAppName for the default share text; -1 until onCreate
     * resolves it.
     */
    int listeningToStyle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is set; expanding and collapsing its
     * action view serves as the busy animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an animation has been asked for but no menu item existed to show it;
     * onCreateOptionsMenu replays it and onSaveInstanceState carries it across recreation.
     */
    private boolean refreshAnimating;
    /**
     * When playlistExpandable is set, the track list is built from resources through the playlist
     * manager and kept as a JSON file; needRefreshAction keeps the refresh item in the menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * The list shown on screen. After onServiceConnected or a manager broadcast it can be the very
     * same object the service plays from, so changes to its index or modes can reach the service
     * directly.
     */
    private Playlist playlist;
    /**
     * Contents of the track-info dialog, filled by fillTrackInfo, read in onPrepareDialog and
     * saved in the instance state so the dialog survives recreation.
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
     * Item whose track info is being fetched behind the progress dialog; cleared when the result
     * arrives, on cancel, or when an asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * URI compared by isNewTrackInfo: a live stream whose URI equals it skips the metadata fetch
     * and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    private PendingCacheTask cacheConnectionTask;
    private CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitleText. It is kept even when the title view is missing, so
     * refreshPlayerUi and the broadcast receiver can compare it with the no-track text.
     */
    private String statusText;

    public Audio77285() {
        super();
        // The -1 values mark unset: no app-name style and no pending permission request, and
        // further down no known rotation and no autoplay track.
        this.listeningToStyle = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both icon colours start equal; applyThemeColors replaces them once the theme or toolbar
        // swatch is known.
        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                // The binder is taken to be this app's ServiceBinder. The service is read out of
                // its holder and may be null, which the checks below allow for.
                audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
                serviceBound = true;
                // The UI is refreshed first from whatever the service holds, before the
                // reconciliation below may swap in the service's playlist object.
                refreshPlayerUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // There are three outcomes. When the service already plays the same non-empty
                // playlist, the activity adopts the service's object so both share index and
                // state. When the service holds none or an empty one, it is given the activity's.
                // When it plays a different non-empty playlist, neither side is changed.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the intent wins over starting at track 0, and both
                    // flags are cleared so the request runs once. This only happens when both
                    // playlist and service exist; otherwise refreshPlaylistAdapter consumes the
                    // request later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are drawn from the saved preferences rather than from the service,
                // since setShuffleMode and setRepeatMode persist every change.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
                cacheBound = true;
                // The shared cache file is selected before this screen's own cache file is merged
                // in. Only then is a sync started, because CacheSyncTask needs a bound cache
                // service.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio77285_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // Losing the binding clears the pending task reference, and cacheBound false lets
                // the next onStart bind again.
                cacheConnectionTask = null;
            }
        };
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Flips the label between two visibility values on every tick, tracking the
                    // next one in blinkVisible.
                    final int visibility = blinkVisible ? 0 : 4;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Runs only while the service and the seek bar exist; onStop nulls seekBar, which
                // ends the loop.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTimeText = null;
                    // A position of -1 from the service is written to the bar unchanged but shown
                    // as 0:00 in the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event": the lower-cased "Audio" plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its display label for toasts. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three handled types.
     */
    private String getSoundTypeName(final int soundType) {
        int resId = -1;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holding the shuffle and repeat choices, separate from the
        // activity-private getPreferences(0) file that savePlaylistState writes.
        return this.getSharedPreferences("com.brisalix.jlab.com.AudioActivity", 0);
    }

    /**
     * Enum.valueOf either returns a constant or throws, so with the OFF default the fallback chain
     * below (playlist, then service, then OFF) is reached only when no preferences object is
     * returned. A stored string that names no RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, under the PLAYLIST_MODE key and with SEQUENTIAL as the
     * default and last fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the scroll row plus the playlist's playback state and current index into the
     * activity-private preferences; refreshPlaylistAdapter reads listIndex back to restore the
     * scroll. Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no completely visible row, as with an empty list or a row taller than the screen,
        // the call reports -1. That is stored as 0, so restoring scrolls to the top.
        if (firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * Builds the share text for one item. A title gets a parenthesised detail list of artist,
     * album and year joined with commas, skipping empty ones, e.g. "Song (Artist, 1999)" with no
     * album. Shareable items append a space and the URI. Without a title the bare URI is used, and
     * a null item gives empty text. Every path wraps the result in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when this screen's playlist is the one loaded in the bound service, as judged
        // by Playlist.isSameAs; most controls act on the service only in that case.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any nonzero phone type
        // does. Both the ringtone menu entry and the ringtone action depend on this.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Validates in this order, showing a long toast and stopping at the first failure: external
     * storage mounted, playlist present, index valid, item not a live stream, and telephony
     * present when the type is a ringtone. On success it hands the item, folder and sound type to
     * SetRingtoneService, whose outcome comes back as a local broadcast.
     */
    private void setRingtoneForItem(final int index, final int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant to check.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Second step of setting a sound, run once write-settings is available. The group and index
     * are stored first so asynchronous permission results can find them. When storage permission
     * is missing, it is requested directly or after a rationale dialog, with the group as request
     * code, and onRequestPermissionsResult finishes the job. When it is granted, the sound is set
     * at once and the pending state cleared.
     */
    private void requestSetSoundWithPermission(final int group, final int index) {
        this.pendingPermissionType = group;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // Uses the stored pendingPermissionType, which equals group unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio77285.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                return;
                            }
                            // Any other button, including the negative one that shares this
                            // listener, drops the pending request.
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
        }
        else {
            // Groups outside 1 to 3 set nothing here but still clear the pending state below.
            switch (group) {
                case 1: {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings. After a dialog, the system's
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes with the stored group and index if the grant was given.
     */
    private void requestWriteSettingsPermission(final int group, final int index) {
        this.pendingPermissionType = group;
        this.pendingPermissionIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Starts a track by index. The local playlist cursor moves first, even when the method then
     * returns for lack of an adapter item or a service. The service receives this playlist with
     * start position 0 and autoplay off, plus a play intent carrying the index. If the service is
     * not bound yet, a bind is issued and the connection callback refreshes the UI; otherwise the
     * UI is refreshed here.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(currentIndex);
        }
        if (item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        // Forgets the cached title view so the next setTrackTitleText looks it up again.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, 1);
        }
        else {
            this.refreshPlayerUi();
        }
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        final Intent intent = new Intent("com.brisalix.jlab.com.Audio77285.PlaylistManager.action.LOAD", null, this, Audio77285_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77285_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander,
     * seeded with the saved shuffle and repeat modes, is stored as the manager's current playlist
     * before the intent is sent. The manager saves the result to the JSON file afterwards, and a
     * PLAYLIST_EXPANDED or ERROR broadcast stops the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brisalix.jlab.com.Audio77285.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio77285_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio77285/playlist_510289_544672_77285";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio77285_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77285_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77285_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77285_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77285_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77285_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent starts, so the manager saves this exact object.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.brisalix.jlab.com.Audio77285.PlaylistManager.action.SAVE", null, this, Audio77285_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77285_playlist.json");
        Audio77285_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // A new task starts only when there is none or the last one has finished. A call while one
        // is still running is dropped rather than queued, and the running task's result stands.
        if (this.audioCacheService != null && this.playlist != null
                && (this.syncTask == null || this.syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.syncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            this.syncTask.activity = this;
            this.syncTask.execute();
        }

    }


    /**
     * Called whenever the playlist object changes. It starts a cache sync, installs or updates the
     * adapter, restores the saved scroll row, then consumes any autoplay request. The autoplay
     * part needs both playlist and service, so an early return leaves the request for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        syncCache();
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as click listener and menu creator;
            // later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio77285));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // An autoplay request starts playback only when the service is stopped, or is paused on a
        // different playlist; a service paused on this playlist is left alone. autoPlayTrack is
        // cleared even when nothing was started.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            // Without a pending start request nothing else happens; autoPlayPending is already
            // false in that case.
            if (!this.autoPlayPending) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * The view is looked up lazily and cached. When the controls layout is absent, the lookup
     * stays null and the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the last intended title survives a missing
     * view and is saved with the instance state.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The label is forced visible because the blinker may have stopped on the hidden phase.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no menu item yet, refreshAnimating stays true and onCreateOptionsMenu replays the call.
     * With one, expanding the action view is the animation and the flag is cleared.
     */
    private void startRefreshAnimation() {
        this.refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Redraws the transport area from the bound service, re-finding the seek bar on each call
     * because onStop drops it. When the service is missing or plays another playlist, everything
     * resets to zero with the no-track title. Otherwise the bar range, position, times and title
     * come from the service, the progress poller starts if playing, and a seek listener is
     * installed.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopBlinking();
            // The list is redrawn so rows stop showing a now-playing state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        String positionText;
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's text replaces the title only when no title is shown yet or it is the
            // no-track text, so a text set by a NOW_PLAYING_TEXT broadcast is kept.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitleText(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            }
            else {
                this.seekBar.setProgress(0);
                positionText = "0:00";
            }
            this.setCurrentTimeText(positionText);
            final int duration = this.audioService.getDuration();
            String durationText;
            // An unknown duration of -1 shows as 0:00, as does an unknown position above.
            if (duration != -1) {
                durationText = TimeFormatter.format(duration);
            }
            else {
                durationText = "0:00";
            }
            this.setTotalTimeText(durationText);
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only drags by the user seek, although progress set by code also fires this
                // callback. The label follows the thumb even when the service plays another
                // playlist, but only this playlist is seeked.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when the
     * caller says playing and the service plays this playlist; play shows otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint. SEQUENTIAL and any other value
     * reset the shuffle drawable and take the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveIconColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeIconColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint; for ALL_TRACKS the final
     * setColorFilter after the switch decides the tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveIconColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeIconColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeIconColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both copies of the playlist, redraws the indicator, stores the
     * mode under PLAYLIST_MODE and shows the message if any. The service's copy is shuffled only
     * when its order differs from the activity's. When both fields point to the same Playlist, as
     * after onServiceConnected adopts the service's copy, the first shuffle has already reordered
     * it and it is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist localPlaylist = null;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !localPlaylist.hasSameOrder(this.playlist))) {
                localPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist field.
     * It is then persisted under REPEAT_MODE so getSavedRepeatMode returns it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One Toast is reused, so a quick series of shuffle or repeat taps replaces the text on screen
     * instead of queuing several toasts. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A color of -1 means the active colour is derived from the toolbar theme's primary colour; if
     * no toolbar theme resolves, the previous active colour stays. The inactive colour is derived
     * from the active one in the toolbar theme's context, or equals it when there is none. Play,
     * pause, previous, next, the title and both time labels take the active colour. The shuffle
     * and repeat indicators take the inactive colour until their update methods run.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
            }
        }
        else {
            this.activeIconColor = color;
        }
        this.inactiveIconColor = this.activeIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeIconColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeIconColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeIconColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeIconColor);
        }
    }

    // Whether the cached file for the given path exists on disk.
    private boolean isCachedFileAvailable(final String fileName) {
        // Null or empty file names count as not cached, as does having no bound cache service.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Dispatches context-menu picks, using the item id as the playlist position and the group id
     * as the action, as set in onCreateItemContextMenu. Every group listed below reports the event
     * as handled, even when its guard fails, because break reaches the final return true. Only id
     * -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // For track info, the item is remembered and the progress dialog shown; onPrepareDialog
        // for that dialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The three sound groups share one path. When settings are writable they go straight
            // to the storage-permission step; otherwise they pass through the write-settings
            // screen first.
            case 1: {
                if (this.showRingtoneOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Sharing builds the text for the chosen row. buildListeningText wraps it in the
            // listening_to string, and an empty result falls back to the app name.
            case 4: {
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = this.buildListeningText(item);
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToStyle)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Download and then play. A PLAY intent for this row is wrapped in a PendingIntent
            // that the cache service fires after the download. It carries the playlist id, manager
            // prefix, title and a second PendingIntent that reloads the playlist file. Each
            // PendingIntent gets its own IdGenerator request code, so the system keeps them apart.
            // Live streams and non-cacheable items fall through.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77285_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);
                        }
                        final Intent createLoadIntent = Audio77285_PlaylistManager.createLoadIntent(this, "Audio77285_playlist.json");
                        intent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                        if (service != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes through a DOWNLOAD intent that starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without autoplay, making the same choice as above between the
            // bound service and an intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the pick falls through and is
            // still reported handled.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play groups start the row's track exactly as a tap on the row does.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act on the service's current track, not on the row; the row only has
            // to be a valid index in the playlist the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restarts from zero. When this playlist is playing, the service seeks to 0 and the
            // cache's stored progress for the row is reset. Otherwise only the stored progress is
            // reset, which needs the cache service. Rows are redrawn when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Adds entries only for a valid position, using the position as item id and the action as
     * group id so onContextItemSelected can map back. Track info needs a non-null item, and the
     * ringtone entry also requires telephony. With no playlist the menu stays empty.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null) {
            if (!this.playlist.isValidIndex(position)) {
                return;
            }
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the screen in a fixed order: inflate the music-controls stub, wire the buttons found
     * in it, set up the list, restore saved dialog and menu state, read the autoplay extra, then
     * obtain a playlist. The playlist comes from the manager's JSON file when it is expandable, or
     * is built straight from resources otherwise. If the manager is already busy, no new request
     * is sent and the receiver delivers the result.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio77285_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden instead.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningToStyle == -1) {
            this.listeningToStyle = AppInfo.getAppNameId(this);
        }
        boolean trackInfoRequested;
        // A pending track-info fetch counts as track info being requested, which below sets the
        // maximum age passed to the playlist load to 0.
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The launching intent can name a track to play once the service and playlist are
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on each creation.
        this.autoPlayPending = false;
        if (!Audio77285_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio77285_track_types, R.array.Audio77285_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. When track info is showing or being fetched, 0 is
                // passed instead.
                this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio77285/playlist_510289_544672_77285";
                final Playlist.PlaylistExpander loaded = playlistExpander.withResources(this, R.array.Audio77285_track_files,
                        R.array.Audio77285_track_titles, R.array.Audio77285_track_descriptions, R.array.Audio77285_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = this.getSavedShuffleMode();
                loaded.repeatMode = this.getSavedRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                // A non-expandable playlist is ready at once, so the adapter is filled here rather
                // than through a manager broadcast.
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            if (bundle == null) {
                // Without saved state the expandable flag is recomputed; with saved state, the
                // restored flags stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio77285_track_types, R.array.Audio77285_track_files);
            }
            if (Audio77285_PlaylistManager.isExpanding(this)) {
                // An expansion already running restarts the refresh animation, which becomes
                // visible once the menu exists.
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stays -1 when no display is returned.
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a swatch colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the progress dialog shown while track info is fetched, and dialog 2 is the
     * track-info dialog. Cancelling dialog 3 cancels the fetch, forgets the item and removes the
     * dialog, so the next showDialog(3) builds a fresh one and runs onPrepareDialog's fetch again.
     * The cancel listener acts only while a task is set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear the flag, so the dialog is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the stored track-info
     * strings into the view, and for dialog 3 it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text together only when its string is non-empty, and hides all
            // three otherwise. The title falls back to the no-title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle = null;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known. trackInfoScrollY is 0 for a new dialog and the
                            // saved offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
        else if (id == 3) {
            // Live streams fetch stream metadata unless their URI matches lastBadHtml, in which
            // case the dialog shows at once with empty metadata. Other items read tags from an
            // asset file descriptor or from the URL. Without a pending item, a failure runnable is
            // posted.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        final Audio77285_MetadataListener liveCallback = new Audio77285_MetadataListener(this, item);
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(liveCallback);
                        this.metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-live items read the tags of the file behind the URL.
                this.pendingItem = item;
                final Audio77285_TrackInfoListener callback = new Audio77285_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder: folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves the
                        // uri unchanged. openFd throws IOException when the asset cannot be
                        // opened.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        // An unopenable asset shows the item's own title and description.
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio77285_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                this.metadataTask = htmlFetchTask;
                htmlFetchTask.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio77285_TrackInfoFailure(this));
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml.
     */
    private boolean isNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Completion callback for the metadata fetches. The task and item are cleared straight away.
     * The dialog swap is posted to the handler so it runs on the activity's thread: remove the
     * progress dialog, fill the fields, reset the scroll, then show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Real metadata is told apart from TrackMetadata.empty() by identity. With real metadata, the
     * title gains the stream title after a blank line, so "Radio" and "Now" become "Radio", two
     * line separators, then "Now". The stream section then lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Without it, the title is the item's
     * own and the stream section is empty. Artist, album and year are cleared either way, and the
     * description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        String shoutcast;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle() : item.title;
            shoutcast = this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio77285_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return Audio77285.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; the grant is re-read through canWriteSettings. With the grant
     * and a complete pending request, the flow continues to the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                    this.requestSetSoundWithPermission(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by id. Play hands the service this playlist and
     * starts its current index, or 0 without a playlist. Previous and next drive the service only
     * when it plays this playlist; otherwise only the local cursor moves and the list is redrawn.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each step based on the saved mode.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            switch (savedRepeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The share action is shown in the bar with its icon when enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and an animation requested before
     * the menu existed is replayed on it. Otherwise the field is cleared, so later animation calls
     * only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The running metadata fetch is cancelled so its callback finds no pending item, and the
     * service reference is dropped along with the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu actions. Refresh saves the scroll state, then re-expands the playlist.
     * Repeat choices need a playlist, otherwise the superclass gets the item. Share uses the
     * service's now-playing text plus the current item's URI when shareable; failing that, the
     * playlist's current item; failing that, a default naming the app. The shuffle choices apply
     * the mode and then still pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningToStyle)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each time the screen leaves the foreground, the scroll row and playlist state are stored for
     * refreshPlaylistAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Checks the sub-menu entries that match the saved shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups from requestSetSoundWithPermission, and the target
     * row is pendingPermissionIndex. Afterwards the pending request is cleared for every request
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array (an interrupted request) counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
     * another expansion and SAVED reloads the file with a 24-hour maximum age; any other status
     * leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdLoader.refresh();
        final PlaylistStatus playlistMgrStatus = Audio77285_PlaylistManager.getStatus(this);
        if (playlistMgrStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistMgrStatus == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back, under the same keys. The pending item goes in only when
     * set. The track-info scroll offset is read from the live view only while that dialog is
     * showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Re-establishes everything onStop tears down: the player binding (unless bound or already
     * requested), the cache binding, and the three local receivers, each registered only when its
     * field is null. The UI is refreshed at the end from whatever service reference is already
     * held, and a fresh binding refreshes it again when it connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services and unregisters the receivers. The bound flags are cleared
     * by hand, since unbinding does not invoke onServiceDisconnected. Cached views are dropped so
     * the next start finds them again, and dropping seekBar also ends the progress poller.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio77285_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no swatch colour and leaves the controls background unchanged. The text colour
        // goes to applyThemeColors, where -1 again means take it from the toolbar theme.
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.accentColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        Audio77285.parentChecker = new AndromoActivity.ParentChecker();
        enabled = true;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved modes, carry over the service's track, refresh the list and
     * indicators, and may hand the playlist to the service. LOADED also saves the file and
     * refreshes the player UI, while EXPANDED stops the refresh animation. NOT_LOADED falls back
     * to expansion from resources, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before the swap below. The service is updated
                // only when it exists and holds no playlist or the same one, so a service playing
                // another screen's list is not taken over.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist currentPlaylist = Audio77285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    this.syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist, now carrying the saved modes, is written back to the
                    // JSON file.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A service paused on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist currentPlaylist = Audio77285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    this.syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brisalix.jlab.com.Audio77285.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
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

        /**
         * Prepares a newly adopted playlist before the service gets it. When the service's
         * playlist is not equal to the activity's, which callers have just set to list, but is the
         * same list, the service's current track is carried over. The service's own index is used
         * when it still points at the service's current item; otherwise the new list is searched
         * by item, then by URI. For example, a service index of 3 whose item differs from the
         * playing one, found at position 5 in the new list, sets the new list's index to 5.
         */
        private void syncServicePlaylist(final Playlist list) {
            if (audioService == null || list == null) {
                return;
            }
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) Audio77285.this.playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = list.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the list's own cursor in
                    // place.
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, whether or not
                // the track was carried over.
                list.playbackState = audioService.getState();
            }
            // The service gets the list even when it had no playlist before.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's live state. Runs off
     * the UI thread on the playlist and player captured at its start. Returns true if any entry changed,
     * so the list is redrawn once at the end instead of per item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Back-reference to the owning activity; the background pass reads its fields while the UI
         * thread may still change them.
         */
        Audio77285 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // The playlist and player are read once here, so a playlist swap during the run does
            // not affect this pass.
            final Playlist currentPlaylist = this.activity.playlist;
            final AudioService playerService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // storageAvailable comes from the keep-cached setting and downloadAllowed from the
                // auto-download setting; a pinned entry needs the first and an existing file to
                // stay pinned.
                final boolean storageAvailable = CacheSettings.isKeepCached();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    final boolean playingThisPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service plays another playlist, isPlayingItem is computed against
                    // AudioItem.empty() instead of the service's item.
                    final AudioItem playingItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A pinned entry loses its pin when keeping the cache is off or
                                // its file is gone. An unpinned DOWNLOADED entry gains a pin when
                                // the file is present and is reset to NONE otherwise, counting as
                                // a change either way.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again when auto-download is on. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track on this playlist is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state, such
                            // as stopped, it is left unchanged and the loop moves on.
                            if (playingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the pin and download checks run, and no playback
                    // states are touched.
                    final int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A pinned entry whose file is present stays unchanged and
                                        // does not count as a change.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws once at the end, and only if the task was not cancelled, something changed and
         * the list still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the player's local broadcasts and ignores every one of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio77285.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the position. Stopped zeroes the
                // position, shows play and blanks the title unless it is already the no-track
                // text. Playing redraws the whole player area, which also restarts the progress
                // poller. Paused shows play and starts blinking. The list is redrawn after each
                // state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio77285.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label only when the seek bar is known.
                    final int intExtra = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track text. A text arriving while the
                // service is stopped and a track title shows is blanked, matching the Stopped
                // handling.
                String nowPlayingText = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // as it is.
                final String errorMessage = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

}
