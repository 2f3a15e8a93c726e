/*
 * Fills in for the Android system's service hosting in Robolectric tests. It keeps one created
 * service per class in a static map. service() builds an instance on first use and registers its
 * binder for each bind action. runStartedServices hands recorded startService intents to those
 * instances. destroyAll and reset end or forget them. The map outlives single tests, so reset must
 * run in each test's setup.
 */
package com.syratix.khalildidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's services: Robolectric records startService and
 * bindService but runs no service. One running instance is kept per service class.
 */
public final class TestHost {
    /**
     * Each service stored here was built with create(), so its onCreate has already run.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /** The actions of the intents that the screens bind the services with. */
    private static final String[] BIND_ACTIONS = {
            "com.syratix.khalildidi.audio.action.START",
            "com.syratix.khalildidi.audio.action.PLAY",
            "com.syratix.khalildidi.audio.action.PAUSE",
            "com.syratix.khalildidi.AudioCache.action.START",
    };

    private TestHost() {
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        // Only the first call for a class builds it; later calls return the same instance and its
        // state.
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            ComponentName component = new ComponentName(app, type);
            // onBind is called once with a plain intent, and that one binder is handed out for
            // every listed action.
            IBinder binder = service.onBind(new Intent(app, type));
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action).setComponent(component), component, binder);
            }
        }
        // The cast holds because each value was built from the class it is keyed by.
        return (T) service;
    }

    /** Makes every service of the app bindable, as the system would before the screens bind. */
    public static void bindable(Class<?>... types) {
        for (Class<?> type : types) {
            // asSubclass throws ClassCastException for a class that is not a Service.
            service(type.asSubclass(Service.class));
        }
    }

    /** Delivers each recorded startService to its service, until none is left, running the main looper between. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Caps the work at 100 deliveries, so services that keep starting services cannot loop
        // forever; at the cap it returns with intents possibly still pending.
        for (int round = 0; round < 100; round++) {
            // Idles first, so work posted to the main thread that calls startService is recorded
            // before the next poll.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Needs an explicit component; an intent without one throws a NullPointerException
            // here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Creates the target on demand; the round number serves as the startId, with flags 0.
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, round);
        }
    }

    /** Destroys the running services, as the system does when they stop, and forgets them. */
    public static synchronized void destroyAll() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // Cleared after destroying, so the next service() call builds a fresh instance.
        running.clear();
    }

    /**
     * Forgets the running services between tests, and the broadcast manager that receivers of
     * services left over from an earlier test are still registered with.
     */
    public static synchronized void reset() {
        // Forgets the services without calling onDestroy.
        running.clear();
        // Clearing the singleton field by reflection makes the next getInstance build a new
        // manager without the old registrations.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
