/*
 * Drives a single audio playlist screen: it builds or loads the playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip and mode changes to a bound AudioService.
 * Loading and expansion run in Audio77289_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts
 * into control updates, and a bound AudioCacheService plus CacheScanTask keep per-item download
 * states current. The activity and the service can hold the same Playlist object, so many handlers
 * check isPlayingPlaylist before touching service state. Services are bound and receivers
 * registered in onStart and released in onStop, and a per-row context menu offers track info,
 * sharing, downloads and setting a track as a system sound.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio77289 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Name of the preference file that holds the repeat and shuffle modes; getPrefs opens it,
     * while the list scroll position goes to the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREFS_KEY = "com.brisalix.jlab.com.AudioActivity";
    /**
     * Playlist file name passed to the manager for every load, save and expand, and also used to
     * build the reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio77289_playlist.json";
    /**
     * Cache file the cache service is switched to on connect; the activity-specific cache file is
     * then merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under this key value, so any code reading these preferences
     * directly must use this exact string.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Managed dialog ids for showDialog and removeDialog: the info dialog and the progress dialog
     * shown while track details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult can tell the flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 × 60 × 60 × 1000 milliseconds; used as the maximum accepted age of the saved playlist
     * file when loading it.
     */
    private static final long ONE_DAY_IN_MILLIS = 86400000L;

    private static boolean instanceEnabled = true;

    // Application objects
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;

    // Service objects
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so a non-null value means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver = null;
    /**
     * True between the cache service's connection callback and its unbind or disconnect; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache scan; syncCache starts a new one only when this is null or finished, and onStop
     * cancels and clears it.
     */
    private CacheScanTask scanTask;

    // Track info.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, read from the live view in onSaveInstanceState
     * and re-applied after the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; kept in fields so onPrepareDialog can rebuild the dialog and
     * the values survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; saved as a parcelable
     * and restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's URI by isNewHtml; a stream whose URI equals this value
     * skips the metadata fetch. Declared volatile, so reads from other threads see the latest
     * write.
     */
    volatile String lastHtml;

    /**
     * True when the track resources describe a list that the manager must load or expand; it gates
     * saving in onStop and reloading in onRestart, and needRefresh follows it on a fresh start.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started once both the playlist
     * and the service are available; it is cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Menu items.
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should run while the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; false removes the item and nulls
     * refreshItem.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be on screen; saved with the instance state and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    // Playback
    private Playlist playlist;
    private PendingCacheTask cacheHandle;

    // Controls
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily the first time a setter needs them; trackTitleView and
     * seekBar are also reset to null in onStop so they are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppInfo when building the default share text; -1 until onCreate resolves it.
     */
    int themeIndex = -1;

    // Remember the request (sound type) and the track while permissions are requested.
    private int pendingRequest = -1;
    /**
     * -1 in either field means nothing is pending; onActivityResult only resumes the flow when
     * both are set.
     */
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Colors for active and inactive controls; applyThemeColors overwrites both from the toolbar
     * theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and prevents a second bind before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the blinking current-time label; each blinker tick shows or hides the
     * label and flips this flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; fetch callbacks use
     * it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Restored values.
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * by whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the UI with the current state of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. It reconciles the two playlists:
        // if the service already holds a non-empty list that isSameAs reports equal to ours, the
        // activity switches to the service's instance so both share the current index and state;
        // if the service has none, it receives ours. A different non-empty list in the service is
        // left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service from binding information.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlaybackUi();
            isDebugTraceEnabled();

            // Restores the blinking time display for a service that is already paused on this
            // playlist.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();

                if ((sp != null) && (sp.size() != 0)) {
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;

                        // Playback starts from the beginning of the track next time;
                        // isCacheEnabled returns false, so auto-play is switched off here.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // Refresh the playlist visuals because we might have changed the playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // The audio service has no playlist yet; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit AutoPlayTrack from the intent wins over pendingAutoPlay, which
                // starts track 0; both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Redraws both mode icons from the stored modes whether or not a playlist was handed
            // over.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it points the service at the shared
     * cache file, merges this activity's own cache file into it, and starts a cache scan if the
     * playlist is already there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service from binding information.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.loadAndMerge("Audio77289_cache.dat");
            syncCache();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
            isCacheEnabled();
        }
    };

    /**
     * Runnable driven by BlinkController; each run flips the current-time label between visible
     * and invisible, and stopBlinking leaves it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress poll: it copies the service position to the seek bar and time
     * label, then posts itself again after 1000 ms while the service is playing. Once playback
     * stops the chain ends until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Check again in a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                isDebugTraceEnabled();
            }
        }
    };

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isDebugTraceEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Formats a position reported by the service or the seek bar for the time labels, through
     * TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /*
     * Make an unformatted string that describes a track to the user. This is used for sharing.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from only the non-empty parts, then appends the URI
        // for shareable items. Example: title Song, artist Band, empty album and year give "Song
        // (Band)"; if shareable it becomes "Song (Band)", a space, then the URI. With no title the
        // URI alone is used, and a null item leaves the text empty.
        String trackInfo = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, and separators are placed so no leading comma appears: album Live alone
                // gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String t = title + " (";

                    if (hasArtist) {
                        t = t + artist;

                        if (hasAlbum) {
                            t = t + ", " + album;
                        }

                        if (hasYear) {
                            t = t + ", " + year;
                        }
                    } else if (hasAlbum) {
                        t = t + album;

                        if (hasYear) {
                            t = t + ", " + year;
                        }
                    } else if (hasYear) {
                        t = t + year;
                    }

                    t = t + ")";
                    title = t;
                }

                // A separating space is added only when there is already text before the URI.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackInfo = title;
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string resource, even when trackInfo is
        // still empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores request and track, then ensures WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. Requests 1, 2 and 3 stand for ringtone, notification and alarm; the request is also
     * used as the permission request code, so onRequestPermissionsResult can finish the same job
     * after the user answers.
     */
    private void setSoundAfterPermission(int request, int track) {
        // Remember the request and the track.
        pendingRequest = request;
        pendingTrack = track;

        // Check if we have the system permission required and ask if we don't.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first; OK asks
            // for the permission with the stored request code, while Cancel, any other button or
            // dismissing the dialog clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio77289.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        return;
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }

            // No explanation needed; request the permission. The request code is the sound type request.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            // The sound is set later from onRequestPermissionsResult, which reads the track from
            // pendingTrack.
            return;
        }

        // Permission already granted: request 3 maps to ringtone type 4, while 1 and 2 pass
        // through unchanged, matching the types getSoundTypeName accepts. Unknown requests do
        // nothing.
        switch (request) {
            case 1:
                setAudioAsSound(track, 1);
                break;
            case 2:
                setAudioAsSound(track, 2);
                break;
            case 3:
                setAudioAsSound(track, 4);
                break;
            default:
                break;
        }

        // The pending state is cleared here only on the granted path; the other paths keep it for
        // the permission callback.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /*
     * Start loading the saved playlist.
     */
    private void loadPlaylist(long cacheMaxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.LOAD", null,
                this, Audio77289_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Maximum accepted age of the saved file: ONE_DAY_IN_MILLIS from onCreate and onRestart,
        // or 0 from onCreate when track info was showing or pending.
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
        startService(intent);
    }

    /*
     * Hand a newly loaded or expanded playlist to the audio service, keeping the current track if we can.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. If the service already has
        // a list, the handover depends on how it compares with the activity's current playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist sp = audioService.getPlaylist();

            if (sp != null) {
                Playlist.prepare();

                // When the service list is not isEqualTo the activity's list, it is replaced only
                // if isSameAs still reports the new list as the same playlist; otherwise the
                // service keeps playing its own list.
                if (!sp.isEqualTo((Object) playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Make sure the track index is set to something relevant if we can.
                    int currentIndex = sp.getCurrentIndex();

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by URI. Example: the service plays the item with URI u3, which was
                    // index 2 and is index 4 in the new list, so index 4 is chosen.
                    if ((currentIndex == -1) || !AudioItem.areSame(sp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list or the lists matched; the service starts from
            // position 0 on its next play.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Callback for the PlaylistManager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. LOADED and EXPANDED install the manager's current
         * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR carrying
         * ERROR_EXPANDING stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load completed.
                boolean samePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio77289_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // The installed list takes the repeat and shuffle modes read from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service first, then redraws the rows and icons from the new list,
                    // and finally saves it back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isProgressUpdateEnabled();
                    updatePlaybackUi();
                    isDebugTraceEnabled();

                    // A service paused on this list gets the blinking time display right after the
                    // load.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
                return;
            }

            // When the saved list could not be loaded, the playlist is expanded from the resource
            // arrays instead.
            if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed.
                expandPlaylist();
                return;
            }

            // Same installation as for a load but without a save here, since expandPlaylist
            // already asked the manager to save after expanding; the spinner stops even when no
            // list came back.
            if ("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expand completed.
                boolean samePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio77289_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheEnabled();
                }

                stopRefreshSpinner();
                return;
            }

            // Handles the ERROR action; PLAYLIST_SAVED needs no handling.
            if (!"com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Some error happened; examine the reason.
                String statusString = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status string must be a PlaylistStatus constant name; Enum.valueOf
                    // throws IllegalArgumentException for any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion changes the screen, by stopping the spinner
                        // started in expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    // Callback for the SetRingtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheScanTask extends AsyncTask {
        /**
         * Owning activity; must be assigned before execute, as syncCache does, because
         * doInBackground reads its playlist, services and file checks.
         */
        Audio77289 activity;

        /**
         * Runs off the main thread and returns Boolean true when any cache entry changed, so
         * onPostExecute can redraw the list. Pinned entries whose file is gone lose the pin;
         * finished downloads become pinned if keep-cached is on and the file exists, or drop to
         * NONE otherwise. With a bound player it also marks the current track's state and stops
         * other playing entries.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean dirty = false;

            // Without both a playlist and the cache service there is nothing to scan and the
            // result is false.
            if ((list != null) && (activity.cacheService != null)) {
                // The two cache settings are read once for the whole scan.
                boolean keepCached = CacheSettings.isKeepCached();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    // currentItem is the player's item only when the player uses this same
                    // playlist; otherwise AudioItem.empty() is compared against each row.
                    boolean samePlaylist = list.isSameAs(playerService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    dirty = false;

                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned entry stays pinned only while keep-cached is on and its
                                // file still exists.
                                if (cacheItem.pinned) {
                                    // Forget we thought it was downloaded if it's not there any more.
                                    if (!(keepCached && activity.isCachedPath(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedPath(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED entry is put back on the
                                // download queue if the item can be cached and is not a live
                                // stream.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    // Resume the download of a queued item.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !currentTrack)) {
                                    // Rows marked PLAYING or STREAMING that are not the player's
                                    // current track on this playlist are set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The player's current row gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; when it is neither, the row is skipped without
                            // marking the scan dirty.
                            if (samePlaylist && currentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file checks run, with the same pinned and
                    // downloaded rules as above.
                    int count = list.size();
                    dirty = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (keepCached && activity.isCachedPath(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && activity.isCachedPath(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so it can travel through the untyped AsyncTask result.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws all rows only when the scan finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object flag) {
            Boolean dirty = (Boolean) flag;

            if (!isCancelled() && dirty && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Used when the app may not yet write system settings: after the user confirms, the system
     * write-settings screen opens with REQUEST_WRITE_SETTINGS, and onActivityResult continues into
     * setSoundAfterPermission if the grant is then present. Declining or dismissing clears the
     * pending request and track.
     */
    private void setSoundAfterWriteSettings(int request, int track) {
        // Remember the request and the track.
        pendingRequest = request;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app's package.
                                intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /*
     * Set a playlist item as ringtone, notification sound or alarm sound.
     */
    private void setAudioAsSound(int track, int ringtoneType) {
        // Sets the sound through SetRingtoneService after these checks, each of which shows a
        // toast and stops on failure: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and for ringtone type 1 a device with phone service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1 needs phone service; notification and alarm sounds are allowed
                    // on devices without it.
                    if (!hasPhoneService() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the ringtone type;
                    // its result comes back as broadcasts registered for SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types to label resources: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException, so callers must pass the mapped
     * type rather than the request code.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;

        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    private static String getEventName() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URL different from lastHtml; null never counts as new.
        return (url != null) && !url.equals(lastHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the pending fields right away and posts the dialog swap to the handler, so the
        // progress dialog is removed and the info dialog shown on the main thread whichever thread
        // calls this.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /*
     * Fill the track info fields from an item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Fills the dialog fields for a live stream. With metadata the title gains the stream
        // title after a blank line: item title Radio and stream title Song give Radio, two line
        // separators, then Song. The stream status block lists online state, listeners, peak,
        // maximum and bitrate. Artist, album and year are always emptied.
        String shoutcastInfo;

        // The comparison against TrackMetadata.empty() is by reference, so only that exact
        // instance counts as missing metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? item.title + newLine + newLine + metadata.getStreamTitle() : item.title;

            shoutcastInfo = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Set the playlist shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The local list is reshuffled whenever SHUFFLE is chosen. The service's list is shuffled
        // only when hasSameOrder reports it differs from the local list, so a list already
        // matching the local order is left as is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp;

        if (audioService != null) {
            sp = audioService.getPlaylist();
        } else {
            sp = null;
        }

        if (sp != null) {
            sp.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !sp.hasSameOrder(playlist) : true)) {
                sp.shuffle();
            }
        }

        // The icon and stored mode update even with no playlist and no service, so the choice
        // applies to the next list that is built.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle icon: tint color for sequential, accent color for shuffle; the shuffle case
        // keeps the current drawable and only recolors it.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat icon: the repeat-one drawable marks ONE_TRACK, the plain drawable in accent color
        // marks ALL_TRACKS, and the tint color marks OFF.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Set the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Updates the service, the local list, the icon and the stored mode in turn; each part is
        // skipped when missing, and the stored mode is what getRepeatMode returns later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void updateModeIndicators() {
        // Redraws both icons from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers cancelling the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // Reuses one Toast, so a new message replaces the text of the current one; empty or null
        // text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when this screen's list is the service's list, so another list's
        // playback leaves the play button visible. Exactly one of play and pause is shown.
        playing = playing && isPlayingPlaylist();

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

    private boolean isCachedPath(String uri) {
        // Resolves the cache file through the cache service and checks that it exists; false
        // without a cache service or for a null or empty name.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Set the track title.
     */
    private void setTrackTitle(String text) {
        // statusText mirrors the shown title, so no_track checks and onSaveInstanceState see it
        // even when the view is not found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetProgress() {
        // Puts the seek bar and current time back to zero, looking the bar up first if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void playTrack(int index) {
        // Marks the index as current, then starts playback only if the adapter has an item there
        // and the service is known.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        // The whole local list is handed to the service each time, with auto-play off and start
        // position 0, and the play action carries the track index.
        if ((((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When the service is not bound yet, the UI refresh waits for onServiceConnected; the
            // bind reuses the play intent with BIND_AUTO_CREATE.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Play the clicked item.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Called from both the cache connection and refreshPlaylistView, so the scan starts as
        // soon as the later of the two is ready. A running scan is not restarted.
        if (cacheService != null && playlist != null
                && (scanTask == null || scanTask.getStatus() == AsyncTask.Status.FINISHED)) {
            scanTask = new CacheScanTask();
            scanTask.activity = this;
            scanTask.execute();
        }
    }

    /**
     * Set the view based on the current playlist.
     */
    private void refreshPlaylistView() {
        // Starts a cache scan, then creates the adapter on first use or hands the existing one the
        // current list.
        syncCache();
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio77289));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position saved by saveListState in the activity's own preference file; 0 when
        // none was saved.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play runs only when both the list and the service exist; otherwise
            // autoPlayTrack and pendingAutoPlay stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only while the service is stopped, or is paused on another
                // list. It never interrupts a service that is playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when playback was not started, so the request is used once.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Start the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager service. The
        // expander-built list is set as the manager's current playlist before the service starts,
        // and the manager is asked to save after expanding; the result arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77289_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio77289/playlist_510289_544672_77289";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The new list starts with the stored shuffle and repeat modes.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio77289_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77289_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77289_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77289_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77289_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it, or onStop
        // does.
        startRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Get the shared preferences for the Audio activity.
     */
    private SharedPreferences getPrefs() {
        // Named file, so the modes are shared by every instance of this activity, unlike the
        // getPreferences file used for the scroll position.
        return getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Get the persisted repeat mode from the shared preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode;

        if (sharedPrefs != null) {
            // Stored name, or OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // The playlist and the service are only consulted when no preferences object is available,
        // with OFF as the last default.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Get the persisted shuffle mode (sequential or shuffle) from the shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;

        if (sharedPrefs != null) {
            // Same lookup as getRepeatMode: stored name, default SEQUENTIAL, and the playlist and
            // service only when preferences are missing.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /*
     * Save the first visible list index and current playlist status.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when no row is fully visible and
            // NO_POSITION comes back.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Writes to the activity's own preference file, which refreshPlaylistView reads back
            // for listIndex.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Callback from the AudioService to update the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR;
         * TRACK_CHANGED needs no work here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // We're not playing this list, so don't try to update anything.
                return;
            }

            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the pause button and resets progress to zero before the
                    // track starts.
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

                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes the whole playback UI, which also restarts the progress
                    // poll.
                    case Playing:
                        isProgressUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the play button visible and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the highlighted track matches the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar for this track.
                if (seekBar != null) {
                    // The seek bar and time label follow the reported position; without a seek bar
                    // nothing changes.
                    int seekPosition = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }

                isDebugTraceEnabled();
                return;
            }

            if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String positionText = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track. Example:
                // stopped, title Song A, new text Song B gives an empty title.
                if ((positionText != null) && (positionText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        positionText = "";
                    }
                } else {
                    positionText = getString(R.string.no_track);
                }

                setTrackTitle(positionText);
                return;
            }

            // ERROR shows the service's message as the title; TRACK_CHANGED and other actions
            // change nothing.
            if (!"com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private void startBlinking() {
        // Starts the blink timer used while paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view exists, and makes it visible afterwards so a stop during
        // the hidden phase does not leave it invisible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service reference exists and its list isSameAs this screen's playlist;
        // many UI updates are gated on this.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23 on; older versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // True when no TelephonyManager is available or its phone type is not PHONE_TYPE_NONE.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpinner() {
        boolean needed;

        // Without the menu item yet, only progressWanted is set, and onCreateOptionsMenu starts
        // the spinner once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needed = false;
        } else {
            needed = true;
        }

        progressWanted = needed;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWanted = false;
    }

    /*
     * Tint the music controls.
     */
    private void applyThemeColors(int color) {
        // A color of -1 means none was supplied: the accent is taken from the primary color of the
        // toolbar theme, or left unchanged if no theme is set. The tint is the theme's inactive
        // shade of the accent, or the accent itself without a theme.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Accent color goes to the transport buttons, title and time labels; the shuffle and
        // repeat icons get the tint until updateModeIndicators recolors an active mode.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Update the playback UI to reflect the state of the service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. With the service playing this list it is
        // enabled and filled from the service; otherwise every control is reset to the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Duration sets the bar's range so service positions map directly onto progress.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when no title view has been
                    // found yet, no status text exists, or it still reads no_track, so a title set
                    // by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String positionString;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }

                    setCurrentTime(positionString);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress poll while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // list is the service's list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Seek only if the progress bar is enabled for the current audio list.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Service is null or not playing this list. Disable the progress bar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Don't leave a highlighted song.
            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained across a configuration change; onPause resets
        // it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout once the base class signals delayed loading.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts carry all service and manager callbacks; receivers are registered on
        // this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio77289_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from the layout; if inflation yields nothing
            // the stub is hidden.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means item changes do not resize the list; the adapter is attached later by
        // refreshPlaylistView.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfoSaved;

        if (savedInstanceState != null) {
            // Restore show/hide track info.
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A track-info fetch in progress at save time counts as showing track info, which
            // selects a max age of 0 for the playlist load below.
            if (pendingItem != null) {
                showingTrackInfoSaved = true;
            }

            // Restore track info meta.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore action toggles.
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoSaved = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Track to start automatically, or -1; used once the playlist and the service are both
            // available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track stays off unless something sets it later.
        pendingAutoPlay = false;

        // While the manager is idle, expandable lists are loaded (falling back to expansion) and
        // fixed lists are built straight from the resource arrays. While it loads or expands,
        // onCreate starts no load: only the flags are recomputed on a fresh start, and a busy
        // manager restarts the spinner.
        if (!Audio77289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77289_track_types, R.array.Audio77289_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Loads the saved list, accepting it if it is at most a day old, or with a max age
                // of 0 when track info was showing or pending.
                loadPlaylist((!showingTrackInfo && !showingTrackInfoSaved) ? ONE_DAY_IN_MILLIS : 0L);
            } else {
                // Fixed list: built synchronously from the four resource arrays with the stored
                // modes and shown right away, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio77289/playlist_510289_544672_77289";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio77289_track_files,
                        R.array.Audio77289_track_titles, R.array.Audio77289_track_descriptions, R.array.Audio77289_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Fresh start during a manager run: both flags are derived from the resources;
                // with a saved state they were restored above.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio77289_track_types, R.array.Audio77289_track_files);
            }

            // Update may still be in progress when device is rotated.
            if (Audio77289_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial colors from the toolbar theme; onToolbarSwatchReady may override them.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference before the base class tears
        // down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start, so a changed preference applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor already binding; the START action with player
        // type 0 brings the service up through BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the playback receiver for the five service actions; onStop unregisters it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisalix.jlab.com.Audio77289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes controls now; onServiceConnected refreshes them again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio77289_PlaylistManager.isSavingOrExpanding(this)) {
            // We need to save the playlist whenever we're stopped and expandable.
            savePlaylist();
        }

        // Cancel any running scan operation.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }

        // Unbinding and unregistering mirror onStart, so the next onStart binds and registers
        // again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh spinner and clears progressWanted.
        stopRefreshSpinner();
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // The manager saves its current playlist, so that is set to this list before the service
        // starts.
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77289.PlaylistManager.action.SAVE", null, this,
                Audio77289_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio77289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is enabled the share item is shown as an action with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh keeps the refresh item and restarts a spinner requested before the menu
        // existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWanted) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the list from resources
                // through expandPlaylist.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledItem = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;

            case R.id.share: {
                // Share what is playing, or else the current playlist item.
                String trackInfo = "";

                // Share prefers what the service is playing: its now-playing text inside
                // listening_to, plus the item URI if shareable. Otherwise it describes the
                // playlist's current item; with neither, the app name is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((trackItem != null) && trackItem.isShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                String shareText = (trackInfo.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex))
                        : trackInfo;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handledItem = true;
                break;
            }

            // Shuffle items change the mode but report unhandled, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledItem = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledItem = false;
                break;

            case R.id.stop:
                // Stop is sent only when the service reference exists, but the item counts as
                // handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledItem = true;
                break;

            default:
                handledItem = false;
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handledItem) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored shuffle and repeat modes each time the menu
        // is prepared.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off item.
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, which is saved with
                                // the instance state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch, clears the
                        // pending item and removes the dialog so it is built fresh next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog only while showingTrackInfo is set. Each optional section
            // (artist, album, year, stream status, description) shows its heading, divider and
            // text when the value is non-empty and hides all three otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description has been laid
                            // out, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Ends preparation here; the description is the last section.
                        return;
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here each time the progress dialog is prepared, chosen by item
            // kind: stream metadata for live streams, embedded tags for assets, and HtmlFetchTask
            // for any other item.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastHtml.
                    if (isNewHtml(item.uri)) {
                        // Start a task to fetch the stream metadata.
                        this.pendingItem = item;

                        // The listener receives this activity and the item, and the URI is the
                        // single task argument.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio77289_MetadataListener(this, item));

                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // The last fetch for this stream failed; show what we know.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;

                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // A null result is replaced by an empty TrackInfo, so the dialog still
                        // opens with the item's own title and description.
                        final TrackInfo info = tags != null ? tags : new TrackInfo();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A non-empty tag title wins; otherwise the playlist item's
                                    // title is used.
                                    trackInfoTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;

                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset path is folder/fileName when the playlist has a non-empty folder,
                        // else the file name alone. Example: folder audio and file a.mp3 give
                        // audio/a.mp3.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException when the asset cannot be opened, handled
                        // below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the pending state is cleared and a fallback runnable is
                        // posted instead of starting a task.
                        pendingTask = null;
                        this.pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio77289_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Any other item is fetched from its URI.
                HtmlFetchTask task = new HtmlFetchTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item: close the progress dialog and say so.
            if (handler != null) {
                handler.post(new Audio77289_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request from setSoundAfterPermission; a grant maps 1, 2 and 3 to
        // ringtone types 1, 2 and 4 for the track in pendingTrack. Other codes go to the base
        // class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrack, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrack, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whether or not the permission was granted.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: continue only if the grant is now present and
        // both pending values are set; without the grant they are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrack != -1)) {
                    setSoundAfterPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable list is refreshed by manager status: re-expanded
        // after an expansion, reloaded with a one-day limit after a save, and left alone for any
        // other status.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus savedStatus = Audio77289_PlaylistManager.getStatus(this);

            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read and written only while the info dialog is showing;
        // otherwise nothing is saved for it and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playlist status each time the screen leaves the foreground.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls bar keeps its background; the text color still
        // reaches applyThemeColors, where -1 selects the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local list to the service and asks it to play the list's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

                    startService(startIntent);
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
                // When this list is not playing, prev and next only move the local current index
                // and redraw the rows; no playback starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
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
    }

    /**
     * Process Android's context menu (long presses). The item id is the list position, the group id the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Group 6 opens track info; groups 1 to 4 set sounds or share; 11 to 19 handle downloads
        // and playback; any other group goes to the base class.
        int listPosition = menuItem.getItemId();

        if (listPosition != -1) {
            int groupId = menuItem.getGroupId();

            if (groupId != 6) {
                Intent sharingIntent = null;
                boolean progressReset = false;

                // Labelled so the inner switch cases can leave the outer switch with break
                // menuGroups and reach the final return true.
                menuGroups:
                switch (groupId) {
                    case 1:
                        // Sound groups need the write-settings grant first; without it they go
                        // through the settings screen, which resumes the same request afterwards.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(1, listPosition);
                                return true;
                            }
                            setSoundAfterWriteSettings(1, listPosition);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(2, listPosition);
                                return true;
                            }
                            setSoundAfterWriteSettings(2, listPosition);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(3, listPosition);
                                return true;
                            }
                            setSoundAfterWriteSettings(3, listPosition);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(listPosition);

                                if (audioItem != null) {
                                    String trackTitle = describeTrack(audioItem);
                                    String shareText = (trackTitle.length() == 0)
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex))
                                            : trackTitle;

                                    // Shares the described track as plain text through an
                                    // ACTION_SEND intent.
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Cases ending with a plain break reach the analytics calls after this
                        // switch, while break menuGroups skips them; both paths end by returning
                        // true.
                        switch (groupId) {
                            case 11:
                                // Download the item and play it when it is cached.
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(listPosition);

                                    if ((playItem != null) && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                        // Download then play: the play intent targets this track
                                        // and playlist id and carries the manager prefix, the
                                        // title and a pending intent that loads the saved playlist
                                        // file; it is then wrapped in a PendingIntent for the
                                        // cache service.
                                        int playbackIntentId = IdGenerator.next();
                                        Playlist currentList = playlist;
                                        String label = playItem.title;

                                        Intent playIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", listPosition);
                                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);

                                        if (currentList != null) {
                                            playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", currentList.id);
                                        }

                                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77289_PlaylistManager.getPrefix());

                                        if ((label != null) && !label.isEmpty()) {
                                            playIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", label);
                                        }

                                        Intent loadIntent = Audio77289_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        // The load and play pending intents use separate request
                                        // codes taken from IdGenerator.
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playbackIntentId, playIntent, 0);

                                        if (autoPlayIntent != null) {
                                            // A bound cache service downloads directly with the
                                            // autoplay intent; otherwise the same job is sent as a
                                            // DOWNLOAD intent that starts the service.
                                            if (cacheService != null) {
                                                cacheService.download(playItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", playItem.uri);
                                            downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Plain download: queued on the bound cache service, or sent as a
                            // DOWNLOAD intent with autoplay off.
                            case 12:
                                // Download the item.
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(listPosition);

                                    if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(downloadItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Cancelling needs the bound cache service; there is no intent path
                            // here.
                            case 13:
                                // Cancel the download.
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem cancelItem = playlist.getItem(listPosition);

                                    if (cancelItem != null) {
                                        cacheService.cancelDownload(cancelItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Groups 14 and 15 both play the selected track.
                            case 14:
                            case 15:
                                playTrack(listPosition);
                                break;

                            // Pause and stop act only when the service is playing this list and
                            // the position is valid; they reset the start position and turn
                            // auto-play off before sending the action.
                            case 16:
                                // Pause.
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(listPosition)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;

                            case 17:
                                // Stop.
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(listPosition)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;

                            // Restart: on the playing list the service seeks to 0 and the cached
                            // progress is reset; on another list only the cached progress is
                            // reset. Rows are redrawn when something was reset.
                            case 18:
                                // Go back to the start of the track.
                                if ((audioService != null) && (playlist != null)) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(listPosition)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(listPosition), 0);
                                        }

                                        progressReset = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(listPosition), 0);
                                        progressReset = true;
                                    }

                                    if (progressReset) {
                                        RecyclerView.Adapter adapter = recycler.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            // Deletes the cached file through the bound service or, without one,
                            // through a DELETE intent.
                            case 19:
                                // Delete the cached file.
                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(listPosition);

                                    if (deleteItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteItem(deleteItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", deleteItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info.
                AudioItem infoItem = playlist.getItem(listPosition);

                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // Storing the item and showing the progress dialog is enough; onPrepareDialog
                    // starts the fetch.
                    pendingItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // Every handled position reports true, including actions that found nothing to do.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Create a context menu for a list item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // Builds the long-press menu for a valid row; each entry uses the row index as item id and
        // its action as group id. Track info is offered only when the row has an item, and the
        // ringtone entry also needs phone service.
        if ((playlist != null) && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
