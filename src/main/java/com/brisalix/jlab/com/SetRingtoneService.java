/*
 * Runs as an IntentService that takes an AudioItem, an assets folder and a RingtoneManager type
 * from the intent's extras and makes the track the device's default sound of that type.
 * onHandleIntent rejects a missing item, a live stream and unmounted external storage first.
 * Otherwise copyToMediaStore() calls copy() to write the bytes into a MediaStore entry or a public
 * file, and the uri it returns becomes the default. Every failure goes to fail(), which shows a
 * toast on the main thread and sends ERROR with the message; success sends RINGTONE_SET.
 */
package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: it copies the track
 * (an asset, or a remote file that is not live) to external storage, adds it to the MediaStore as
 * that kind of sound and makes it the default. It answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both broadcast actions and the extras that callers put in the intent are built from this
     * prefix, so senders and receivers must use the same names.
     */
    private static final String PREFIX = "com.brisalix.jlab.com.SetRingtoneService.";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification is named and stored as a ringtone, which
        // matches the default used for the extra.
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The checks run in this order, so a live stream is rejected before external storage is
        // looked at.
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream()) {
            fail(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fail(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                // The default is set only after the copy and the MediaStore insert succeed; an
                // IOException from either goes to fail() with its message.
                Uri uri = copyToMediaStore(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
            } catch (IOException e) {
                fail(e.getMessage());
            }
        }
    }

    /**
     * Copies the track into the public folder of its kind of sound and adds it to the MediaStore
     * as that kind of sound.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment, so "sounds/bell.mp3" gives "bell.mp3"; a
        // uri without a slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file extension; for an unknown extension the guess is
        // null and the column is stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three kind flags is true, chosen by the same type test as the folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Android Q on, the entry is created first and the bytes are written through its
        // content uri; before Q, the file is written to the public folder first and then
        // registered by its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("the MediaStore did not take " + name);
            }
            try {
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removes the new entry when the copy fails, so no empty sound is left in the
                // MediaStore.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs() runs only when the folder is missing; a failure to create it ends the
            // attempt before anything is written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, name);
            // A FileOutputStream replaces any existing file of the same name in that folder.
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("the MediaStore did not take " + name);
            }
        }
        return uri;
    }

    /**
     * Copies the track, an asset or a remote file, to the stream, and closes it.
     */
    private void copy(AudioItem item, String folder, OutputStream output) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // Asset paths are joined with the folder when there is one: folder "tones" and uri "a.mp3"
        // open "tones/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // The try-with-resources below is never reached on this path, so the output stream is
            // closed and the connection released here before throwing.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                output.close();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // Both streams are closed on every path out of the copy, and the finally block then
        // releases any HTTP connection.
        try (InputStream input = in; OutputStream out = output) {
            byte[] buffer = new byte[8192];
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tells the listener why no sound was set, in a toast and in an ERROR broadcast.
     */
    private void fail(final String message) {
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper to be shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
        Intent intent = new Intent(ERROR);
        // Receivers read the message under this extra name; it is not built from PREFIX.
        intent.putExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
