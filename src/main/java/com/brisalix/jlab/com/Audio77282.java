/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and per-track caching through a bound AudioCacheService. The playlist comes from
 * one of two sources. It is either built at once from resource arrays, or, when it is expandable,
 * loaded or expanded by Audio77282_PlaylistManager. The manager answers through local broadcasts
 * caught by PlaylistManagerReceiver, which gives the list to the service and to the RecyclerView
 * adapter. Service state comes back through AudioServiceReceiver and the serviceConnection
 * callback, which update the seek bar, time labels, title and play/pause buttons. onStart binds
 * both services and registers three receivers, and onStop undoes each of them, so broadcasts reach
 * this activity only between those two calls.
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
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for the control buttons, and also the item-click listener and
 * context-menu creator for PlaylistAdapter. refreshPlaylistAdapter passes it three times to the
 * adapter constructor. Context-menu entries are built in onCreateItemContextMenu and handled in
 * onContextItemSelected. The group id carries the action and the item id carries the playlist
 * position.
 */
public class Audio77282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Returned by getActivityTypeForAnalytics as the activity type reported to the base class.
     */
    private static final String ANALYTICS_EVENT_TITLE = "Audio";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset. onCreate replaces it with AppInfo.getAppNameId(this), and the share code
     * passes it to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Together with pendingResultCode, holds the context-menu action that is waiting for a
     * permission: 1 ringtone, 2 notification sound, 3 alarm sound. The position is kept in
     * pendingResultCode. -1 in both means nothing is pending, and every path that ends the
     * permission flow resets both.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the pending ringtone action. onRequestPermissionsResult reads it
     * because the system callback carries only the request code, not the position.
     */
    private int pendingResultCode = -1;

    /**
     * Last dominant swatch color from onToolbarSwatchReady, painted as the background of the
     * music-controls bar.
     */
    private int toolbarColor;

    /**
     * The activity's playlist. It is replaced by the playlist manager's broadcasts and, in
     * onServiceConnected, by the service's own instance when both describe the same playlist, so
     * the two can end up sharing one object.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;


    /**
     * At most one sync task runs at a time: syncCache starts a new one only when this is null or
     * FINISHED, and onStop cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track-info fetch in flight. It is cancelled from the progress dialog's cancel listener
     * or onDestroy, and showTrackInfoDialog clears it once a result arrives.
     */
    TrackInfoTask currentTask;

    /**
     * Track whose info is being fetched. The context menu sets it before showing dialog 3,
     * onPrepareDialog(3) starts the fetch for it, and it is saved under "GettingTrackInfo" so a
     * recreated activity can resume.
     */
    AudioItem pendingItem;
    /**
     * hasNewHtml compares a live stream's uri against this value, and a match skips the metadata
     * fetch. Volatile so that a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private Audio77282.SetRingtoneReceiver setRingtoneReceiver;
    private Audio77282.PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained from the binder in onServiceConnected. It stays null until then and is set to null
     * again in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
     * only when this is false.
     */
    private boolean serviceBound;
    private Audio77282.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. Context-menu cache actions call it directly when present and
     * otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set when bindService is called and cleared in onStop. onStart checks it with serviceBound so
     * a second bind is not issued while the first is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * Guards both the bind in onStart and the unbind in onStop for the cache service.
     */
    private boolean cacheBound = false;

    /**
     * These four flags gate the matching context-menu entries. The handlers check them again, so a
     * disabled action does nothing even if its menu item were delivered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item.
     */
    private boolean shareMenuVisible = true;

    private PendingCacheTask cacheService;

    /**
     * The seek bar and view fields below are looked up lazily and dropped in onStop. Setting one
     * to null forces the next setter to look the view up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh menu item, found only when refreshNeeded is true; otherwise null.
     * updateRefreshProgress uses its absence to defer showing progress.
     */
    private MenuItem refreshItem;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects
     * loading over a direct build in onCreate, and it enables the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Request to start track 0 once both the service and the playlist are ready. It is consumed in
     * refreshPlaylistAdapter or onServiceConnected, whichever can act first.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Runs the toggle built in the constructor. It is started when playback is paused and stopped
     * by resetBlink.
     */
    private BlinkController blinker;
    /**
     * Phase of the blink: when true, the next tick shows the time and then flips to false, so
     * visibility alternates on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once and set back to -1, so playback is not restarted on later refreshes.
     */
    private int autoPlayTrack;

    /**
     * Every receiver in this activity registers with this local manager, so it only hears in-app
     * broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created in the constructor, so it posts to the thread that built the activity.
     * showTrackInfoDialog and the error runnables rely on it to run dialog work there.
     */
    private final Handler handler;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The six trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog(2), and
     * saved and restored in the instance state so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track-info dialog is up and cleared by its OK button or cancel. In onCreate a
     * true value makes the playlist load pass a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog. showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * One toast is reused so a fast series of mode changes replaces the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * primaryColor and secondaryColor start at a fixed default and are replaced by
     * applyThemeColors. primaryColor tints the active controls and secondaryColor tints the
     * inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar is set to that value
                    // and the label reads 0:00, instead of formatting a negative time.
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
                    return;
                }
                logSeekBarEnabled();
            }
        }
    };

    /**
     * Both the blink toggle and the handler are created here. The sentinel values tell onCreate
     * that the rotation has not been read yet and that no auto-play track was requested.
     */
    public Audio77282() {
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // The toggle does nothing until the time label has been looked up, so ticks that
                // come before the first setCurrentTime are ignored.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    private static boolean logPlaybackEnabled() {
        return true;
    }

    private static boolean logNowPlayingEnabled() {
        return true;
    }

    private static boolean logSeekBarEnabled() {
        return false;
    }

    private static boolean logCacheEnabled() {
        return false;
    }

    /**
     * The argument is a color from the toolbar swatch, or -1 when none is available. For -1, the
     * color is taken from the toolbar theme attribute; if that attribute does not resolve,
     * primaryColor keeps its earlier value. secondaryColor is then taken from
     * ThemeUtils.getInactiveColor for the same theme, and the result is applied to every control
     * in the music bar.
     */
    private void applyThemeColors(int textColorSecondary) {
        if (textColorSecondary == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColorSecondary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = textColorSecondary;
            }
        } else {
            primaryColor = textColorSecondary;
        }

        // Starting secondaryColor at primaryColor means the indicators match the other controls
        // when no toolbar theme is found.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Apply the colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView current_time = (TextView) findViewById(R.id.time_current);
        if (current_time != null) {
            current_time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the share text for a track. With a title, the non-empty artist, album and year are
     * appended in that order inside parentheses, separated by commas. Example: title "Song",
     * artist "A", no album, year "2001" gives "Song (A, 2001)". Shareable items then get a space
     * and their uri. With no title, the uri alone is used. The result is always wrapped in the
     * listening_to string, even when it is empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);
                String details = title;

                // Parentheses are added only if at least one field is present, so a bare title
                // stays as it is, with no empty "()".
                if (has_artist || has_album || has_year) {
                    details = title + " (";
                    if (has_artist) {
                        details += artist;
                        if (has_album) {
                            details += ", " + album;
                        }
                        if (has_year) {
                            details += ", " + year;
                        }
                    } else if (has_album) {
                        details += album;
                        if (has_year) {
                            details += ", " + year;
                        }
                    } else if (has_year) {
                        details += year;
                    }
                    details += ")";
                }

                // details already holds at least the title here, so the separating space is always
                // added before the uri.
                if (audioItem.isShareable()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += audioItem.uri;
                }

                description = details;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Before API 23 (M) writing system settings is granted at install, so only later versions need
     * the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone. The result hides the ringtone menu entry and blocks the ringtone type in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the action and then asks the user. OK opens the system write-settings screen with
     * request code 50, which onActivityResult matches to replay the action. Cancel, back or any
     * other button clears the pending action so nothing replays later.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;      // Remember what we were trying to do
        pendingResultCode = position;
        int message_id = R.string.write_settings_permission_request;
        showConfirmDialog(
                getString(message_id), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri must name this app's package so the settings screen
                                // opens the toggle for this app and not a generic list.
                                intent.setData(Uri.parse("package:com.brisalix.jlab.com"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;        // Reset the pending action
                                pendingResultCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;        // Reset the pending action
                        pendingResultCode = -1;
                    }
                });
    }

    /**
     * Second permission gate, reached after write-settings access is known. There are three
     * outcomes: a rationale dialog, a direct system request, or, when storage access is already
     * granted, running the action at once. Only type values 1, 2 and 3 do anything.
     */
    private void handleStoragePermission(int type, int position) {
        // Remember the pending action so it can be resumed once the permission is granted
        pendingRequestCode = type;
        pendingResultCode = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it
                int message_id = R.string.file_save_permission_request;
                showConfirmDialog(
                        getString(message_id), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending action type serves as the permission request
                                        // code, so onRequestPermissionsResult's cases 1 to 3 map
                                        // straight back to the ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio77282.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;        // Reset the pending action
                                        pendingResultCode = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;        // Reset the pending action
                                pendingResultCode = -1;
                            }
                        });
            } else {
                // The request code is the action type for the same reason as in the rationale
                // path; pendingResultCode still holds the position for the callback.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so go ahead.
            switch (type) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;        // Reset the pending action
            pendingResultCode = -1;
        }
    }

    /**
     * The request code is the action type recorded in handleStoragePermission, and the position
     * comes from pendingResultCode. Nothing runs when the grant array is empty, which happens on
     * cancellation. The pending state is cleared afterwards in every case, including codes passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;        // No more pending action
        pendingResultCode = -1;
    }

    /**
     * Only request code 50, from the write-settings screen, is handled. If access is now granted,
     * the pending action is replayed through handleStoragePermission, which may still have to ask
     * for storage. The pending values must not be cleared before that replay, which is why both
     * are checked against -1 first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingResultCode != -1) {
                        // replay the action that was pending
                        handleStoragePermission(pendingRequestCode, pendingResultCode);
                    }
                } else {
                    // permission was denied
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a phone. Each failure shows a toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int type) {
        boolean ready = true;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeLabel throws for any type other than the three RingtoneManager
            // constants, so callers must pass only those.
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
            ready = false;
        }

        if (ready) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else {

                        // Notification and alarm sounds are allowed without a phone; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in failure toasts. Any other value throws
     * IllegalArgumentException instead of returning a blank label.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeLabel;
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast gets the new text and is shown
     * again, so a burst of messages shows only the latest.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and again after the field is cleared; if the layout has no
     * such view, the text is dropped.
     */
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

    /**
     * statusText is updated before the view lookup, so the title survives even when the view is
     * not there yet and can be restored from the saved state.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Before the service starts, the settings are handed over as a playlist registered through the
     * manager's static setCurrentPlaylist. The intent carries the four resource-array ids, the
     * file name and a save-after-expanding flag. The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast; refresh progress is shown until PlaylistManagerReceiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77282_PlaylistManager.class);

        // Hand the playlist settings to the playlist manager before it expands the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the direct build in onCreate, so the expanded and the directly built
        // playlist can be recognised as the same one.
        expander.key = "Audio77282/playlist_510289_544672_77282";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // This local shadows the field. The activity's playlist is replaced only when the expanded
        // result is broadcast.
        Playlist playlist = expander.build();
        Audio77282_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77282_track_files);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77282_track_titles);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77282_track_descriptions);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77282_track_types);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77282_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }
    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void syncCache() {
        // A task still PENDING or RUNNING blocks a new one. Since this is called both from
        // refreshPlaylistAdapter and from cacheConnection, whichever of the playlist or the cache
        // service arrives last starts the sync.
        if (audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * On first use, the adapter is created with this activity as its three callbacks and the row
     * layout. Later calls only swap in the current playlist. The list then scrolls to the saved
     * row. Once the service is bound, any pending auto-play or refresh request is consumed.
     */
    private void refreshPlaylistAdapter() {
        syncCache();
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio77282));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to the (approximate) current position

            int index = 0;
            // This is the activity's own preference store from Activity.getPreferences(int), not
            // the named file returned by the private getPreferences(); savePlaybackState writes
            // listIndex to the same store.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // autoPlayTrack wins over needsPlaylistRefresh. Playback starts only if the
                    // service is stopped, or paused on a different playlist. Both requests are
                    // consumed as soon as the service is bound, whether or not they played.
                    if (autoPlayTrack >= 0) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        needsPlaylistRefresh = false;
                    } else if (needsPlaylistRefresh) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                            playTrack(0);
                        }

                        needsPlaylistRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * Named store holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. It is
     * distinct from the per-activity store used for the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.brisalix.jlab.com.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is converted with valueOf, which throws IllegalArgumentException for a name
     * that is not a ShuffleMode constant. Without a stored value, the default SEQUENTIAL is used.
     * The fallback to the playlist, then the service, then SEQUENTIAL applies only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String s_mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s_mode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode: REPEAT_MODE defaults to OFF, an unknown stored name makes
     * valueOf throw, and the playlist/service fallback applies only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String s_mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s_mode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). With a playlist it
     * also saves the playback-state name and the current index. commit writes synchronously, so
     * the values are on disk before onPause returns or the refresh starts.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
     * startService. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77282.PlaylistManager.action.SAVE", null, this, Audio77282_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77282_playlist.json");

        Audio77282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and plays a playlist that isSameAs this one. Most UI
     * updates and receiver branches depend on it, so another playlist playing leaves this screen
     * idle.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resolves the cache entry's file name to a path through the cache service and checks the
     * disk. It runs on CacheSyncTask's background thread, and an empty or null name counts as
     * missing.
     */
    private boolean isCachedFileExisting(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is simply installed with a start
        // position of 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The caller has already stored the new list in the playlist field, so this
                // compares the service list with the new list. When they are not equal but
                // describe the same playlist, the current track is looked up again. When they
                // describe different playlists, the method returns and the service keeps its own
                // list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is searched in the new list by identity and then by uri.
                    // Example: the service plays X, now at 5 in the new list, so index 5 is
                    // selected; an item found by neither search leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the row states drawn
                // from it match what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The index is stored in the activity playlist first; the item comes from the adapter. Nothing
     * plays unless both the item and the service exist. The play action goes through startService,
     * so playback does not depend on the binding. If the service is not bound, the same intent is
     * used to bind it, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateServiceUi treat the title as unset
                // and fetch the new now-playing text.
                titleView = null;   // Causes resync
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceUi();
                }
            }
        }
    }

    /**
     * A playing service counts only when it plays this playlist. Exactly one of the play and pause
     * buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }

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
     * Stops the blink and leaves the time label visible. It does nothing before the label has been
     * looked up.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the fields read by onPrepareDialog(2). Album, artist and year are empty here, so the
     * dialog hides those rows. With real metadata, which is compared by reference with
     * TrackMetadata.empty(), a non-empty stream title is appended below the track title after two
     * line separators. A five-line status block (status, listeners, peak, max, bitrate) is also
     * built.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String title;
        String album;
        String artist;
        String year;
        String description;
        if (metadata == null || metadata == TrackMetadata.empty()) {
            title = audioItem.title;
            album = "";
            artist = "";
            year = "";
            description = audioItem.description;
        } else {
            title = audioItem.title;
            album = "";
            artist = "";
            year = "";
            description = audioItem.description;
        }

        String shoutcast = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String br = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                title += br + br + metadata.getStreamTitle();
            }

            // A non-zero status selects the online string; zero selects offline.
            String status = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

            shoutcast = status + br + currentListeners + br + peakListeners + br + maxListeners + br + bitrate;
        }

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fetch callbacks may arrive off the UI thread, so the dialog work is posted to the handler.
     * currentTask and pendingItem are cleared first, so the progress cancel listener and
     * onSaveInstanceState no longer see a fetch. The posted block closes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside tap, so callers can clear their
     * pending state on every exit.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored, so a click on a row being
     * removed plays nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is its action and its item id is the position, which
     * onContextItemSelected decodes. Track info (group 6) is added only for an existing item.
     * Ringtone needs a phone, and each sound or share entry appears only while its flag is on. An
     * invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String title = audioItem.title;
                    menu.setHeaderTitle(title);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TITLE;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" argument whether the parent activity
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service the activity playlist and plays its current index, or 0 without a
     * playlist. Pause and stop send the service's own actions. Previous and next are delegated to
     * the service only when it plays this playlist; otherwise they move the local selection and
     * redraw the list without starting playback. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        // PLAYER_TYPE 0 is also passed by onStart's bind intent and the cache
                        // auto-play intent.
                        intent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(mode, message);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(mode, message);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    String message;
                    switch (mode) {
                        case OFF: {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, message);
                            break;
                        }
                        case ONE_TRACK: {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, message);
                            break;
                        }
                        case ALL_TRACKS: {
                            mode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, message);
                            break;
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action; NO_POSITION and unknown
     * groups go to the base class. Groups 11, 14 and 15 also report an analytics event. Every
     * handled group returns true, even when its preconditions failed and nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            boolean sendAnalyticsEvent = false;
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog(3), which starts the fetch
                            // for pendingItem, so pendingItem must be set first.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and plays it when done. The auto-play
                            // PendingIntent targets AudioService's PLAY action with the index,
                            // player type, playlist id, manager prefix and title. It also carries
                            // a nested PendingIntent that reloads the playlist file, so the
                            // service can rebuild the list if needed. Each PendingIntent gets its
                            // own IdGenerator request code so they stay distinct.
                            int statusRequestCode = IdGenerator.next();

                            Playlist _playlist = playlist;
                            String title = audioItem.title;
                            String action = "com.brisalix.jlab.com.audio.action.PLAY";
                            Intent autoPlayIntent = new Intent(action, null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                            if (_playlist != null) {
                                autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_ID", _playlist.id);
                            }
                            autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_MANAGER_PREFIX", Audio77282_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio77282_PlaylistManager.createLoadIntent(this, "Audio77282_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.brisalix.jlab.com.extra.PLAYLIST_LOAD_INTENT", pi);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, statusRequestCode, autoPlayIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly; otherwise the same
                                // download is requested with an intent, with AUTOPLAY set and the
                                // PendingIntent as extra.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.brisalix.jlab.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                sendAnalyticsEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without auto-play. Live streams and items that
                            // cannot be cached are skipped in both branches.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                String action = "com.brisalix.jlab.com.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brisalix.jlab.com.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; with no binding, the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                String action = "com.brisalix.jlab.com.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisalix.jlab.com.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(position);
                    sendAnalyticsEvent = true;
                    break;
                }
                // When the service plays this playlist, the track is rewound to 0 and its stored
                // progress is reset. Otherwise only the stored progress is reset, which needs the
                // cache service. The list is redrawn only when something was reset.
                case 18: {
                    boolean reset = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop (group 17) act only when the service plays this playlist and the
                // position is valid. Both first clear the start position and auto-play.
                case 16: {
                    boolean pause = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            pause = true;
                        }
                    }

                    if (pause) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean stop = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            stop = true;
                        }
                    }

                    if (stop) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Each sound type checks its flag, then write-settings access, then storage
                // access. The type code passed on (1, 2 or 3) is reused as the permission request
                // code.
                case 1: {
                    if (!ringtoneEnabled) {
                        break;
                    }

                    // Setting a ringtone needs the write-settings permission first
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    break;
                }
                case 2: {
                    if (!notificationEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    break;
                }
                case 3: {
                    if (!alarmEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    break;
                }
                // Share text comes from buildTrackDescription. A missing playlist or item shows a
                // toast and breaks out before any share intent is sent.
                case 4: {
                    if (!shareEnabled) {
                        break;
                    }

                    String description = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            description = buildTrackDescription(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // buildTrackDescription wraps even an empty description in listening_to, so
                    // this fallback to the app name applies only when that whole string comes out
                    // empty.
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (sendAnalyticsEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the saved
     * state is restored before the playlist source is chosen. An expandable playlist is loaded
     * through the manager; otherwise it is built from resources at once. If the manager is already
     * busy, its broadcast is awaited instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio77282_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;

            // These keys must match onSaveInstanceState exactly; a missing key restores null,
            // false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = audioItem;
            if (audioItem != null) {
                gettingTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A valid index here is played once the service and the playlist are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;

        if (!Audio77282_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77282_track_types, R.array.Audio77282_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age passed to the manager is 0 when the track-info dialog was
                // showing or a fetch was pending, and 86400000 otherwise.
                loadPlaylistService(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio77282/playlist_510289_544672_77282";
                expander = expander.withResources(this,
                        R.array.Audio77282_track_files,
                        R.array.Audio77282_track_titles,
                        R.array.Audio77282_track_descriptions,
                        R.array.Audio77282_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start, expandability is recomputed and copied into refreshNeeded in
                // one chained assignment; after recreation the restored values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio77282_track_types, R.array.Audio77282_track_files);
            }

            if (Audio77282_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Act like a media player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, ll);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed when shareMenuVisible is false.
     * Refresh is kept only when refreshNeeded is true, and its reference is stored so progress
     * deferred before the menu existed can be shown now. The base class receives the inflater and
     * the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancellation stops the fetch. Dialog 2 is
     * the track-info dialog, inflated once and then refilled by onPrepareDialog. OK or cancel
     * clears showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog progress;

                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running. removeDialog discards the dialog so
                        // the next request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the content ad layout after the base class's delayed handling.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, ll);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and references are dropped before the base class tears
        // the activity down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track always shows the no-current-track toast. Shuffle items change the mode
     * but leave handled false, so the item is also passed to the base class. Repeat items are
     * handled only with a playlist. Share prefers the service's now-playing text, then the current
     * playlist item, then the app name. Refresh saves the position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared. A shareable current item then
                    // adds its uri after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first so refreshPlaylistAdapter can scroll back to it once
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        // Returns true when this method handled the item; otherwise it returns whatever the base
        // class reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills five sections: title, artist, album, year and the stream status block. An
     * empty section has its heading, divider and text hidden, and the title falls back to
     * track_has_no_title. Dialog 3 starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posting waits until the dialog has been laid out, since scrolling
                            // before the content is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    return;
                }
                break;
            }
            // Live streams get a metadata fetch unless their uri equals lastBadHtml, in which case
            // empty metadata is shown at once. Asset tracks are read through an asset file
            // descriptor, and other tracks through an HTML fetch. With no pendingItem, for example
            // after recreation without a saved item, a toast is posted and the dialog is closed.
            case 3: {
                if (pendingItem != null) {
                    boolean isLiveStream = pendingItem.type.isLiveStream();
                    if (isLiveStream) {
                        if (hasNewHtml(pendingItem.uri)) {
                            AudioItem audioItem = pendingItem;
                            pendingItem = audioItem;

                            Audio77282_MetadataListener listener = new Audio77282_MetadataListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;

                            String metadataUrl = audioItem.uri;
                            task.execute(new String[]{metadataUrl});
                        } else {
                            TrackMetadata metadata = TrackMetadata.empty();
                            AudioItem audioItem = pendingItem;
                            showTrackInfoDialog(audioItem, metadata);
                        }
                    } else {
                        AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;

                        Audio77282_TrackInfoListener listener = new Audio77282_TrackInfoListener(this, audioItem);
                        boolean isAsset = audioItem.isAsset();

                        if (isAsset) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            currentTask = task;

                            try {
                                String assetPath = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            currentTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu item matching the stored modes. Repeat starts at repeat_mode_off, so OFF
     * keeps that item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menu_id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menu_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menu_id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        menu_id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menu_id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(menu_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only for expandable playlists. Ads are refreshed and the list is brought in line with
     * the manager's status: after EXPANDED it is expanded again, which saves it, and after SAVED
     * it is reloaded with the 86400000 maximum age. Other statuses leave it unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio77282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while the dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates AudioService if needed, and the START intent also
     * carries PLAYER_TYPE 0. Each receiver is registered only when its field is null, so onStart
     * never registers one twice. updateServiceUi runs at once and resets the controls while the
     * service is still connecting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // This intent is only used to bind; the service's own state decides what plays.
            Intent intent = new Intent("com.brisalix.jlab.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.broadcast.STATE_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisalix.jlab.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio77282.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisalix.jlab.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio77282.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio77282.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateServiceUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * sync is cancelled before unbinding, since the task reads the cache service. Receivers are
     * removed so a stopped activity gets no broadcasts. View fields are dropped so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio77282_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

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

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means no dominant color, leaving the bar's background unchanged. The vibrant color goes
     * to applyThemeColors, which falls back to the theme when it is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int dominant, int vibrant) {
        if (dominant != -1) {
            // Apply to the music controls

            toolbarColor = dominant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the argument as its maximum age.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which the receiver expands the
     * list instead.
     */
    private void loadPlaylistService(long expiration) {
        Intent intent = new Intent("com.brisalix.jlab.com.Audio77282.PlaylistManager.action.LOAD", null, this, Audio77282_PlaylistManager.class);
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.FILENAME", "Audio77282_playlist.json");
        intent.putExtra("com.brisalix.jlab.com.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * The activity playlist and the service's playlist are updated separately. Switching to
     * SHUFFLE shuffles the activity list. The service list is shuffled only when its order differs
     * from that result, so a list shared with the activity, as set up in onServiceConnected, is
     * not shuffled twice. The mode is then drawn, saved and optionally shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist _playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (_playlist != null) {
            _playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = (playlist != null) ? !_playlist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    _playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first so the next track change follows the new mode. The mode is then
     * copied to the activity playlist, drawn, saved synchronously and optionally shown as a toast;
     * a null message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists
    private void updateRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            // Clearing progressPending once expanded stops onCreateOptionsMenu from expanding the
            // item again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears the deferred request even with no menu item, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * SHUFFLE only applies the active tint and keeps the current image. Every other mode resets
     * the standard shuffle image with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image. ALL_TRACKS keeps the standard image in the
     * active tint, and OFF dims it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Central refresh of the controls. The seek bar is enabled only when the service plays this
     * playlist. Its maximum is the track duration, the title is replaced only when unset or the
     * no_track placeholder, and -1 positions and durations show 0:00. Otherwise everything is
     * reset to the no-track state and the list is redrawn.
     */
    private void updateServiceUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }
                    // Position and duration are read from the service each time, so the labels
                    // show the current track even when the service advanced while the activity was
                    // stopped.
                    int position = audioService.getPosition();

                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the per-second update; progressRunnable keeps posting only while
                        // playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by
                        // progressRunnable and the receivers, so those updates do not send seeks
                        // back to the service.
                        if (fromUser && audioService != null) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the analytics event name, here "audio_event": the lowercased "Audio" plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * LOADED and EXPANDED adopt the manager's static current playlist, but keep the repeat and
     * shuffle modes from preferences. The list is then synced to the service, shown, and its
     * indicators redrawn. LOADED also saves the list back and restarts the blink if playback is
     * paused. NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous activity playlist.
                boolean playAfterListLoads = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode priorRepeat = getRepeatMode();
                Playlist.ShuffleMode priorShuffle = getShuffleMode();
                Playlist playlist = Audio77282_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio77282.this.playlist = playlist;
                    Audio77282.this.playlist.repeatMode = priorRepeat;
                    Audio77282.this.playlist.shuffleMode = priorShuffle;
                    syncServicePlaylist(Audio77282.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update our local copy to match
                    savePlaylist();

                    // When the service had no list or had the previous one, it is given the new
                    // instance with its start position reset.
                    if (playAfterListLoads) {
                        audioService.setPlaylist(Audio77282.this.playlist);
                        audioService.startPosition = 0;
                    }
                    logPlaybackEnabled();
                    updateServiceUi();
                    logSeekBarEnabled();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    logCacheEnabled();
                }
            } else if ("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterListExpands = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode priorRepeat = getRepeatMode();
                Playlist.ShuffleMode priorShuffle = getShuffleMode();
                Playlist playlist = Audio77282_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio77282.this.playlist = playlist;
                    Audio77282.this.playlist.repeatMode = priorRepeat;
                    Audio77282.this.playlist.shuffleMode = priorShuffle;
                    syncServicePlaylist(Audio77282.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playAfterListExpands) {
                        audioService.setPlaylist(Audio77282.this.playlist);
                        audioService.startPosition = 0;
                    }
                    logCacheEnabled();
                }
                // Progress is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            } else if ("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action at this time
            } else if ("com.brisalix.jlab.com.Audio77282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.brisalix.jlab.com.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; registered in onStart and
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
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates the
     * controls for the new state and redraws the list so the row states follow. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows the service's
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.brisalix.jlab.com.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brisalix.jlab.com.extra.STATE");
                    intent.getIntExtra("com.brisalix.jlab.com.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped rewinds the bar and blanks the title, unless it already shows
                        // the no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the pause button at once, so the control reflects the
                        // pending start before audio begins.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Playing calls updateServiceUi to pick up the new duration and restart
                        // the per-second progress loop.
                        case Playing: {
                            logPlaybackEnabled();
                            updateServiceUi();

                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brisalix.jlab.com.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brisalix.jlab.com.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        logSeekBarEnabled();
                    }
                } else if ("com.brisalix.jlab.com.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    logNowPlayingEnabled();
                    String text = intent.getStringExtra("com.brisalix.jlab.com.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped
                    // and a real title is shown, new text is blanked, which keeps a stopped player
                    // from showing a stale track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.brisalix.jlab.com.broadcast.TRACK_CHANGED".equals(action)
                        && "com.brisalix.jlab.com.broadcast.ERROR".equals(action)) {
                    String error_message = intent.getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE");
                    if (error_message != null) {
                        setTrackTitle(error_message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logCacheEnabled();
        }
    }

    /**
     * Reads the service from the binder, refreshes the controls and starts the blink if this
     * playlist is paused. It then reconciles playlists: a non-empty service list for the same
     * playlist replaces the activity's, so both share one object; an empty or missing service list
     * receives the activity's. Pending auto-play or refresh requests are then consumed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateServiceUi();
            logSeekBarEnabled();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Sharing the instance lets the adapter see index and state changes the
                        // service makes to the list.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        logCacheEnabled();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                logCacheEnabled();

                // Here the requested track plays whatever the service's state;
                // refreshPlaylistAdapter, by contrast, starts it only when the service is stopped
                // or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so calls
            // can still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache is selected before this activity's cache file is merged into it;
            // the sync then runs once both the service and the playlist exist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio77282_cache.dat");
            syncCache();
            logCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            logCacheEnabled();
        }
    };

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. The task reads the activity's fields from its
         * background thread through this reference.
         */
        Audio77282 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // References are read once at the start, so a playlist or service swapped during the
            // run is not seen until the next sync.
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean playlistChanged = false;

            // Per cached item: an unflagged DOWNLOADED item is flagged when isKeepCached() is on and
            // its file still exists, and reset to NONE otherwise. A flagged item loses its flag
            // once that condition fails. Every such change marks the list for redraw.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, the loop also reconciles playback states; the loop without
                // a player applies only the keep-cached rule.
                if (playerService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service plays another playlist, isCurrentPlaylist is false, so the
                    // PLAYING/STREAMING reset below applies to every item and the final status
                    // block is skipped.
                    AudioItem currentItem = (isCurrentPlaylist) ? playerService.getCurrentItem() : AudioItem.empty();
                    int n = currentPlaylist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the walk early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (!item.pinned) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = keepCached
                                                && activity.isCachedFileExisting(item.fileName);
                                        if (!cached) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }

                                        playlistChanged = true;
                                    }
                                } else {
                                    boolean cached = keepCached
                                            && activity.isCachedFileExisting(item.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With isAutoDownloadEnabled() on, items left QUEUED are queued again, but
                                // only if they are cacheable and not live streams.
                                if (autodownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // leaves the status and the change flag as they are.
                            if (isCurrentPlaylist) {
                                if (isCurrentItem) {
                                    CacheItem.CacheState state;
                                    if (playerService.isPlaying()) {
                                        state = playerService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    } else if (playerService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(url, state);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (!item.pinned) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = keepCached
                                                && activity.isCachedFileExisting(item.fileName);
                                        if (!cached) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }

                                        playlistChanged = true;
                                    }
                                } else {
                                    boolean cached = keepCached
                                            && activity.isCachedFileExisting(item.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean tells onPostExecute whether any item status or flag changed.
            return new Boolean(playlistChanged);
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean playlistChanged = (Boolean) result;
                if (playlistChanged) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted when dialog 3 opens with no pending item. It closes the progress dialog and reports
     * that the item could not be read.
     */
    private static class NoTrackInfoRunnable implements Runnable {
        private Audio77282 parent;

        private NoTrackInfoRunnable(Audio77282 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            parent.removeDialog(3);
            Toast.makeText(parent, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted after an asset file fails to open, so the user still gets the info dialog, built with
     * empty metadata.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        private AudioItem audioItem;
        private Audio77282 parent;

        private TrackInfoErrorRunnable(Audio77282 parent, AudioItem audioItem) {
            this.parent = parent;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            parent.showTrackInfoDialog(audioItem, TrackMetadata.empty());
        }
    }

    private static class MetadataLoadListener {
        private AudioItem audioItem;
        private Audio77282 parentActivity;

        MetadataLoadListener(Audio77282 parentActivity, AudioItem audioItem) {
            this.parentActivity = parentActivity;
            this.audioItem = audioItem;
        }

        /**
         * showTrackInfoDialog posts its work to the handler, so this callback need not run on the
         * UI thread.
         */
        public void onComplete(TrackMetadata result) {
            parentActivity.showTrackInfoDialog(audioItem, result);
        }
    }

    private static class TrackInfoListener {
        private AudioItem audioItem;
        private Audio77282 parentActivity;

        TrackInfoListener(Audio77282 parentActivity, AudioItem audioItem) {
            this.parentActivity = parentActivity;
            this.audioItem = audioItem;
        }

        /**
         * Forwards the result for this item the same way as the metadata listener, through the
         * handler post in showTrackInfoDialog.
         */
        public void onComplete(TrackMetadata result) {
            parentActivity.showTrackInfoDialog(audioItem, result);
        }
    }
}
