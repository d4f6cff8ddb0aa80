/*
 * An IntentService: requests queue up and run one at a time on its worker thread, while
 * onStartCommand runs on the main thread and records CANCELs in a synchronized set. The worker
 * checks that set before a download starts and after each read. Data goes to a ".part" file that
 * is renamed to TO_PATH only once complete, so the target never holds half a file. Every broadcast
 * repeats the request's extras so that receivers can match it.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. It sends the Accept header it is given and refuses an
 * answer of one of the UNACCEPTABLE_MIME_TYPES. A CANCEL for a URI stops its
 * download, queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.brisalix.jlab.com.extra.";
    private static final String BROADCAST = "com.brisalix.jlab.com.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.brisalix.jlab.com.FileDownloader.action.CANCEL";
    /**
     * 64 KiB between PROGRESS broadcasts.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Shared by the main thread and the worker. A CANCEL for a URI with no download stays here and
     * cancels the next request for that URI.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Takes a CANCEL at once, so that it reaches a download that is queued or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL still joins the queue through super, and onHandleIntent skips it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        if (cancelled.remove(from)) {
            send(intent, "CANCELLED");
            return;
        }
        File target = new File(to);
        // An existing target without OVERWRITE is reported as DOWNLOADED without any fetch.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        File part = new File(to + ".part");
        try {
            // A failed rename is reported as CANCELLED, the same as a cancel.
            if (fetch(intent, from, part) && part.renameTo(target)) {
                send(intent, "DOWNLOADED");
            } else {
                part.delete();
                send(intent, "CANCELLED");
            }
        } catch (IOException e) {
            part.delete();
            // Built with result, so it carries the request's extras plus the message.
            Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Writes the answer to the file; false when the download was cancelled on the way.
     */
    private boolean fetch(Intent intent, String from, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType() != null
                    ? connection.getContentType().split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("refused type " + type + " for " + from);
            }
            part.getParentFile().mkdirs();
            // This is -1 when the server gives no length, and TOTAL_BYTES is then -1.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked after each read, so the chunk just read is dropped, and the caller
                    // deletes the partial file.
                    if (cancelled.remove(from)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with full 8192-byte reads, the first PROGRESS goes out at 65536
                    // bytes, then one every eight reads.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The broadcast of a result, with the extras of the request that it answers.
     */
    private Intent result(Intent request, String result) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void send(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }
}
