/*
 * Robolectric tests of AudioService playback: what repeat modes do at the end of a track, PLAY
 * that names another loaded playlist, and PLAY for a playlist the service must first load through
 * a PendingIntent. The service is created with a START intent and reached through its binder.
 * Track intents go through onStartCommand, and time moves only when a test idles the main looper.
 * Every fake track lasts 3000 ms, so each four-second idle passes one track end, and Broadcasts
 * records the STATE_CHANGED updates.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Playback through AudioService, started and bound as a screen does, with MediaPlayer as
 * Robolectric provides it: every track lasts three seconds and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String STATE_CHANGED = "com.brisalix.jlab.com.broadcast.STATE_CHANGED";
    private static final String EXTRA = "com.brisalix.jlab.com.extra.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Broadcasts broadcasts;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a length of 3000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.brisalix.jlab.com.audio.action.START", null, app, AudioService.class)).create();
        // The service instance is taken from the binder, the same way a bound screen reaches it.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(controller.getIntent())).service.get();
        broadcasts = new Broadcasts(app, STATE_CHANGED);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds the Audio77246 screen's playlist from its four resource arrays under that screen's
     * key; each call returns a new Playlist.
     */
    private static Playlist screenPlaylist() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio77246_track_files, R.array.Audio77246_track_titles,
                R.array.Audio77246_track_descriptions, R.array.Audio77246_track_types);
        expander.key = "Audio77246/playlist";
        return expander.build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A trackIndex of -1 means no TRACK_INDEX extra is sent, as for PAUSE.
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Rising start ids match successive startService calls. The looper is then idled so that
        // posted work, such as preparation and broadcasts, completes.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Only the latest STATE_CHANGED counts, and this throws if none has arrived.
        return broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // With ONE_TRACK, track 2 restarts when it ends at 3 s, so the index stays at 2 and
        // playback goes on.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // With repeat OFF, the end of track 2 moves playback on to track 3.
        assertEquals(3, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Track 3 is this playlist's last, as the wrap to 0 below shows, so when it ends with
        // repeat OFF, playback stops.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // ALL_TRACKS wraps from the last track, 3, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherLoadedPlaylistPlaysItsTrackInsteadOfResumingThePausedOne() {
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        Playlist other = screenPlaylist();
        // Same tracks under another id, so only the id tells the two playlists apart.
        other.id = "Audio77281/playlist";
        // Announces the other playlist as loaded, so that a PLAY intent can name it by its id.
        AudioService.onPlaylistLoaded(other);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "PLAYLIST_ID", other.id);
        controller.withIntent(play).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();

        // "Intro" comes from the other playlist; the paused track 1 of the first playlist was not
        // resumed.
        assertEquals("Intro", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithoutItsPlaylistLoadsItThroughTheLoadIntent() throws Exception {
        Playlist saved = screenPlaylist();
        // The playlist is saved to the file that the load intent names, while the service itself
        // holds no playlist.
        new Playlist.PlaylistLoader(saved).save(app, "Audio77246_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        // When the id is unknown, the manager prefix and the load PendingIntent give the service a
        // way to have the matching playlist manager load the file.
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio77246_PlaylistManager.getPrefix());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Audio77246_PlaylistManager.createLoadIntent(app, "Audio77246_playlist.json"), 0));

        controller.withIntent(play).startCommand(0, ++startId);
        // The host starts the playlist manager that the load intent names.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio77246_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // The manager is run by hand with the load intent the service had started.
        Robolectric.buildService(Audio77246_PlaylistManager.class, load).create().startCommand(0, 1);
        // Host is built with no service classes here, so await only idles the looper and stores
        // started intents in otherStarts until two STATE_CHANGED broadcasts have arrived.
        new Host(app).await(() -> broadcasts.received.size() >= 2);

        assertTrue(service.getPlaylist().isSameAs(saved));
        // Track index 2 of this playlist shows as "Local Radio".
        assertEquals("Local Radio", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }
}
