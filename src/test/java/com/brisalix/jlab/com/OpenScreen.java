/*
 * A manual tool, run on its own by name, that opens a screen the way the launcher would. It prints
 * the toolbar title, each playlist row's title and description, and the player's current time,
 * track title and total time. Before launching, it binds AudioService and AudioCacheService
 * through Host and lets Host run that screen's playlist manager and AudioCacheLoader, all against
 * the StandInServer. The finally block stops the bound services and the server even when a step
 * fails.
 */
package com.brisalix.jlab.com;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Opens one screen as its host would and prints what it shows. Not part of the test run:
 * {@code mvn -B -q test -Dtest=OpenScreen -Dscreen=Audio77246}.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenScreen {

    @Test
    public void open() throws Exception {
        // The -Dscreen property picks the screen and defaults to Audio77246; it also names the
        // manager class, for example Audio77246_PlaylistManager.
        String screen = System.getProperty("screen", "Audio77246");
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(new File("stubs/media"), StandInServer.DEFAULT_PORT, 8);
        server.start();
        Host host = new Host(app, Class.forName("com.brisalix.jlab.com." + screen + "_PlaylistManager"),
                AudioCacheLoader.class);
        // The binds are set up before launch, so the screen's bindService calls reach these
        // instances.
        host.bind(AudioService.class, new Intent("com.brisalix.jlab.com.audio.action.START", null, app, AudioService.class));
        host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        try {
            ActivityController<? extends Activity> controller = host.launch(screen);
            Activity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Waits until the playlist has reached the list's adapter and it has at least one row.
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // The list is measured and laid out at 480 by 4000 pixels so that rows get bound; a
            // row outside that height would have no view holder, and the loop below would fail on
            // it.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.description)).getText());
            }
            System.out.println("  [" + ((TextView) activity.findViewById(R.id.time_current)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.track_title)).getText() + " "
                    + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
            // The screen goes through pause, stop and destroy before the finally block tears down
            // the services and the server.
            controller.pause().stop().destroy();
        } finally {
            host.stop();
            server.stop();
        }
    }
}
