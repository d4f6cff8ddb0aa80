/*
 * Parameterized Robolectric tests that run the same three scenarios against each of eleven
 * playlist manager services, each found by reflection from its screen number. Each run builds the
 * manager's action prefix and file name, starts a StandInServer and records the manager's five
 * kinds of broadcast. start feeds intents to a fresh service instance and waits through Host for a
 * given number of broadcasts. The manager's static setCurrentPlaylist and getStatus are reached by
 * reflection too, so a renamed method or a changed signature fails at run time, not at compile
 * time.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the eleven playlist managers, each started as the host starts a service, on a
 * screen's track arrays with the playlist file on the stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.brisalix.jlab.com.PlaylistManager.extra.";
    private StandInServer server;

    /**
     * The {0} pattern names each run after its screen number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String screen : new String[]{"77246", "77281", "77282", "77283", "77285", "77287", "77289",
                "77318", "142874", "144909", "140419"}) {
            managers.add(new Object[]{screen});
        }
        return managers;
    }

    private final String screen;
    private final String prefix;
    private final String file;
    private Class<? extends Service> managerClass;
    private Broadcasts broadcasts;
    private Application app;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For example, screen 77246 gives the prefix
        // "com.brisalix.jlab.com.Audio77246.PlaylistManager." and the file
        // "Audio77246_playlist.json".
        this.prefix = "com.brisalix.jlab.com.Audio" + screen + ".PlaylistManager.";
        this.file = "Audio" + screen + "_playlist.json";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
        app = RuntimeEnvironment.getApplication();
        managerClass = (Class<? extends Service>) Class.forName("com.brisalix.jlab.com.Audio" + screen + "_PlaylistManager");
        broadcasts = new Broadcasts(app, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /** The skeleton that a screen hands its manager before EXPAND: its key, no tracks yet. */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The target passed to invoke is null because the method is static.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        Method getStatus = managerClass.getDeclaredMethod("getStatus", ContextWrapper.class);
        return (PlaylistStatus) getStatus.invoke(null, app);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, managerClass);
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND");
        // Every manager expands the same Audio77246 arrays; only the action prefix and the file
        // name change by screen.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio77246_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio77246_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio77246_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio77246_track_types);
        intent.putExtra(EXTRA + "FILENAME", file);
        // SAVE_AFTER_EXPANDING makes the manager write the playlist file that later LOAD intents
        // read.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = intent("LOAD");
        intent.putExtra(EXTRA + "FILENAME", file);
        // The maximum age in milliseconds that the file may have; the stale test allows one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Starts the manager with the intents, as startService does, and waits for its broadcasts. */
    private void start(int count, Intent... intents) throws Exception {
        // A new instance for every call, so no state carries over in the service object itself.
        ServiceController<? extends Service> controller = Robolectric.buildService(managerClass).create();
        int id = 1;
        for (Intent intent : intents) {
            // All the intents are delivered before the wait, so CANCEL arrives right behind
            // EXPAND.
            controller.withIntent(intent).startCommand(0, id++);
        }
        // Host has no service classes here, so await only idles the looper between checks, and it
        // fails after ten seconds.
        new Host(app).await(() -> broadcasts.received.size() >= count);
    }

    private String action(int index) {
        return broadcasts.action(index, prefix);
    }

    private Playlist skeleton() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio" + screen + "/playlist";
        return expander.build();
    }

    private void expandAndSave() throws Exception {
        setCurrentPlaylist(skeleton());
        start(2, expandIntent());
    }

    @Test
    public void loadOfAFileOlderThanTheMaximumAgeIsStale() throws Exception {
        expandAndSave();
        broadcasts.received.clear();
        File saved = new File(app.getFilesDir(), file);
        // Back-dated by two days, twice the one-day maximum passed below.
        saved.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);

        start(1, loadIntent(86_400_000L));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(0));
        assertEquals("STALE", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // The JSON is cut off, so the file cannot be parsed and the manager reports
            // ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }

        start(1, loadIntent(0));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(0));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelDuringExpandCancelsIt() throws Exception {
        setCurrentPlaylist(skeleton());

        // Only one broadcast is awaited; the loop below then checks that every broadcast received
        // by then is an ERROR one.
        start(1, expandIntent(), intent("CANCEL"));

        assertEquals("broadcast.ERROR", action(0));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        // No EXPANDED or SAVED broadcast may come before the cancellation takes effect.
        for (Intent intent : broadcasts.received) {
            assertTrue(intent.getAction().endsWith("ERROR"));
        }
    }
}
