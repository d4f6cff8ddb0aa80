/*
 * Builds the status page's URL from the stream URL, fetches it with 10-second timeouts, and parses
 * the body into a TrackMetadata. A failure records one of the ERROR_ codes in a field, and the
 * result step reports it to the listener before the null result. parse is static and needs no
 * network.
 */
package com.brisalix.jlab.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status page, {@code <stream>/7.html}, whose body is the line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * The server answered, but with no status page.
     */
    static final int ERROR_NO_PAGE = -1;
    /**
     * The page could not be read; a later try may succeed.
     */
    static final int ERROR_UNREADABLE = -2;
    /**
     * The page is not a status line.
     */
    static final int ERROR_MALFORMED = -3;

    /**
     * Hears the result on the main thread. On a failure, onLoadError comes first, with the stream
     * URL that was asked for and one of the ERROR_ codes; onMetadataLoaded then follows with null.
     */
    public interface LoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final LoadListener listener;
    private String url;
    /**
     * Written by the background step and read by onPostExecute, and only meaningful when the
     * result is null.
     */
    private int error;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        // A URL that ends in a slash gets "7.html" added, others get "/7.html", so "radio/live"
        // becomes "radio/live/7.html".
        String page = url.endsWith("/") ? url + "7.html" : url + "/7.html";
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // Any answer other than 200 counts as no page, and no body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // The body is decoded as UTF-8, whatever charset the server states.
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Timeouts and a malformed URL land here too, because both are IOExceptions.
            error = ERROR_UNREADABLE;
            return null;
        }
        TrackMetadata metadata = parse(body);
        if (metadata == null) {
            error = ERROR_MALFORMED;
        }
        return metadata;
    }

    /**
     * The metadata of a status page, or null when its text is not the seven fields.
     */
    static TrackMetadata parse(String page) {
        // Markup is stripped first. For example, "<body>5,1,9,100,4,128,Song</body>" leaves
        // "5,1,9,100,4,128,Song".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // Limited to seven pieces, so commas inside the song title stay in the last field, as in
        // "Song, Part 2".
        String[] fields = line.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any of the six counts that is not a whole number rejects the whole page.
            return null;
        }
        // The title is trimmed and may be empty.
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // On failure, onLoadError runs first with the URL asked for, and onMetadataLoaded follows
        // with null.
        if (metadata == null) {
            listener.onLoadError(url, error);
        }
        listener.onMetadataLoaded(metadata);
    }
}
