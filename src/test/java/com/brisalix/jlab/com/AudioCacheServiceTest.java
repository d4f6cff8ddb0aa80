/*
 * Robolectric tests that drive AudioCacheService through start intents and check its local
 * broadcasts, its cache items and the cache files it saves. A StandInServer serves files from
 * stubs/media. Host delivers the intents the service starts to its downloader, saver, loader and
 * updater services, and Broadcasts records every cache broadcast. Each test begins with a selected
 * cache that has never been saved; setUp has already consumed that cache's ERROR broadcast, so the
 * received list shows only what the test itself caused.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The download cache: AudioCacheService started with intents as a screen starts it, its helper
 * services run as the host runs them, the tracks on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the intent extra keys, joined with names such as FROM_URI or AUTOPLAY.
     */
    private static final String EXTRA = "com.brisalix.jlab.com.extra.";
    /**
     * Prefix of the cache's actions and broadcasts, as in CACHE + "action.DOWNLOAD" or CACHE +
     * "broadcast.SAVED".
     */
    private static final String CACHE = "com.brisalix.jlab.com.AudioCache.";

    private Application app;
    private StandInServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    private Host host;
    /**
     * Base URL of the StandInServer; every test track is resolved against it.
     */
    private final String base = "http://localhost:" + StandInServer.DEFAULT_PORT + "/";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before the service is created, so that storage checks see mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
        // Host runs only these four helper classes; any other started intent goes into
        // otherStarts, which the autoplay test reads.
        host = new Host(app, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
        broadcasts = new Broadcasts(app, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The cache file is registered with a null second argument before the service selects it
        // by name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        service.selectCache("audio_cache.dat");

        // A cache that was never saved is reported as an error.
        host.await(() -> has("broadcast.ERROR"));
        // Clearing here keeps the error from this first selection out of every test's checks.
        broadcasts.received.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    private void send(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        Intent intent = new Intent(CACHE + "action." + action);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        // Each call uses start id 1, and the controller hands the intent straight to
        // onStartCommand.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Sends the DOWNLOAD and waits for its answer, and for the save that follows a download. */
    private void download(String uri) throws Exception {
        // Clearing first makes the wait below match only broadcasts caused by this download.
        broadcasts.received.clear();
        send("DOWNLOAD", uri, false, null);
        // Any of three outcomes ends the wait: the track was already cached, the download failed,
        // or it was downloaded and then saved.
        host.await(() -> has("broadcast.ALREADY_IN_CACHE") || has("broadcast.ERROR") || has("broadcast.SAVED"));
    }

    private boolean has(String action) {
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(CACHE + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSecondDownloadFindsTheTrackInTheCacheAndPlaysIt() throws Exception {
        download(base + "morning.mp3");
        broadcasts.received.clear();

        Intent play = new Intent("com.brisalix.jlab.com.audio.action.PLAY", null, app, AudioService.class);
        // The second DOWNLOAD asks for autoplay and passes a PendingIntent that starts
        // AudioService with PLAY; the cache hit is expected to fire it.
        send("DOWNLOAD", base + "morning.mp3", true, PendingIntent.getService(app, 1, play, 0));
        host.await(() -> has("broadcast.ALREADY_IN_CACHE"));
        // pump delivers the PLAY intent. AudioService is not one of Host's classes, so the intent
        // is recorded in otherStarts, which the assertion below reads.
        host.pump();

        assertEquals("com.brisalix.jlab.com.audio.action.PLAY", host.otherStarts.get(0).getAction());
        // Nothing is downloading, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        download(base + "live/radio.mp3/7.html");

        assertTrue(has("broadcast.ERROR"));
        // The first broadcast is taken to be the error, and its message has to name the refused
        // content type.
        assertTrue(broadcasts.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "live/radio.mp3/7.html").state);
    }

    @Test
    public void aSavedCacheLoadsWithTheSameItems() throws Exception {
        // One downloaded item and one item that is only QUEUED show that both kinds of state
        // survive a save and a reload.
        download(base + "morning.mp3");
        service.setItemStatus(base + "evening.mp3", CacheItem.CacheState.QUEUED);
        broadcasts.received.clear();
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 2);
        host.await(() -> has("broadcast.SAVED"));

        // The file name is registered again and LOAD_CACHE then reads the file back; findCache
        // returns that cache, which the assertions compare with the live service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller.withIntent(new Intent(CACHE + "action.LOAD_CACHE")).startCommand(0, 3);
        host.await(() -> has("broadcast.LOADED"));

        AudioCacheMap loaded = AudioCacheService.findCache("audio_cache.dat");
        assertTrue(loaded.isDownloaded(base + "morning.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(base + "evening.mp3"));
        // The stored name must resolve to the same full path after reloading as the live service
        // reports.
        assertEquals(service.getItemPath(base + "morning.mp3"), loaded.getFullPath(base + "morning.mp3"));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsLeftForTheNextSaveOfChanges() throws Exception {
        service.setItemStatus(base + "evening.mp3", CacheItem.CacheState.QUEUED);
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 2);
        // The saver writes the file; its answer waits on the main thread while the next change comes.
        Intent save = shadowOf(app).getNextStartedService();
        // onHandleIntent runs synchronously on the test thread, and the reply it posts stays
        // unhandled until the looper is idled.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The short sleep places the next change strictly later in time than the save that just
        // ran.
        Thread.sleep(2);
        service.setItemStatus(base + "night.mp3", CacheItem.CacheState.QUEUED);
        // Idling now handles the saver's reply, which arrives after the night.mp3 change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has("broadcast.SAVED"));

        broadcasts.received.clear();
        // With ONLY_IF_CHANGED set, the assertion reads the file itself, so it passes only if this
        // save also wrote night.mp3's change.
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true))
                .startCommand(0, 3);
        host.await(() -> has("broadcast.SAVED"));
        assertEquals(CacheItem.CacheState.QUEUED,
                AudioCacheMap.readFrom(app, "audio_cache.dat").getStatus(base + "night.mp3"));
    }

    @Test
    public void itemsAddedBeforeTheFirstCacheFileIsSelectedAreKept() throws Exception {
        // A second service instance, separate from the one setUp made, with no cache file selected
        // yet.
        ServiceController<AudioCacheService> started = Robolectric.buildService(AudioCacheService.class).create();
        started.get().setItemStatus(base + "evening.mp3", CacheItem.CacheState.QUEUED);
        // Selecting a file that was never saved gives an ERROR broadcast, as in setUp; the item
        // set before the selection has to survive it.
        started.get().selectCache("Audio77281_cache.dat");
        host.await(() -> has("broadcast.ERROR"));

        // The state is read before destroy, because the instance is torn down right after.
        CacheItem.CacheState kept = started.get().getItem(base + "evening.mp3").state;
        started.destroy();
        assertEquals(CacheItem.CacheState.QUEUED, kept);
    }

    @Test
    public void aScreensCacheFileIsMergedIntoTheCurrentOne() throws Exception {
        // A cache built on its own, the way a screen holds one, and written to its own file.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setToFile(base + "evening.mp3", "evening.mp3");
        screenCache.updatePresence(base + "evening.mp3", true);
        screenCache.writeTo(app, "Audio77246_cache.dat");

        service.loadAndMerge("Audio77246_cache.dat");
        File merged = app.getFileStreamPath("Audio77246_cache.dat");
        // Besides LOADED, the wait also requires the screen's file to be gone after the merge.
        host.await(() -> has("broadcast.LOADED") && !merged.exists());

        assertTrue(service.isDownloaded(base + "evening.mp3"));
    }
}
