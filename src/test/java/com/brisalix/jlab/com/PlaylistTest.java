/*
 * Checks the playlist model on lists built by PlaylistExpander: moving between tracks with
 * wraparound, a shuffled order that visits every track once, and comparing two lists by id and
 * track order. It also checks that playlist files served over HTTP by StandInServer expand into
 * their tracks, with entries resolved against the file's URL. The playlist helper builds plain
 * lists with no fetch involved.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules of the playlist model that the screens and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards; the expand test writes its .pls
     * and .m3u files into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passes the same array as uris, titles and descriptions, since expand takes four parallel
     * arrays with one element per entry; typing every entry "file" keeps each uri as exactly one
     * track.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "list");
        return expander.expand(uris, uris, uris, types).build();
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        Playlist list = playlist("a", "1", "2", "3");
        // From a freshly built list the first next lands on index 0; previous from 0 wraps to the
        // last index 2, and next from 2 wraps back to 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void whileShufflingNextPlaysEveryTrackOnceInTheShuffledOrder() {
        String[] uris = new String[20];
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            uris[i] = Integer.toString(i);
            listOrder.add(i);
        }
        Playlist list = playlist("a", uris);
        // The mode is set on the field directly before shuffle() builds the order that next then
        // follows.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        // One next per track: twenty indices whose set equals {0..19} must each have appeared
        // exactly once, so nothing repeats and nothing is skipped.
        for (int i = 0; i < uris.length; i++) {
            list.next(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        // twenty tracks come back in the list's own order once in 20! shuffles
        assertNotEquals(listOrder, played);
    }

    @Test
    public void theSamePlaylistHasTheSameIdAndTracks() {
        Playlist list = playlist("a", "1", "2");
        // Equality needs the same id and the same tracks in the same order, and a null argument
        // gives false rather than an exception.
        assertTrue(list.isSameAs(playlist("a", "1", "2")));
        assertFalse(list.isSameAs(playlist("b", "1", "2")));
        assertFalse(list.isSameAs(playlist("a", "2", "1")));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void expandReadsPlsAndM3uFilesWithEntriesRelativeToThem() throws Exception {
        File media = folder.newFolder();
        // The second .pls entry has no Title2 and a length of -1, and the second .m3u entry has an
        // #EXTINF length of -1; the assertions below tie both to the live-stream type.
        Files.write(new File(media, "list.pls").toPath(), ("[playlist]\nFile1=one.mp3\nTitle1=One\nLength1=20\n"
                + "File2=live/one.mp3\nLength2=-1\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(media, "list.m3u").toPath(), ("#EXTM3U\n#EXTINF:20,Two\ntwo.mp3\n"
                + "#EXTINF:-1,Two Live\nlive/two.mp3\n").getBytes(StandardCharsets.UTF_8));
        // The port is read back through getPort, since 0 is passed here.
        StandInServer server = new StandInServer(media, 0, 1);
        server.start();
        try {
            String base = "http://localhost:" + server.getPort() + "/";
            // Two entries of type "playlist" expand into the four tracks their files list, in list
            // order, with relative paths such as live/one.mp3 resolved against the server base.
            Playlist list = new Playlist.PlaylistExpander("a", "list").expand(
                    new String[]{base + "list.pls", base + "list.m3u"}, new String[]{"List", "List Two"},
                    new String[]{"From the list", ""}, new String[]{"playlist", "playlist"}).build();

            assertEquals(4, list.size());
            assertEquals(base + "one.mp3", list.getUri(0));
            assertEquals("One", list.getItem(0).title);
            assertFalse(list.getItem(0).type.isLiveStream());
            assertEquals(base + "live/one.mp3", list.getUri(1));
            // With no Title line, the entry falls back to its file name, one.mp3.
            assertEquals("one.mp3", list.getItem(1).title);
            assertTrue(list.getItem(1).type.isLiveStream());
            // The expanded track takes the description of the playlist entry it came from.
            assertEquals("From the list", list.getItem(1).description);
            assertEquals(base + "two.mp3", list.getUri(2));
            assertEquals("Two", list.getItem(2).title);
            assertFalse(list.getItem(2).type.isLiveStream());
            assertEquals(base + "live/two.mp3", list.getUri(3));
            assertTrue(list.getItem(3).type.isLiveStream());

            // When the only playlist file cannot be fetched, build() returns null rather than an
            // empty list.
            assertNull(new Playlist.PlaylistExpander("a", "list").expand(new String[]{base + "missing.m3u"},
                    new String[]{"List"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop();
        }
    }
}
