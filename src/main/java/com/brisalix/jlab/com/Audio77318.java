/*
 * Runs an audio playlist screen: a Playlist is shown in a RecyclerView, and play, pause, stop,
 * next and previous requests go to AudioService as action intents once it is bound. onStart binds
 * the player and cache services and registers three local broadcast receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. The playlist is either built at once
 * from resource arrays or delivered later by Audio77318_PlaylistManager broadcasts, then
 * reconciled with the service's playlist and the cache states. Shuffle and repeat modes live in
 * shared preferences and are copied into both playlists. A per-track context menu starts track
 * info, sharing, ringtone setting and cache actions.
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

import com.brisalix.jlab.com.Playlist.RepeatMode;
import com.brisalix.jlab.com.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity.  Shows the playlist with music controls and track info, and binds
 * to {@link AudioService} for playback.
 */

public class Audio77318 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Id of the app name; looked up on create while it is -1.
     */
    int sourceId = -1;

    /**
     * Request codes for the permission round trips. Each one also selects the RingtoneManager type
     * in setSoundWithPermission and onRequestPermissionsResult, and it is parked in
     * pendingRequestCode while a dialog or the settings screen is open.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts a fetch,
     * because onPrepareDialog launches the task for pendingItem; the fetch result then replaces
     * that dialog with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int SOUND_GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these as its group id and the track's list position
     * as its item id; onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int SOUND_GROUP_ID_NOTIFICATION = 2;
    private static final int SOUND_GROUP_ID_ALARM = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TITLE_GROUP_ID = 6;
    /**
     * The groups from here on are dispatched by onContextItemSelected to download-and-play,
     * download, cancel download, pause, stop, progress reset and delete actions.
     * onCreateItemContextMenu in this class adds entries only for the title, sound and share
     * groups.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID_AUDIO = 11;
    private static final int DOWNLOAD_GROUP_ID_AUDIO = 12;
    private static final int RESET_STATUS_GROUP_ID_AUDIO = 13;
    private static final int PLAYBACK_GROUP_ID_IMMEDIATE = 14;
    private static final int PLAYBACK_GROUP_ID_LIST = 15;
    private static final int PLAYBACK_GROUP_ID_QUEUED = 16;
    private static final int PLAYBACK_GROUP_ID_STOP = 17;
    private static final int TOGGLE_GROUP_ID_AUDIO_PIN = 18;
    private static final int DELETE_GROUP_ID_AUDIO = 19;

    /**
     * Key under getPrefs for the repeat mode's enum name; the shuffle mode uses the literal key
     * "PLAYLIST_MODE" in the same preferences.
     */
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType audioType = PlayerType.STREAM;
    private String statusText; // Saved here because moving the SeekBar causes resets
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Text of the track info dialog. It is filled by fillTrackInfo or by the tag callback in
     * onPrepareDialog, copied into the views in onPrepareDialog, and saved and restored through
     * the instance state bundle so an open dialog shows the same text after recreation. The
     * dialog's OK and cancel handlers clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
     * in a post from onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. Set before DIALOG_GETTING_TRACK_INFO is shown and cleared
     * when the result arrives. It is saved as "GettingTrackInfo", so a restored activity treats
     * the fetch as still open.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewBadHtml. When they match, the stream metadata fetch is
     * skipped and empty metadata is shown. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Toolbar swatch color, applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tints for the controls. Both start as the same value and are replaced by applyThemeColors.
     * The active tint goes to the playback buttons, title and times; the inactive tint goes to the
     * shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Display rotation read in onCreate; it stays -1 when the display could not be read.
     */
    private int initialRotation = -1;

    /**
     * Whether the playlist model objects can be created at runtime.
     */
    private boolean playlistExpandable;

    /**
     * Track to play automatically once the service is connected, or -1.  This takes
     * precedence over {@link #pendingAutoPlay}.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the first track should be automatically played when connecting to
     * the service the next time.
     */
    private boolean pendingAutoPlay;

    /**
     * Whether an instance of this activity is being retained.
     */
    private boolean retainingInstance;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested keeps onStart from issuing a
     * second bindService while the first is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance,
     * and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast can replace it with the manager's
     * playlist. It is null until one of the build paths has run.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask pendingLoader;
    /**
     * At most one sync runs at a time: syncCache starts a new task only when there is none or the
     * previous one has finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. It is null until the service connects, and the
     * context menu actions then fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * each receiver only when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily, so they resolve to the views inflated from the music_controls stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Inflated each time DIALOG_TRACK_INFO is created; onPrepareDialog and onSaveInstanceState
     * search it for the section views.
     */
    private View trackInfoView;
    /**
     * Switches for the context menu and action bar entries. Each one is checked both when the menu
     * is built and when its entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Progress bar for the audio.
     */
    private SeekBar progressBar;
    /**
     * Non-null only while the options menu keeps the refresh item, which it does when needRefresh
     * is true. refreshAnimating records an animation start that arrived before the menu existed,
     * so that onCreateOptionsMenu can start it. Both flags survive recreation through the instance
     * state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;

    /**
     * Visibility that the blink runnable applies next; it is flipped after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so its posts run on the UI thread. showTrackInfo and the
     * asset fallback post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the current-time view between visible and invisible, which gives the paused
     * blink. startBlinking and stopBlinking start and stop the controller.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * A row tap plays that row; positions below 0 are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            // Need a real track
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share sentence for a track. With a title, whichever of album, artist and year are
     * present go in parentheses in that order: title "Song", artist "B" and year "1999" give "Song
     * (B, 1999)". A shareable item also gets a space and its URI appended. Without a title the URI
     * alone is used. The result is wrapped in the listening_to string, so a null item still yields
     * that string with an empty argument.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumGiven = (album != null && album.length() > 0);
                boolean artistGiven = (artist != null && artist.length() > 0);
                boolean yearGiven = (year != null && year.length() > 0);
                if (albumGiven || artistGiven || yearGiven) {
                    description = title + " (";
                    if (albumGiven) {
                        description += album;
                        if (artistGiven) {
                            description += ", " + artist;
                        }
                        if (yearGiven) {
                            description += ", " + year;
                        }
                    } else if (artistGiven) {
                        description += artist;
                        if (yearGiven) {
                            description += ", " + year;
                        }
                    } else if (yearGiven) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
     * Without that permission, the request and position are parked in the pending fields, the
     * rationale dialog or the permission request is shown, and the method returns;
     * onRequestPermissionsResult finishes the job. With the permission, the matching
     * RingtoneManager type is started at once.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the permission is requested only
            // after the user confirms the dialog. The negative button or a cancel clears the
            // pending values instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This uses the pending code stored above, so the result
                                        // arrives in onRequestPermissionsResult with the same code
                                        // that picks the sound type there.
                                        ActivityCompat.requestPermissions(Audio77318.this, new
                                                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after a direct start, so a later settings or permission result does not repeat
        // it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxOldMillisecs
     * as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver. onCreate passes 0 when a track
     * info dialog is open or pending.
     */
    private void loadPlaylistService(long maxOldMillisecs) {
        Intent msgIntent = new Intent("com.brisalix.jlab.com.Audio77318.PlaylistManager.action.LOAD", null,
                this, Audio77318_PlaylistManager.class);
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldMillisecs);
        startService(msgIntent);
    }

    /**
     * Switches from the progress dialog to the info dialog for fetched stream metadata. The
     * pending fields are cleared first, so a state save from now on no longer records an open
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        // Must run dialog creation on UI thread
        //
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Ensure any old dialog is removed
                    //
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // fillTrackInfo sets the text, and onPrepareDialog, run by showDialog, copies
                    // it into the views. The scroll is reset so a new track starts at the top.
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Derives the dialog text from stream metadata. With metadata, the title is the item title,
     * two line breaks, then the stream title: "Radio" and "Song" give "Radio", a blank line, then
     * "Song". The status lines report online for any nonzero status, then listeners, peak, max and
     * bitrate. Without metadata only the item title remains. Artist, album and year are emptied so
     * that their sections are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference here; it marks the case where nothing was
        // retrieved.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + br + br + metadata.getStreamTitle() : item.title;

            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + br + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + br + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + br + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + br + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";  // Nothing retrieved
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // Called both when the cache service connects and when the playlist adapter refreshes, so
        // the sync starts on whichever of the two arrives last. A new task object is created each
        // time because an AsyncTask instance can execute only once.
        if (cacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and runs any pending
     * automatic play. The adapter is created on the first call and afterwards only given the new
     * playlist, so the RecyclerView keeps the same adapter instance.
     */
    private void refreshPlaylistAdapter() {
        syncCache();
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
        if (abstractAdapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio77318);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) abstractAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position
        //
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // listIndex is the first fully visible row stored by savePlaylistPosition in the
        // activity's own preferences; 0 is used when none was saved.
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Automatic play needs both the playlist and the bound service. Until both exist,
        // autoPlayTrack and pendingAutoPlay stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean loading = playlist.isSameAs(audioService.getPlaylist());
                // Play starts only when the service is stopped, or when it is paused on a
                // different playlist; a service paused on this same playlist is left paused. For
                // example, with the service paused on this list and autoPlayTrack 2, autoPlayTrack
                // is cleared without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !loading)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean loading = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loading)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing was saved. Enum valueOf
     * never returns null, so the fallback to the playlist or service mode is reached only when
     * getPrefs returns null. An unknown stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                // In case saved mode is missing, try to get it from current playlist
                //
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and optionally shows a toast. Both playlists get the mode field,
     * and switching to SHUFFLE reorders them.
     */
    private void setPlaylistMode(final ShuffleMode shuffleMode, final String message) {
        // Fix playback mode
        //
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service list is shuffled only when there is no activity playlist, or when
                // hasSameOrder reports an order different from this one. This avoids shuffling a
                // second time when both already match.
                if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update mode indicator
        //
        updateShuffleIcon(shuffleMode);

        // Save to preferences
        //
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the mode is stored before anything can read it back
        // through getShuffleMode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        //
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it inactive; SHUFFLE keeps
     * the drawable and tints it active.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode, under PREF_REPEAT_MODE with OFF as the default. valueOf never
     * yields null, so the playlist and service fallback runs only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            repeatMode = RepeatMode.OFF;

            // In case saved mode is missing, try to get it from current playlist
            //
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * Pushes a repeat mode into the service through setRepeatMode and into the activity's playlist
     * field. It then updates the indicator, commits the mode and shows the optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        // Fix playback mode
        //
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update mode indicator
        //
        updateRepeatIcon(repeatMode);

        // Save to preferences
        //
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        //
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat drawable and tint. OFF is the plain icon tinted inactive, ONE_TRACK is
     * the single-track icon tinted active, and ALL_TRACKS is the plain icon tinted active.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings both indicators in line with the saved modes; used after the playlist changes and
     * after the service connects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when the caller
     * reports playing and the service holds a playlist with the same contents as this one; play
     * shows otherwise. For example, while another screen's playlist is playing, this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean thisAudio = playing && isPlayingCurrentPlaylist();

        // Show pause if this audio
        //
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisAudio) {
                playButton.setVisibility(View.GONE); // Hidden
            } else {
                playButton.setVisibility(View.VISIBLE); // Shown
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisAudio) {
                pauseButton.setVisibility(View.VISIBLE); // Shown
            } else {
                pauseButton.setVisibility(View.GONE); // Hidden
            }
        }
    }

    /**
     * A URI counts as new when it is non-null and differs from lastBadHtml; null and an equal
     * value both return false.
     */
    private boolean isNewBadHtml(final String newBadHtml) {
        // True if the new value is different from the last handled one.
        //
        boolean newHtml = true;
        if (newBadHtml == null || newBadHtml.equals(lastBadHtml)) {
            newHtml = false;
        }

        return newHtml;
    }

    /**
     * The request waiting for a permission or settings result, and the list position it applies
     * to; -1 in both means none. They stay set across the confirmation dialogs and the trip to the
     * settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager
                .PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no separate grant to check, so the answer is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * Asks the user to grant write-settings access. On OK, the system settings screen for this
     * package opens with request code 50, which onActivityResult matches in order to retry the
     * sound setting. The other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(final String message) {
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
     * Looks up the total-time view on first use and keeps it.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the control views. A color of -1
     * takes the active color from the toolbar theme's primary color; any other value is used as
     * given. onCreate passes -1, and onToolbarSwatchReady passes its index argument.
     */
    private void applyThemeColors(final int color) {
        // Active color comes from the toolbar theme unless a color is given
        //
        if (color == -1) {
            // -1 derives the active color from the toolbar theme. If the theme attribute is
            // absent, the preset active color stays.
            int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (index != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, index);
                int contentColor = ThemeUtils.getPrimaryColor(toolbarContext);
                activeColor = contentColor;
            }
        } else {
            activeColor = color;
        }

        // Inactive defaults to the active color. It is replaced by one derived from the toolbar
        // theme and the active color when the theme attribute resolves.
        inactiveColor = activeColor;

        int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (index != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, index);
            int altContentColor = ThemeUtils.getInactiveColor(toolbarContext,
                    activeColor);
            inactiveColor = altContentColor;
        }

        // The buttons, title and times get the active tint. Shuffle and repeat get the inactive
        // tint here, and updateShuffleIcon and updateRepeatIcon retint them according to the mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request before handing the track to SetRingtoneService, showing a long toast
     * and returning at the first failure. The failures are: external storage not mounted, no
     * playlist, an invalid position or missing item, a live stream, or a ringtone on a device
     * without telephony.
     */
    private void startSetRingtoneService(final int listPosition, final int type) {
        // getSoundTypeLabel throws for any type other than ringtone, notification and alarm, so
        // only those three types may reach this method.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid position leaves item null, which ends in the could-not-get-item toast below.
        if (playlist != null) {
            if (playlist.isValidIndex(listPosition)) {
                item = playlist.getItem(listPosition);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // Live streaming audio cannot be set to ringtone, notification or alarm
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Not a phone
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist's folder is sent along with the item and the sound type.
        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", item);
        msgIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        msgIntent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", type);
        startService(msgIntent);
    }

    /**
     * Builds a track's context menu. Each entry uses the action's group id and the list position
     * as its item id. The track info entry appears only when the item exists, and the ringtone
     * entry also requires telephony. No playlist or an invalid position produces no entries.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int listPosition) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(listPosition)) {
            // No valid position
            return;
        }

        AudioItem item = playlist.getItem(listPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TITLE_GROUP_ID, listPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add sound file to Android ringtone, notification sound or alarm

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SOUND_GROUP_ID_RINGTONE, listPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SOUND_GROUP_ID_NOTIFICATION, listPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SOUND_GROUP_ID_ALARM, listPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, listPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77318_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is parked, setSoundWithPermission retries it, and that
     * retry still checks the storage permission. If access is still missing, the parked request is
     * dropped. Every code, including 50, is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final
    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Try again
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's playlist to the service and starts
     * it. Pause and stop are forwarded to the service. Prev and next go to the service only when
     * it is playing this playlist. Shuffle toggles, and repeat steps to the next mode.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play action starts at the playlist's current index, or at 0 when there
                    // is no playlist.
                    intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingCurrentPlaylist returns true only with a bound service, so audioService
                // is non-null in this branch.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service is elsewhere or unbound, so only this list's cursor moves, and
                    // the rows are redrawn to show the new current row.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            case R.id.indicator_shuffle:
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Runs the action for a context entry, taking the list position from the item id; an id of -1
     * goes straight to the superclass. Every handled group returns true even when nothing could be
     * done, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TITLE_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    if (track != null) {
                        track.type.isLiveStream();

                        // The track info is fetched when the progress dialog is prepared
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Write-settings access is checked first, and setSoundWithPermission then handles the
            // storage permission, so up to two grants can be requested before the sound is set.
            case SOUND_GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, listPosition);
                    }
                }
                return true;
            case SOUND_GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, listPosition);
                    }
                }
                return true;
            case SOUND_GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, listPosition);
                    }
                }
                return true;
            // Shares the describeTrack sentence as plain text through ACTION_SEND. A missing
            // playlist or track shows a toast and starts nothing.
            case SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listPosition);
                        if (track != null) {
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                // As a fail-safe, use the application name if the track string is empty
                                //
                                description = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a cacheable, non-stream track and hands the cache a PendingIntent that
            // starts AudioService playing this track. The play intent carries the position, the
            // playlist id, the manager prefix, the title if there is one, and a nested
            // PendingIntent that reloads the saved playlist file.
            case DOWNLOAD_AND_PLAY_GROUP_ID_AUDIO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    // Can only download files that match expected extension
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras match each other, and
                        // with flags 0 the existing one is returned with its old extras. Fresh
                        // request codes from IdGenerator keep each download's play intent
                        // distinct.
                        int requestCode = IdGenerator.next();
                        Playlist curPlaylist = playlist;
                        String title = track.title;

                        Intent serviceIntent = new Intent("com.brisalix.jlab.com.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", listPosition);
                        serviceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            serviceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        serviceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio77318_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);
                        }

                        Intent intent = Audio77318_PlaylistManager.createLoadIntent(this,
                                "Audio77318_playlist.json");
                        serviceIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with the same URI and
                            // PendingIntent as extras and with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", track.uri);
                                intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a plain download without playback, either through the bound service or
            // through a DOWNLOAD intent with AUTOPLAY set to false.
            case DOWNLOAD_GROUP_ID_AUDIO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    // Can only download files that match expected extension
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", track.uri);
                        intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case RESET_STATUS_GROUP_ID_AUDIO:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case PLAYBACK_GROUP_ID_IMMEDIATE:
            case PLAYBACK_GROUP_ID_LIST:
                playTrack(listPosition);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Queued and stop act only on the row the service is currently on, and only within
            // this playlist. startPosition is reset and autoplay is turned off before the pause or
            // stop action is sent.
            case PLAYBACK_GROUP_ID_QUEUED:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, Audio77318.this,
                            audioService.getClass());
                    startService(i);
                }
                return true;
            case PLAYBACK_GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getStopAction(), null,
                            Audio77318.this, audioService.getClass());
                    startService(i);
                }
                return true;
            // Resets a track's saved progress to 0. For the service's current track, playback also
            // seeks to 0. The cache progress is reset whenever the cache service is bound, and the
            // rows are redrawn when anything changed.
            case TOGGLE_GROUP_ID_AUDIO_PIN:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(listPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Simple way to refresh view is to invalidate it by notifying the adapter
                        //
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the track's cached entry, either through the bound cache service or by
            // starting AudioCacheService with a DELETE intent.
            case DELETE_GROUP_ID_AUDIO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views and state in this order: inflate the controls stub, wire the buttons, create
     * the list, restore saved state, read the AutoPlayTrack extra, then obtain the playlist.
     * Playback waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio77318_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept; the share handlers use it to name the app when there is no
        // track text.
        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameId(this);
        }

        // The local flag is true for an open info dialog or for a fetch in progress, and in either
        // case the one-day age limit below is dropped.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a row to play once the service connects; -1 means none.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is idle, an expandable list is loaded asynchronously. It
        // arrives through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED triggers expansion. A
        // non-expandable list is built right here from the resource arrays.
        if (!Audio77318_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable list needs the refresh action and a load
            // from the saved file; otherwise the playlist is built synchronously.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio77318_track_types, R.array.Audio77318_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, which is one day.
                long maxOldMillisecs = 1000L * (60 * (60 * 24));
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxOldMillisecs = 0L; // Load regardless of age
                }

                loadPlaylistService(maxOldMillisecs);
            } else {
                // Playlist is built from the resource arrays
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander is keyed, set to automatic loading, and given the saved modes, so
                // the new playlist starts with them.
                expander.key = "Audio77318/playlist_510289_544672_77318";
                expander = expander.withResources(this,
                        R.array.Audio77318_track_files,
                        R.array.Audio77318_track_titles,
                        R.array.Audio77318_track_descriptions,
                        R.array.Audio77318_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass()
                        .getName();

                // refreshPlaylistAdapter runs before the service is bound, so any automatic play
                // waits in autoPlayTrack for onServiceConnected.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so this activity waits for its
            // broadcast. After recreation, playlistExpandable and needRefresh come from the saved
            // state; on a fresh start they are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio77318_track_types, R.array.Audio77318_track_files);
                needRefresh = playlistExpandable;
            }

            // The refresh item may not exist yet; in that case startRefreshAnimation records the
            // request for onCreateOptionsMenu.
            if (Audio77318_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        applyThemeColors(-1); // Retrieve color from toolbar theme key
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called; the info
     * view is kept in trackInfoView for onPrepareDialog. OK and cancel on the info dialog clear
     * showingTrackInfo, so later prepares and saves stop treating it as open. Cancelling the
     * progress dialog cancels the running fetch, clears the pending item and removes the dialog,
     * so the next show creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Shows share as an action with its icon when it is enabled, and removes it otherwise. The
     * refresh item is kept only when needRefresh is set, and an animation requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            // Set up share action
            //
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh action
        //
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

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

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the references to the pending track and to the
     * service.
     */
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

    /**
     * Handles the options menu. Refresh saves the scroll position and starts a new expansion.
     * Share builds its text from the service's now-playing text plus the URI of a shareable
     * current item; without the service it describes the local playlist's current track, and it
     * falls back to the app name. Shuffle entries, and repeat entries when there is no playlist,
     * are also passed to the superclass, whose answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string
                            .no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null) {
                    // Without the service, the local playlist's current track is described, but
                    // only when one is selected.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    // As a fail-safe, use the application name if the track string is empty
                    //
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                            sourceId));
                }

                // Share activity for SEND action
                //
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The mode is applied without a toast, and the item also goes on to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null /* don't Toast text**/);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null /* don't Toast text**/);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null /* don't Toast text**/);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null /* don't Toast text**/);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null /* don't Toast text**/);
                } else {
                    handled = false;
                }
                break;
            // This entry only reports with a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                handled = false;
                break;
        }

        // Otherwise pass it up the chain
        //
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the framework
        // asks for a retained instance.
        retainingInstance = false;
    }

    /**
     * Fills a dialog before each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            // Each section (artist, album, year, stream and description) is shown with its heading
            // and divider only when its text is non-empty. For example, a file tagged with an
            // artist but no album shows the artist section and hides the album section.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        break;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    break;
                }

                // Reached only when the description section is shown. The scroll restore is posted
                // so that it runs after the dialog has been laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            // Starts the fetch for pendingItem, chosen by track type: stream metadata for live
            // streams, embedded tags read from an asset file descriptor for asset tracks, and
            // HtmlFetchTask on the URI for the rest.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml is not fetched again; empty metadata
                        // opens the dialog with the title only.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            // Fetch the stream's metadata
                            //
                            MetadataFetchTask theTask = new MetadataFetchTask(new Audio77318_MetadataListener(this, item));
                            pendingTask = theTask;
                            theTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Shows the tags read from the file
                        //
                        final TrackInfoCallback fetchListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // A null result becomes an empty TrackInfo, so the item title is
                                // used when there is no tag title.
                                final TrackInfo info = tags != null ? tags : new TrackInfo();
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask theTask = new AssetTrackInfoTask(fetchListener);
                            pendingTask = theTask;
                            try {
                                String uriAsset = item.uri;

                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and URI "a.mp3" give "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                String filePath = uriAsset; // Default if folder not set
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + uriAsset;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                theTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the dialog still appears,
                                // showing only the item's title and description.
                                pendingTask = null;
                                pendingItem = null;

                                // Show what is known about the track
                                //
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlFetchTask theTask = new HtmlFetchTask(fetchListener);
                            pendingTask = theTask;

                            theTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a post, after the
                    // current show has completed, and the failure is reported.
                    if (handler != null) {
                        handler.post(new Audio77318_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes. Any mode other than
     * SEQUENTIAL ticks shuffle on; OFF, or any repeat mode other than ONE_TRACK and ALL_TRACKS,
     * ticks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                if (mode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a parked sound request after the storage permission dialog. The track comes from
     * pendingTrackIndex, not from the request. A denial or an empty result does nothing, and the
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager
                            .TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Rechecks an expandable playlist when the activity comes back from the stopped state. An
     * EXPANDED manager status starts a fresh expansion, and a SAVED status reloads the file with
     * the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdLoader.refresh();

        PlaylistStatus status = Audio77318_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxOldMillisecs = 1000L * (60 * (60 * 24));
            loadPlaylistService(maxOldMillisecs);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The scroll offset is read from the
     * live view, and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is pending, binds
     * the cache service while it is not bound, and registers the receivers for player, ringtone
     * and playlist manager broadcasts. updatePlayerUi shows the idle state until
     * onServiceConnected fills in the panel.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. Clearing trackTitleView and
     * progressBar makes the next update look them up again, and with progressBar null the progress
     * updater stops rescheduling itself.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saved only while the manager is neither saving nor expanding.
        if (playlistExpandable) {
            if (!Audio77318_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color other than -1 becomes the music controls' background, and the tint colors are
     * then recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int index) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(index);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Points the given playlist at the track the service is playing and hands it to the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service playlist is not equal to the activity's playlist but has the same
        // contents as the new one, the new playlist's index is pointed at the service's track. The
        // service's own index is used if it still points at the service's current item; otherwise
        // the item is searched for in the new playlist, first as an item and then by URI. A
        // service playlist with different contents leaves the service untouched. The new playlist
        // also takes the service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int foundIndex = servicePlaylist.getCurrentIndex();
                    if (foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            foundIndex = newPlaylist.indexOf(serviceItem);
                            if (foundIndex == -1) {
                                foundIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }

                    // An index of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // The service receives the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service's playlist has the
     * same contents as this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages about another playlist
                return;
            }

            if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                // valueOf maps the STATE extra to the enum, and a missing or unknown name throws.
                // Preparing shows the new title with pause visible and zero progress. Stopped
                // resets progress and blanks the title unless it already says no_track. Playing
                // refreshes the whole panel. Paused shows play and starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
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

                // Simple way to refresh view is to invalidate it by notifying the adapter
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    // The position feeds the seek bar, whose maximum updatePlayerUi sets to the
                    // service's duration, and also the elapsed-time text.
                    int position = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped becomes empty, unless the title already shows no_track.
                String stringText = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                if (stringText != null && stringText.length() != 0) {
                    // Clear the text if the service is stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState
                            .Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R
                                .string.no_track))) {
                            stringText = "";
                        }
                    }
                } else {
                    stringText = getString(R.string.no_track);
                }

                setTrackTitle(stringText);
            } else if (!"com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {

                // TRACK_CHANGED needs no handling here; an ERROR shows its message as the title.
                String stringText = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                if (stringText != null) {
                    setTrackTitle(stringText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisalix.jlab.com.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            boolean updateService;

            // updateService is worked out before the playlist is replaced: the service gets the
            // new playlist when it has none or holds one with the same contents as the old one.
            // The new playlist takes the saved modes, is synced with the service, shown and saved
            // again. The panel is then refreshed, and a paused service on this playlist resumes
            // the blinking.
            if ("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Copy saved settings to newly-loaded playlist.

                updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio77318_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Saving happens here after a load, but not after an expansion.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist could not be loaded for any reason
                expandPlaylist();
            } else if ("com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load, except that nothing is saved here, because the expansion request
                // asked the manager to save after expanding. The refresh animation stops in either
                // case.
                updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio77318_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brisalix.jlab.com.Audio77318.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, which is to stop the refresh animation. A
                // missing status ends processing, and valueOf throws on unknown names.
                String statusString = intent.getStringExtra(
                        "com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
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

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result.
     * Before the service starts, a fresh expander-built playlist with the key, load mode and saved
     * modes is published as the manager's current playlist. Completion or failure arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs in the meantime.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.brisalix.jlab.com.Audio77318.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77318_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio77318/playlist_510289_544672_77318";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass()
                .getName();
        Audio77318_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio77318_track_files);
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio77318_track_titles);
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio77318_track_descriptions);
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio77318_track_types);
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");
        msgIntent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        startRefreshAnimation();
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and resets the elapsed time.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible, whichever phase the blink was in. Nothing
     * happens before the current-time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection the service instance is taken from the binder. If the service already holds a
     * non-empty playlist with the same contents, the activity adopts that instance, so both share
     * one cursor and one state. If the service holds none, it gets this playlist. Then a requested
     * track, or the first track when pendingAutoPlay is set, is played, and the indicators follow
     * the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            audioService = (AudioService) theBinder.service.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist; take it over if it has the same contents
                    //
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet; give it this one
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // Track was given, so use it
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false; // no duplicate play requests
                } else if (pendingAutoPlay) {
                    // No track given, but it should be auto played anyway
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Ensure indicator icons are updated
            //
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges this screen's own cache file into it, and then starts
     * a sync if the playlist is already there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) theBinder.service.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio77318_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for toast messages; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The text is kept in statusText, so onCreate can put it back after recreation and other
     * handlers can check for the no_track placeholder.
     */
    private void setTrackTitle(final String stringText) {
        statusText = stringText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(stringText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, together with the playlist's playback state name and current index. For
     * example, with rows 3 to 9 fully visible, listIndex becomes 3.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0; // Use first position if nothing is visible
        }

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Starts a track in the service. The item comes from the adapter, so nothing happens before
     * the adapter exists or without a service. The service gets this playlist, start position 0,
     * autoplay off, and a play action carrying the index.
     */
    private void playTrack(final int trackIndex) {
        // Must set the index active so the item gets the active color
        //
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio77318.this, audioService.getClass());
            intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes updatePlayerUi look it up again, and a null
            // view makes updatePlayerUi replace the title with the service's now-playing text.
            trackTitleView = null;

            // Without a binding, the play intent doubles as the bind intent, and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                // Bind to the service if not bound yet
                //
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Refreshes the playback panel from the service. Without a service, or with the service on
     * another playlist, everything shows idle: the seek bar is disabled at 0, the times show 0:00,
     * the title is no_track, and there is no blink. Otherwise the seek bar spans the service's
     * duration, the position and duration texts are set, and a once-per-second progressUpdater is
     * scheduled while playing.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Not playing - disable and reset progress bar
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when none has been set, the view was reset, or it
                // still shows no_track, so an error or status message is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = "0:00";
                int seekPosition = audioService.getPosition();
                // A value of -1 from getPosition or getDuration is shown as 0:00.
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    progressBar.setProgress(0);
                }
                setCurrentTimeText(timeText);

                timeText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // Moving the SeekBar changes the playback position in the service.
            //
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek; programmatic setProgress calls report fromUser as false
                // and are ignored. The elapsed text follows the drag even when the service is on
                // another playlist, but the seek is sent only for this one.
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds a playlist with the same contents as this one, judged by
     * isSameAs rather than by identity; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playingCurrent = true;
            }
        }

        return playingCurrent;
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the cache's
     * path for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Moves the seek bar and the elapsed time to the service position, and reposts itself every
     * 1000 ms while the service is playing. It stops when playback stops, when the service is
     * gone, or once onStop has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            SeekBar progressBar = Audio77318.this.progressBar;
            if (progressBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    progressBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The mode preferences live in a named file, separate from getPreferences, which holds the
     * list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE action is sent;
     * the action itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77318.PlaylistManager.action.SAVE", null,
                Audio77318.this, Audio77318_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");

        Audio77318_PlaylistManager.setCurrentPlaylist(playlist); // Save current playlist

        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise refreshAnimating
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        // Without the menu item, remember to start once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action view and clears any recorded start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Syncs the cache states of the playlist's items on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads; syncCache sets it before calling execute.
         */
        Audio77318 activity;

        /**
         * Reconciles each playlist item's cache record with its file and with the player. A pinned
         * record whose file is missing, or whose keep-cached setting is off, gets setItemFlag
         * false. A DOWNLOADED record is flagged when its file exists and keep-cached is on, and is
         * reset to NONE otherwise. Queued records are enqueued when auto-download is enabled.
         * PLAYING or STREAMING records that are not the service's current track become STOPPED,
         * and the current track takes STREAMING, PLAYING or PAUSED from the player.
         */
        @Override
        protected Object doInBackground(final Object[] parameters) {
            Playlist playlist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean changesMade = false;

            if (playlist != null && activity.cacheService != null) {
                boolean useExternal = CacheSettings.isKeepCached();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    boolean samePlaylist = playlist.isSameAs(
                            playerService.getPlaylist());

                    // On another playlist the current item is AudioItem.empty(), and the isCurrent
                    // checks below are acted on only when samePlaylist is true.
                    AudioItem currentItem = samePlaylist ?
                            playerService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    // The loop checks isCancelled, so a cancel from onStop ends it between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fileUriText = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(fileUriText)) {
                                // Record was found - make sure cache files
                                // indicated as good are actually good
                                CacheItem cachedItem = activity.cacheService.getItem(fileUriText);
                                if (cachedItem.pinned) {
                                    if (!(useExternal && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setItemFlag(fileUriText, false);
                                        changesMade = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExternal && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileUriText, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUriText,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                CacheItem.CacheState status = cachedItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Not playing anymore
                                    activity.cacheService.setItemStatus(fileUriText,
                                            CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (playerService.isPlaying()) {
                                    playState = playerService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (playerService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped player leaves the current track's cache status as
                                    // it is.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(fileUriText, playState);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // No audio service - only check the cache files
                    //
                    int itemCount = playlist.size();
                    // Without a player only the file checks run, and playing states are left
                    // alone.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fileUriText = track.uri;
                            if (activity.cacheService.containsItem(fileUriText)) {
                                CacheItem item = activity.cacheService.getItem(fileUriText);
                                if (item.pinned) {
                                    if (!(useExternal && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setItemFlag(fileUriText, false);
                                        changesMade = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExternal && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(fileUriText, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUriText,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changesMade);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task skips the redraw.
         */
        @Override
        protected void onPostExecute(final Object results) {
            // Notify adapter if items changed
            Boolean changesMade = (Boolean) results;
            if (!isCancelled() && changesMade.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
