/*
 * Plays Android's part in delivering started and bound services under Robolectric, where
 * startService calls are only recorded. pump drains the shadow application's queue of started
 * intents and routes each one: binds registered through bind are skipped, intents for a bound
 * service go to that instance, and intents for a listed class go to its live instance, or to a new
 * one once the old has stopped itself. All other intents are kept in otherStarts. await repeats
 * pump until a condition holds, and stop destroys what bind created. Tests call bind before the
 * code under test binds, and call stop when they are done.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the services that the app starts: a started intent for one of the
 * given services is delivered to its running instance, which takes its intents one by one, or to a
 * new instance once that has stopped itself, as Android does; a bound service gets every intent on
 * its one instance. Other intents are kept.
 */
class Host {

    private final Application app;
    /**
     * The service classes whose started intents Host runs itself.
     */
    private final List<Class<?>> runs;
    private final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One counter shared by all the listed services, so each delivered start gets a new, rising
     * id; bound services always get id 1.
     */
    private int startId;
    /**
     * The intents that bind registered; pump uses them to skip Robolectric's records of those
     * binds.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    final List<Intent> otherStarts = new ArrayList<>();

    Host(Application app, Class<?>... services) {
        this.app = app;
        this.runs = Arrays.asList(services);
    }

    /**
     * Creates the one instance of a service that the app binds to, and answers the binds that use
     * the given intent with it.
     */
    <T extends Service> T bind(Class<T> service, Intent bindIntent) {
        ServiceController<T> controller = Robolectric.buildService(service, bindIntent).create();
        bound.put(service, controller);
        bindIntents.add(bindIntent);
        // From now on, bindService with an intent equal to bindIntent connects to this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, service),
                controller.get().onBind(bindIntent));
        return controller.get();
    }

    /**
     * Opens a screen as the launcher does: through the launcher entry that the manifest gives it,
     * resolved by the package manager. A screen without its entry does not open.
     */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matched by fully qualified class name, so a screen named "X" must be the activity
            // package name + ".X".
            if (entry.activityInfo.name.equals(app.getPackageName() + "." + screen)) {
                Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup takes the activity through create, start, resume and visible, as a launch
                // would.
                return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(entry.activityInfo.name), intent)
                        .setup();
            }
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    /** Destroys the bound services, as Android does when the app goes. */
    void stop() {
        // Only bound services are destroyed; instances in running are left as they are.
        for (ServiceController<? extends Service> controller : bound.values()) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    void pump() throws ClassNotFoundException {
        // Each getNextStartedService call removes the intent it returns, so the loop ends once the
        // queue is empty, including intents started while it runs.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (isBind(intent)) {
                // Robolectric lists a bind among the started services; the bind is answered above.
                continue;
            } else if (bound.containsKey(service)) {
                bound.get(service).withIntent(intent).startCommand(0, 1);
            } else if (runs.contains(service)) {
                ServiceController<? extends Service> controller = running.get(service);
                // A service that called stopSelf is replaced by a new instance for the next start,
                // as Android would do.
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    controller = Robolectric.buildService((Class<? extends Service>) service, intent).create();
                    running.put(service, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherStarts.add(intent);
            }
        }
        // The looper is idled after every intent has been delivered, so work the intents posted
        // also runs; that work may start more services, which the next pump picks up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers started intents and runs the main looper until done, for at most ten seconds. */
    void await(Callable<Boolean> done) throws Exception {
        // Ten seconds in nanoseconds, measured with nanoTime, which does not jump when the wall
        // clock changes.
        long end = System.nanoTime() + 10_000_000_000L;
        pump();
        // The condition is checked after each pump, with 10 ms pauses so background threads such
        // as the server's can make progress.
        while (!done.call() && System.nanoTime() < end) {
            Thread.sleep(10);
            pump();
        }
        // The condition is evaluated once more, so a success at the last moment still passes, and
        // a timeout fails the test.
        assertTrue(done.call());
    }
}
