package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info tasks: a live stream's status page from the stand-in server, and the tags of
 * an asset and of a remote file, read with MediaMetadataRetriever as Robolectric provides it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private StandInServer server;
    private final String base = "http://localhost:" + StandInServer.DEFAULT_PORT + "/";
    private final List<Object> results = new ArrayList<>();

    private final MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onLoadError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(int count) throws Exception {
        new Host(RuntimeEnvironment.getApplication()).await(() -> results.size() >= count);
        assertEquals(count, results.size());
    }

    @Test
    public void theStatusPageGivesTheStreamsListenersAndSong() throws Exception {
        try (InputStream listening = new URL(base + "live/radio.mp3").openStream()) {
            listening.read();
            new MetadataFetchTask(listener).execute(base + "live/radio.mp3");
            await(1);
        }

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(1, metadata.peakListeners);
        assertEquals(8, metadata.maxListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Local Radio - News at Noon", metadata.getStreamTitle());
    }

    @Test
    public void aStreamWithoutAStatusPageReportsItsUrl() throws Exception {
        new MetadataFetchTask(listener).execute(base + "night.mp3");
        await(2);

        assertEquals(base + "night.mp3 " + MetadataFetchTask.ERROR_NO_PAGE, results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void theStatusLineIsParsedFieldByField() {
        TrackMetadata metadata = MetadataFetchTask.parse("<html><body>3,0,9,50,2,128,A, B and C</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("A, B and C", metadata.getStreamTitle());
        assertEquals("", MetadataFetchTask.parse("1,1,1,1,1,1,").getStreamTitle());

        assertNull(MetadataFetchTask.parse("<html><body>1,1,1,1,1,1</body></html>"));
        assertNull(MetadataFetchTask.parse("1,1,one,1,1,1,Song"));
        assertNull(MetadataFetchTask.parse("<html><body>Not Found</body></html>"));
    }

    @Test
    public void theTasksReadTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("intro.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource intro = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Packaged Tracks");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        ShadowMediaMetadataRetriever.addMetadata(base + "morning.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");

        new AssetTrackInfoTask(callback).execute(asset);
        new HtmlFetchTask(callback).execute(base + "morning.mp3");
        new HtmlFetchTask(callback).execute(base + "evening.mp3");
        await(3);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Intro", info.title);
        assertEquals("The Stand-ins", info.artist);
        assertEquals("Packaged Tracks", info.album);
        assertEquals("2018", info.year);
        assertEquals("The Stand-ins", ((TrackInfo) results.get(1)).artist);
        assertTrue(results.get(2) == null);
    }
}
