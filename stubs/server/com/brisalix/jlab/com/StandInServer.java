package com.brisalix.jlab.com;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web and SHOUTcast servers that the screens' remote tracks live on, which
 * cannot be had here. It listens on localhost only and serves one folder:
 * <ul>
 * <li>{@code /NAME}: the file NAME, with its content type and length;</li>
 * <li>{@code /live/NAME}: a live stream, the audio of NAME over and over at its bitrate;</li>
 * <li>{@code /live/NAME/7.html}: the SHOUTcast status line of that stream,
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * taken from the connections open now and from the file's MPEG header and ID3 tags.</li>
 * </ul>
 * Run: {@code StandInServer FOLDER [PORT [MAX_LISTENERS]]}; the port defaults to
 * {@link #DEFAULT_PORT}, where the screens' track lists look for it.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String LIVE = "/live/";
    private static final String STATUS = "/7.html";

    private final File folder;
    private final int maxListeners;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Stream> streams = new HashMap<>();

    /** One live stream: its open connections and the most it has had at once. */
    private static class Stream {
        final Map<HttpExchange, String> listeners = new HashMap<>();
        int peak;
    }

    public StandInServer(File folder, int port, int maxListeners) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(LIVE) && path.endsWith(STATUS)) {
            sendStatus(exchange, path.substring(LIVE.length(), path.length() - STATUS.length()));
        } else if (path.startsWith(LIVE)) {
            sendStream(exchange, path.substring(LIVE.length()));
        } else {
            sendFile(exchange, path.substring(1));
        }
    }

    private File find(String name) {
        File file = new File(folder, name);
        return name.isEmpty() || name.contains("/") || !file.isFile() ? null : file;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = find(name);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void sendStream(HttpExchange exchange, String name) throws IOException {
        File file = find(name);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = Mp3Info.audioStart(data);
        int bitrate = Mp3Info.bitrate(data);
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        Stream stream = stream(name);
        synchronized (stream) {
            // Every connection is counted and kept, however many there are, because maxListeners
            // is only reported in the status line; a SHOUTcast server turns listeners away once
            // its maximum is reached.
            stream.listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            stream.peak = Math.max(stream.peak, stream.listeners.size());
        }
        // This is a plain HTTP 200 with no icy- headers and no title metadata inside the audio,
        // unlike a SHOUTcast server, which sends headers such as icy-name and icy-br and can
        // interleave metadata when asked.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // a second of audio at a time, at the bitrate of the file
            int chunk = Math.max(1, bitrate * 1000 / 8);
            // Each listener starts at the beginning of the audio and loops on its own, so two
            // listeners hear different points of the file, unlike a live broadcast, where all hear
            // the same point.
            int pos = start;
            while (start < data.length) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = pos + n < data.length ? pos + n : start;
                Thread.sleep(1000L * n / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (stream) {
                stream.listeners.remove(exchange);
            }
        }
    }

    private void sendStatus(HttpExchange exchange, String name) throws IOException {
        File file = find(name);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Stream stream = stream(name);
        int current;
        int peak;
        Set<String> unique;
        synchronized (stream) {
            current = stream.listeners.size();
            peak = stream.peak;
            unique = new HashSet<>(stream.listeners.values());
        }
        // The second field is 1 whenever the file has an MPEG frame header, not whether a source
        // is connected as on a SHOUTcast server, and the title comes from the file's ID3 tags
        // rather than from a source's updates.
        String line = current + "," + (Mp3Info.bitrate(data) > 0 ? 1 : 0) + "," + peak + "," + maxListeners
                + "," + unique.size() + "," + Mp3Info.bitrate(data) + "," + Mp3Info.songTitle(data);
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Stream stream(String name) {
        Stream stream = streams.get(name);
        if (stream == null) {
            stream = new Stream();
            streams.put(name, stream);
        }
        return stream;
    }

    /**
     * Only three extensions get a type of their own; everything else, HTML and text included, goes
     * out as application/octet-stream, unlike a general web server.
     */
    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "m3u":
                return "audio/x-mpegurl";
            case "pls":
                return "audio/x-scpls";
            default:
                return "application/octet-stream";
        }
    }

    /** What the status line tells of an MP3 file: its bitrate and its song title. */
    static final class Mp3Info {
        private static final int[][] BITRATES = {
                {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

        private Mp3Info() {
        }

        /** Where the audio starts: after the ID3v2 tag, if there is one. */
        static int audioStart(byte[] data) {
            if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
                return 0;
            }
            return 10 + syncsafe(data, 6);
        }

        /** The bitrate in kbit/s of the first MPEG audio frame, 0 where there is none. */
        static int bitrate(byte[] data) {
            for (int i = audioStart(data); i + 2 < data.length; i++) {
                int b1 = data[i + 1] & 0xff;
                int index = (data[i + 2] & 0xff) >> 4;
                int version = (b1 >> 3) & 3;
                int layer = (b1 >> 1) & 3;
                if ((data[i] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0 && version != 1 && layer != 0 && index < 15) {
                    int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
                    return BITRATES[table][index];
                }
            }
            return 0;
        }

        /** "Artist - Title" from the ID3v2 tag, the title alone without an artist. */
        static String songTitle(byte[] data) {
            String title = "";
            String artist = "";
            int end = Math.min(audioStart(data), data.length);
            int major = end > 0 ? data[3] : 0;
            for (int i = 10; i + 10 <= end && data[i] != 0; ) {
                String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
                int size = major >= 4 ? syncsafe(data, i + 4) : ((data[i + 4] & 0xff) << 24)
                        | ((data[i + 5] & 0xff) << 16) | ((data[i + 6] & 0xff) << 8) | (data[i + 7] & 0xff);
                if (size <= 0 || i + 10 + size > end) {
                    break;
                }
                if (id.equals("TIT2")) {
                    title = text(data, i + 10, size);
                } else if (id.equals("TPE1")) {
                    artist = text(data, i + 10, size);
                }
                i += 10 + size;
            }
            return artist.isEmpty() ? title : artist + " - " + title;
        }

        private static String text(byte[] data, int start, int size) {
            String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
            int encoding = data[start];
            String charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : "ISO-8859-1";
            return new String(data, start + 1, size - 1, java.nio.charset.Charset.forName(charset))
                    .replace("\0", "").trim();
        }

        private static int syncsafe(byte[] data, int at) {
            return ((data[at] & 0x7f) << 21) | ((data[at + 1] & 0x7f) << 14) | ((data[at + 2] & 0x7f) << 7)
                    | (data[at + 3] & 0x7f);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer FOLDER [PORT [MAX_LISTENERS]]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        StandInServer server = new StandInServer(new File(args[0]), port, max);
        server.start();
        System.out.println("serving " + args[0] + " on http://localhost:" + server.getPort() + "/");
    }
}
