package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


import java.io.InputStream;


/**
 * SetRingtoneService started as a screen starts it, once the permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.brisalix.jlab.com.SetRingtoneService.";

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = new Broadcasts(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private void start(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        new Host(app).await(() -> broadcasts.received.size() >= 1);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        start(new AudioItem("intro.mp3", "Intro", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.received.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            int length = 0;
            while (copy.read() != -1) {
                length++;
            }
            assertEquals(app.getAssets().openFd("intro.mp3").getLength(), length);
        }
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        start(new AudioItem("http://localhost:8765/live/radio.mp3", "Local Radio", "", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", broadcasts.received.get(0).getAction());
        assertEquals("A live stream cannot be set as the alarm sound",
                broadcasts.received.get(0).getStringExtra("com.brisalix.jlab.com.extra.ERROR_MESSAGE"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
