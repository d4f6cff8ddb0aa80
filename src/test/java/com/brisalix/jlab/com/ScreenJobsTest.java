/*
 * Runs the same screen scenarios against eleven Audio screens, each named by a number that also
 * selects its activity, its PlaylistManager class and its resource arrays by name. setUp starts
 * StandInServer on the default port to serve stubs/media, makes every MediaPlayer source report
 * three seconds, and builds a Host that runs the screen's PlaylistManager and the helper services
 * and binds AudioService and AudioCacheService. Each test launches the screen through the host,
 * waits for its list, then drives it through row clicks, context and options menus and the
 * controls. host.pump and host.await let posted work and services run before assertions. tearDown
 * takes the activity down before stopping the host and the server.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of every screen, each run from the screen's start: the activity launched under
 * Robolectric, its services run as the host runs them, its remote tracks and stream on the
 * stand-in server, MediaPlayer as Robolectric provides it (every track lasts three seconds).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Each array holds the one constructor argument; the name pattern gives runs such as
     * Audio77246.
     */
    @Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[]{"77246", "77281", "77282", "77283", "77285", "77287", "77289", "77318", "142874", "144909", "140419"}) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private StandInServer server;
    /**
     * Owns the services and launches the activities; all waiting in the tests goes through it.
     */
    private Host host;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Null until launch, which tearDown relies on for tests that fail earlier.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 3000 ms duration, so the seek to 1500 later lands mid-track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The default port is used because the tests build expected URLs and metadata keys from
        // DEFAULT_PORT, and these must match the URLs the screens request.
        server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
        // The manager class is found by name from the screen number, so a screen without one fails
        // here with ClassNotFoundException.
        host = new Host(app, Class.forName("com.brisalix.jlab.com.Audio" + screen + "_PlaylistManager"),
                SetRingtoneService.class, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class,
                AudioCacheUpdater.class);
        audioService = host.bind(AudioService.class,
                new Intent("com.brisalix.jlab.com.audio.action.START", null, app, AudioService.class));
        cacheService = host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Walks the activity through the lifecycle to its end before the services it talks to are
        // stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        server.stop();
    }

    private int array(String name) {
        // getIdentifier returns 0 for a missing array, and reading resource 0 then throws, so a
        // screen missing an array fails loudly.
        return app.getResources().getIdentifier("Audio" + screen + "_" + name, "array", app.getPackageName());
    }

    /** The titles the list shows: the screen's tracks, a playlist file by the tracks it lists. */
    private List<String> expectedTitles() {
        Resources resources = app.getResources();
        String[] titles = resources.getStringArray(array("track_titles"));
        String[] types = resources.getStringArray(array("track_types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // A playlist-typed entry expands into the two tracks its file lists, so three titles
            // whose last is typed playlist give four expected rows.
            if (types[i].equals("playlist")) {
                expected.addAll(Arrays.asList("The Stand-ins - Evening Tide", "Evening Tide Live"));
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private void launch() throws Exception {
        controller = host.launch("Audio" + screen);
        awaitList();
    }

    private void awaitList() throws Exception {
        activity = controller.get();
        // The count is computed before waiting, and the wait ends only once the adapter holds
        // exactly that many rows, so an expandable list is awaited until its expansion has
        // arrived.
        int rows = expectedTitles().size();
        host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
    }

    /** The row of the list at the position, laid out. */
    private View row(int position) {
        // Called for its measure and layout, since findViewHolderForAdapterPosition returns null
        // for rows that were never laid out.
        shownTitles();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles in the list's rows. */
    private List<String> shownTitles() {
        RecyclerView recycler = recycler();
        // An exact 480 by 4000 size lays out every row of these lists at once; a list taller than
        // 4000 px would leave rows without holders and fail with a NullPointerException below.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
            // Removes a leading marker, one of three characters followed by a space, so a row
            // marked by playback state compares equal to its plain title.
            titles.add(title.getText().toString().replaceFirst("^[\u25B6\u2016\u2026] ", ""));
        }
        return titles;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Lets the click's posted work and service calls finish before the caller asserts.
        host.pump();
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private int indexOf(String title) {
        // The list shows rows in expected order, so a title's index there is its row position; an
        // unknown title gives -1.
        return expectedTitles().indexOf(title);
    }

    /** Chooses the entry of the given group in the row's own context menu, as a long press builds it. */
    private MenuItem contextMenu(int group, int row) throws Exception {
        // createContextMenu fills the builder through the row's own context-menu listener, as a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        MenuItem entry = null;
        // If a group holds several items, the last one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group + " in the row's menu", entry);
        // Delivered straight to the activity, then pumped so the chosen action runs.
        activity.onContextItemSelected(entry);
        host.pump();
        return entry;
    }

    /**
     * Chooses a cache entry (groups 11-19) of a row. The screens handle these entries, but no menu
     * of the app offers them, so the item is made here.
     */
    private void cacheEntry(int group, int row) throws Exception {
        // The row position is passed as the item's id and the entry's group is set by hand.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private void optionsMenu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private int drawableOf(int id) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tintOf(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatShowInTheIconsAndAreKept() throws Exception {
        launch();
        // Tints are compared as ColorFilter objects; the off state is captured before any change.
        ColorFilter off = tintOf(R.id.indicator_shuffle);

        optionsMenu(R.id.shuffle_mode_on);
        ColorFilter on = tintOf(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        // One click on the repeat indicator from the starting mode gives repeat-one, both on the
        // icon and in the service.
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        // A full destroy and relaunch shows the modes outlive the activity instance.
        controller.pause().stop().destroy();
        launch();
        assertEquals(on, tintOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));

        // Clicking the indicator while shuffling switches shuffle off, restoring the first tint.
        click(R.id.indicator_shuffle);
        assertEquals(off, tintOf(R.id.indicator_shuffle));
        optionsMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    /** Asks for the track info of a row and waits for the dialog that shows it. */
    private View trackInfo(String title) throws Exception {
        // Group 6 asks for track info; the wait matches the title's start because a stream's title
        // can carry more text after it, as in Local Radio - News at Noon.
        contextMenu(6, indexOf(title));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().startsWith(title));
        // The dialog's content view is kept and read after the dialog is closed.
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog, which a removed dialog gets here too.
        activity.removeDialog(2);
        return view;
    }

    private String text(View dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as empty, so an expected "" covers both a hidden and a blank field.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTags() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("intro.mp3");
        // Asset data sources are keyed as asset@ plus their offset, so the metadata added under
        // that key is what the retriever finds when the screen opens intro.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource intro = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Packaged Tracks");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Remote metadata is keyed by the exact URL string the screen plays.
        String morning = "http://localhost:" + StandInServer.DEFAULT_PORT + "/morning.mp3";
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Walk");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        launch();

        View stream;
        // Holding the stream open makes one listener, which the status then reports as 1 of 1
        // unique; try-with-resources keeps the connection up until trackInfo has read the status.
        try (InputStream listening = new URL("http://localhost:" + StandInServer.DEFAULT_PORT
                + "/live/radio.mp3").openStream()) {
            listening.read();
            stream = trackInfo("Local Radio");
        }
        assertTrue(text(stream, R.id.title_text).endsWith("Local Radio - News at Noon"));
        // The status lines are joined with the platform line separator and compared after
        // trimming.
        assertEquals(String.join(System.getProperty("line.separator"), "Stream is online",
                "Listeners: 1 of 1 unique", "Peak listeners: 1", "Maximum listeners: 8", "Bitrate: 64 kbps"),
                text(stream, R.id.shoutcast_text).trim());

        View assetInfo = trackInfo("Intro");
        assertEquals("The Stand-ins", text(assetInfo, R.id.artist_text));
        assertEquals("Packaged Tracks", text(assetInfo, R.id.album_text));
        assertEquals("2018", text(assetInfo, R.id.year_text));
        View remote = trackInfo("Morning Walk");
        assertEquals("The Stand-ins", text(remote, R.id.artist_text));
        assertEquals("2019", text(remote, R.id.year_text));

        String night = "http://localhost:" + StandInServer.DEFAULT_PORT + "/night.mp3";
        // Night Shift gets no stream status, and the saved state records its URL under
        // LastBad7Html.
        View noStatus = trackInfo("Night Shift");
        assertEquals("Night Shift", text(noStatus, R.id.title_text));
        assertEquals("", text(noStatus, R.id.shoutcast_text));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(night, state.getString("LastBad7Html"));
        // Asking again after the state was saved must still open the dialog.
        trackInfo("Night Shift");
    }

    @Test
    public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() throws Exception {
        launch();

        // The screen asks for the write-settings access first, through the system settings.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The operation is set to errored so the screen finds write-settings access denied and
        // asks for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Group 2 sets the notification sound, as the wait on TYPE_NOTIFICATION below shows.
        contextMenu(2, indexOf("Intro"));

        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The positive button starts the system write-settings screen for a result; access is
        // granted before that result arrives so the screen's recheck passes.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is sent with the request code the activity itself used, so it matches the
        // request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Group 3 sets the alarm sound; for the live stream it shows a toast and leaves the alarm
        // sound unset.
        contextMenu(3, indexOf("Local Radio"));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheLabelOfTheTrack() throws Exception {
        launch();
        String morning = "http://localhost:" + StandInServer.DEFAULT_PORT + "/morning.mp3";

        // Group 4 shares; the text is Listening to, the title, then the track's URL.
        MenuItem shareEntry = contextMenu(4, indexOf("Morning Walk"));
        assertEquals(app.getString(R.string.audio_context_menu_share), shareEntry.getTitle().toString());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Walk " + morning, share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the options menu while the track plays sends the same text.
        row(indexOf("Morning Walk")).performClick();
        host.await(() -> audioService.isPlaying());
        optionsMenu(R.id.share);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals("Listening to Morning Walk " + morning, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        launch();
        row(indexOf("Local Radio")).performClick();
        host.await(() -> audioService.isPlaying());

        optionsMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stopping resets the shown title to the no-track text.
        optionsMenu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(app.getString(R.string.no_track), nowPlaying());

        // Only screens whose tracks include a playlist file can be refreshed; the receiver is
        // registered before the refresh so the expanded broadcast cannot be missed.
        if (Playlist.isExpandable(app, array("track_types"), array("track_files"))) {
            Broadcasts expanded = new Broadcasts(app,
                    "com.brisalix.jlab.com.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            optionsMenu(R.id.refresh);
            host.await(() -> !expanded.received.isEmpty());
            assertEquals(expectedTitles(), shownTitles());
        }
    }

    @Test
    public void theCacheActionsReachTheCacheServiceAndTheSyncReconcilesIt() throws Exception {
        launch();
        String morning = "http://localhost:" + StandInServer.DEFAULT_PORT + "/morning.mp3";
        int row = indexOf("Morning Walk");

        // Group 11 downloads the track and then plays it from the cache, so the service no longer
        // streams it.
        cacheEntry(11, row);
        host.await(() -> cacheService.isDownloaded(morning) && audioService.isPlaying());
        assertEquals("Morning Walk", nowPlaying());
        assertFalse(audioService.isStreaming());

        File file = new File(cacheService.getItemPath(morning));
        // The cached file has the same length as the file the server sent.
        assertEquals(new File("stubs/media/morning.mp3").length(), file.length());

        // Group 19 removes both the cache record and the file, and group 12 downloads again
        // without playing.
        cacheEntry(19, row);
        host.await(() -> !cacheService.isDownloaded(morning) && !file.exists());

        cacheEntry(12, row);
        host.await(() -> cacheService.isDownloaded(morning) && file.exists());

        // The file goes behind the cache's back; the next start finds its record out of date.
        assertTrue(file.delete());
        // The relaunch starts the sync that finds the cache record has no file.
        controller.pause().stop().destroy();
        launch();
        host.await(() -> !cacheService.isDownloaded(morning));
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheModesAndTheTrackInfo() throws Exception {
        launch();
        optionsMenu(R.id.shuffle_mode_on);
        ColorFilter shuffling = tintOf(R.id.indicator_shuffle);
        // Opens the track info dialog so it is showing when the configuration changes.
        contextMenu(6, indexOf("Morning Walk"));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // recreate replaces the activity; awaitList picks up the new instance and waits for its
        // list again.
        controller.recreate();
        awaitList();

        assertEquals(expectedTitles(), shownTitles());
        assertEquals(shuffling, tintOf(R.id.indicator_shuffle));
        // Android restores a managed dialog that was showing by creating, preparing and showing it
        // again; Robolectric does not keep managed dialogs, so the host's part is done here.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog belongs to the recreated activity rather than the destroyed one.
        assertEquals(activity, dialog.getOwnerActivity());
        assertEquals("Morning Walk", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aConfigurationChangeWhileAssetInfoLoadsPreparesItsDialogAgain() throws Exception {
        launch();
        // The lookup is still running when the screen is recreated.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the asset lookup is still pending when
        // the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextMenu(6, indexOf("Intro"));

        controller.recreate();
        activity = controller.get();
        // As Android restores the showing dialog, before an expandable list has arrived again.
        activity.showDialog(3);
        // The size is read on every pass, so work queued while running the held tasks runs too; a
        // for-each loop would throw ConcurrentModificationException instead.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        // The lookup finished after the recreation must reach the new activity's dialog.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().startsWith("Intro"));
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        launch();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The expected title is the screen's own Audio<number>_activity_title string.
        assertEquals(app.getString(app.getResources().getIdentifier("Audio" + screen + "_activity_title", "string",
                app.getPackageName())), toolbar.getTitle().toString());
        assertEquals(expectedTitles(), shownTitles());
        if (Playlist.isExpandable(app, array("track_types"), array("track_files"))) {
            // An expandable list is saved under the screen's own file name once expanded; the test
            // waits for that file before destroying the activity.
            File saved = app.getFileStreamPath("Audio" + screen + "_playlist.json");
            host.await(saved::isFile);
            controller.pause().stop().destroy();
            // The relaunch loads the saved list and does not expand it again.
            String manager = "com.brisalix.jlab.com.Audio" + screen + ".PlaylistManager.";
            // Registered after the destroy and before the relaunch, so it sees only what the
            // relaunch broadcasts.
            Broadcasts broadcasts = new Broadcasts(app, manager + "broadcast.PLAYLIST_LOADED",
                    manager + "broadcast.PLAYLIST_EXPANDED");
            launch();
            assertEquals(expectedTitles(), shownTitles());
            assertEquals(1, broadcasts.received.size());
            assertEquals("broadcast.PLAYLIST_LOADED", broadcasts.action(0, manager));
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnIt() throws Exception {
        launch();

        // Row 1 is Morning Walk, a remote track, so the service streams it.
        row(1).performClick();
        host.await(() -> audioService.isPlaying());
        assertEquals("Morning Walk", nowPlaying());
        assertTrue(audioService.isStreaming());

        // While playing, only the pause control shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        // Next moves to row 2; two prev clicks from there end on Intro, the track at row 0.
        click(R.id.next);
        host.await(() -> audioService.isPlaying());
        assertEquals(expectedTitles().get(2), nowPlaying());
        click(R.id.prev);
        click(R.id.prev);
        host.await(() -> audioService.isPlaying());
        assertEquals("Intro", nowPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 1500 of the track's
        // 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertTrue(audioService.getPosition() >= 1500);

        // The 1500 ms position shows as 0:01 in minutes and whole seconds.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
