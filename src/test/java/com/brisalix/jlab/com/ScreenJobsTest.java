package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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

    @Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[]{"77246"}) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private StandInServer server;
    private Host host;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
        host = new Host(app, Class.forName("com.brisalix.jlab.com.Audio" + screen + "_PlaylistManager"),
                SetRingtoneService.class, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class,
                AudioCacheUpdater.class);
        audioService = host.bind(AudioService.class,
                new Intent("com.brisalix.jlab.com.audio.action.START", null, app, AudioService.class));
        cacheService = host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        server.stop();
    }

    private int array(String name) {
        return app.getResources().getIdentifier("Audio" + screen + "_" + name, "array", app.getPackageName());
    }

    /** The titles the list shows: the screen's tracks, a playlist file by the tracks it lists. */
    private List<String> expectedTitles() {
        Resources resources = app.getResources();
        String[] titles = resources.getStringArray(array("track_titles"));
        String[] types = resources.getStringArray(array("track_types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("playlist")) {
                expected.addAll(Arrays.asList("The Stand-ins - Evening Tide", "Evening Tide Live"));
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName("com.brisalix.jlab.com.Audio" + screen);
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        int rows = expectedTitles().size();
        host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles in the list's rows. */
    private List<String> shownTitles() {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
            titles.add(title.getText().toString().replaceFirst("^[\u25B6\u2016\u2026] ", ""));
        }
        return titles;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        launch();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(app.getResources().getIdentifier("Audio" + screen + "_activity_title", "string",
                app.getPackageName())), toolbar.getTitle().toString());
        assertEquals(expectedTitles(), shownTitles());
        if (Playlist.isExpandable(app, array("track_types"), array("track_files"))) {
            File saved = app.getFileStreamPath("Audio" + screen + "_playlist.json");
            host.await(saved::isFile);
            controller.pause().stop().destroy();
            launch();
            assertEquals(expectedTitles(), shownTitles());
            for (Intent started : host.otherStarts) {
                assertFalse(started.getAction(), started.getAction().endsWith("action.EXPAND"));
            }
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnIt() throws Exception {
        launch();

        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.await(() -> audioService.isPlaying());
        assertEquals("Morning Walk", nowPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        click(R.id.next);
        host.await(() -> audioService.isPlaying());
        assertEquals(expectedTitles().get(2), nowPlaying());
        click(R.id.prev);
        click(R.id.prev);
        host.await(() -> audioService.isPlaying());
        assertEquals("Intro", nowPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertTrue(audioService.getPosition() >= 1500);

        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
