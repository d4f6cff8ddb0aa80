/*
 * Keeps a screen's tracks in list order, a separate play order and a current list position. next()
 * and previous() move that position through the list, or through the play order while shuffling,
 * and next() also applies the repeat mode when a track ends. PlaylistExpander builds a Playlist
 * from resource arrays and fetches each .m3u or .pls entry over HTTP to replace it with its
 * tracks. PlaylistLoader writes a whole Playlist as JSON and reads it back: the file, modes,
 * playback state and current position. Both helpers keep a volatile LoaderState that their loops
 * check, so a cancel made on another thread is seen between steps. open() must run before
 * toPlaylist(), which reads the JSON that open() leaves behind.
 */
package com.brisalix.jlab.com;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, the current track and the play order.
 * <p>
 * A screen describes its tracks in four parallel string arrays: files, titles, descriptions and
 * track types. The track types are:
 * <ul>
 * <li>{@code asset}: a file packaged in the app's assets, the file being its path there (within
 * {@link #folder} when that is set);</li>
 * <li>{@code file}: a remote audio file, the file being its http or https URL;</li>
 * <li>{@code stream}: a live stream at that URL, whose SHOUTcast status page is
 * {@code <url>/7.html};</li>
 * <li>{@code playlist}: a .m3u or .pls playlist file at that URL. Expanding the playlist replaces
 * it by the tracks it lists, in order: a track listed with a length of -1 is a live stream, any
 * other a remote file.</li>
 * </ul>
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    /**
     * Why the playlist moves on: the listener asked for it, or the track ended.
     */
    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    /**
     * An entry of this type is never played itself: withResources() drops it and expand() replaces
     * it with the tracks its file lists.
     */
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String name;
    /**
     * The assets folder of the asset tracks; null or empty for the top of the assets.
     */
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String category;
    public String link;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Playlist never adds or removes entries, so order, which the constructor sizes to this list,
     * keeps the same length as the list.
     */
    private final List<AudioItem> items;
    /**
     * The play order: positions in items, in the order that shuffle gave them.
     */
    private int[] order;
    /**
     * A position in items, not a slot in order, so it means the same track in any shuffle mode; -1
     * when no track is current.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so three items give {0, 1, 2}, and two unshuffled lists of
     * the same size have the same order.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at a position of the list, or null outside it.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 means no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Passing -1 always gives false, even when no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The uri of the item at the position, which is also its key in the cache.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first match when several entries are the same track, and -1 when none is.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the tracks a new random play order. The list keeps its order and the current track.
     */
    public void shuffle() {
        // Collections.shuffle permutes the positions 0..n-1, so each list position lands in order
        // exactly once and order stays a permutation.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * Moves to the next track: the next in the list, or in the play order while shuffling; after
     * the last one, back to the first. When a track ends, the repeat mode decides: ONE_TRACK stays
     * on it, and OFF ends after the last track. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // Only an ended track checks the repeat mode; a MANUAL advance always wraps, and with no
        // current track the call goes straight to step(), which picks the first track.
        if (reason == AdvanceReason.END_OF_TRACK && currentIndex != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // The last track is the last slot of the play order while shuffling, otherwise the
            // last list position; with order {2, 0, 1}, currentIndex 1 is last, so OFF returns
            // false.
            int last = shuffleMode == ShuffleMode.SHUFFLE ? order[order.length - 1] : items.size() - 1;
            if (repeatMode == RepeatMode.OFF && currentIndex == last) {
                return false;
            }
        }
        step(1);
        // step() always wraps around, so false here means only that the list is empty.
        return !items.isEmpty();
    }

    /**
     * Moves to the track before the current one, in the same order as next().
     */
    public void previous() {
        step(-1);
    }

    private void step(int direction) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Adding the size keeps the left side non-negative, because Java's % keeps the sign;
            // with four items, 0 going back gives (0 - 1 + 4) % 4 = 3, and 3 going forward gives
            // 0. No current track gives 0 in both directions.
            currentIndex = currentIndex == -1 ? 0 : (currentIndex + direction + items.size()) % items.size();
            return;
        }
        // Finds the slot in order that holds the current list position; order is a permutation, so
        // at most one slot matches.
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        // No current track starts at slot 0, the first track of the play order; with order {2, 0,
        // 1} and currentIndex 0 (slot 1), moving forward gives slot 2, so currentIndex becomes 1.
        position = position == -1 ? 0 : (position + direction + order.length) % order.length;
        currentIndex = order[position];
    }

    /**
     * True for the same playlist: the same id and the same tracks in the same list order.
     */
    public boolean isSameAs(Playlist other) {
        // Only the id and the uris at each list position are compared; the play order, current
        // track, modes and names are not, and two null ids count as equal.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * True when the other list plays its tracks in the same order as this one.
     */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals compares slot by slot, so lists of different sizes never match.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * True when the track types list a playlist file, so the tracks come from expanding it.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array. Both the playlist type and the extension are needed:
        // "playlist" with "a.m3u" is true, with "a.mp3" it is not.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the service. A Playlist keeps no state shared between
     * lists, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    private static boolean isPlaylistFile(String file) {
        // Locale.US makes the lowering independent of the device locale, so ".M3U" and ".Pls"
        // match too.
        String lower = file.toLowerCase(Locale.US);
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding the playlist files among them.
     */
    public static class PlaylistExpander {
        /**
         * build() copies these settings onto the Playlist; key becomes its id.
         */
        public String key;
        public String name;
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses PlaylistLoader's states; volatile so that cancel() from another thread is seen by
         * the loop in expand().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays as they are; playlist files are left out.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The loop runs over files, so the other three arrays need at least as many entries.
            // This method does not change the state.
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_PLAYLIST.equals(types[i])) {
                    add(files[i], titles[i], descriptions[i], types[i]);
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each playlist file replaced by the tracks it lists,
         * which it fetches. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancel() made before this call is kept and the
            // loop below does no work.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // Cancellation is checked before each entry, not during a fetch; entries added
                // before the cancel stay in items.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        // A playlist entry gives its description to every track it lists, while
                        // its title is not used.
                        items.addAll(readPlaylistFile(files[i], descriptions[i]));
                    } else {
                        add(files[i], titles[i], descriptions[i], types[i]);
                    }
                }
            } catch (IOException e) {
                // A failed fetch or a bad URL ends the loop at that entry and leaves FAILED, so
                // build() returns null even though earlier entries are still in items.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        private void add(String file, String title, String description, String type) {
            // The type is upper-cased with Locale.US, so "asset" finds ASSET; a name that matches
            // no TrackType throws IllegalArgumentException from valueOf.
            items.add(new AudioItem(file, title, description, AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US))));
        }

        /**
         * The playlist, or null when expanding failed.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // CANCELLED is kept, so a cancelled expander still builds a playlist of the tracks
            // added before the cancel, and isCancelled() stays true.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            // The copy keeps later add() or expand() calls from changing a playlist that has
            // already been built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = key;
            playlist.name = name;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.link = link;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * The tracks of a .m3u or .pls file, with the description of the entry that names it.
         */
        private static List<AudioItem> readPlaylistFile(String location, String description) throws IOException {
            // The location must be an absolute URL; it is also the base that relative entries in
            // the file are resolved against.
            URL base = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<String> lines = new ArrayList<>();
            try {
                // Any status other than 200 counts as a failure and makes expand() fail.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Trimming lets keys and markers match even with surrounding whitespace or a
                    // trailing carriage return.
                    lines.add(line.trim());
                }
            } finally {
                // Runs whether the read succeeded or threw, so the connection is released on every
                // path.
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<>();
            // The extension alone picks the format: any location not ending in .pls is read as
            // m3u.
            if (location.toLowerCase(Locale.US).endsWith(".pls")) {
                // FileN=, TitleN=, LengthN= lines, numbered from 1
                for (int n = 1; ; n++) {
                    // Numbering stops at the first missing FileN, so File1, File2 and File4 give
                    // two tracks.
                    String file = plsValue(lines, "File" + n);
                    if (file == null) {
                        break;
                    }
                    String title = plsValue(lines, "Title" + n);
                    // A track is live only when LengthN is exactly "-1"; a missing length makes it
                    // a remote file.
                    tracks.add(track(base, file, title, description, "-1".equals(plsValue(lines, "Length" + n))));
                }
            } else {
                // #EXTINF:length,title before each entry
                String info = null;
                // info holds the most recent #EXTINF line until the next entry uses it; other
                // lines starting with # and blank lines are skipped.
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring("#EXTINF:".length());
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // "#EXTINF:-1,Radio" leaves info "-1,Radio", so comma is 2, the title is
                        // "Radio" and the track is live; info without a comma gives no title and a
                        // remote file.
                        int comma = info != null ? info.indexOf(',') : -1;
                        String title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                        boolean live = comma >= 0 && info.substring(0, comma).trim().equals("-1");
                        tracks.add(track(base, line, title, description, live));
                        // Cleared so that one #EXTINF line never applies to a later entry that has
                        // none of its own.
                        info = null;
                    }
                }
            }
            return tracks;
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                // Matches "Key=" at the start of the line, ignoring case, and returns the first
                // match. Including "=" keeps "File10=..." from matching File1.
                if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                    return line.substring(key.length() + 1).trim();
                }
            }
            return null;
        }

        private static AudioItem track(URL base, String entry, String title, String description, boolean live)
                throws IOException {
            String uri = new URL(base, entry).toString();
            if (title == null || title.isEmpty()) {
                // Without a title the last path segment is used, "b.mp3" in the example above.
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public, so a caller can set CANCELLED directly; open() checks for it between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that open() read was last written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
         * read as a playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // begin() only leaves PENDING, so a state already set to CANCELLED or FAILED stays as
            // it is.
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks and checks for cancellation between them.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // After a cancel, json and timestamp stay as they were and the state stays
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = context.getFileStreamPath(filename).lastModified();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the file that open() read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // items, each item's uri and type, shuffleMode, repeatMode, playbackState and
                // currentIndex are required; a missing one throws JSONException. The other fields
                // fall back to null.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // An unknown type name throws IllegalArgumentException, which is caught below
                    // together with JSON errors.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.link = json.optString("link", null);
                // The play order is not part of the file, so a restored list starts in list order
                // even when shuffleMode is SHUFFLE.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                // The stored position is used as it is; getCurrentItem() returns null for a
                // position outside the list.
                result.currentIndex = json.getInt("currentIndex");
                // CANCELLED is kept, so a cancelled load still returns its playlist and stays
                // recognisable as cancelled.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                JSONArray array = new JSONArray();
                // Reads the items list of the playlist passed to the constructor, so this method
                // needs that constructor.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                // put() with a null value leaves the key out, so null fields are absent from the
                // file and come back as null through the optString fallbacks in toPlaylist().
                JSONObject out = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("link", playlist.link)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackState", playlist.playbackState.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write " + filename, e);
            }
        }

        private void begin() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
