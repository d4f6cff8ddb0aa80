package com.brisalix.jlab.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the services that the app starts: each started intent for one of the
 * given services is delivered to a new instance of it, as Android would; the others are kept.
 */
class Host {

    private final Application app;
    private final List<Class<?>> runs;
    final List<Intent> otherStarts = new ArrayList<>();

    Host(Application app, Class<?>... services) {
        this.app = app;
        this.runs = Arrays.asList(services);
    }

    @SuppressWarnings("unchecked")
    void pump() throws ClassNotFoundException {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (runs.contains(service)) {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            } else {
                otherStarts.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers started intents and runs the main looper until done, for at most ten seconds. */
    void await(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        pump();
        while (!done.call() && System.nanoTime() < end) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.call());
    }
}
