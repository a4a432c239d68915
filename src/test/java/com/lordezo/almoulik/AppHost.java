/*
 * Replaces ContextImpl's service calls under Robolectric so that services actually run. Starts and
 * binds are posted to the main looper and carried out there, and each service class gets one
 * ServiceController in a static map. AsyncTasks run on one background executor that idle() drains.
 * The static state outlives a test, so start() resets it when the application object changes, and
 * stop() ends activities before services.
 */
package com.lordezo.almoulik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part that Robolectric only records: a service the app starts or binds is created
 * once with Robolectric's ServiceController, a bind hands the service's onBind binder to the
 * connection, and a started intent reaches onStartCommand. A test class opts in with
 * {@code @Config(shadows = AppHost.class)}, opens the screen with start() and ends with stop().
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AppHost extends ShadowContextImpl {
    /**
     * Keyed by service class name, so repeated starts and binds in one test reach the same service
     * instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static Application app;
    private static ExecutorService tasks;
    /**
     * Grows across tests and is never reset; each onStartCommand gets the next id.
     */
    private static int startId;

    /** Has Robolectric create the activity through its whole start, then runs what it set off. */
    public static <T extends Activity> T start(Class<T> activityClass) {
        if (app != RuntimeEnvironment.getApplication()) {
            // A new test: what an earlier one left belongs to a gone application.
            app = RuntimeEnvironment.getApplication();
            activities.clear();
            services.clear();
            // One thread runs the AsyncTasks one at a time, in the order they were submitted.
            tasks = Executors.newSingleThreadExecutor();
        }
        // Applied on every start, so the paused-looper AsyncTask shadow sends background work to
        // this executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // setup() drives the activity through create, start, resume and making its window visible;
        // the following idle() then runs the service starts and binds it posted.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Ends the activities, then every service, as when the app's process ends. */
    public static void stop() {
        for (ActivityController<? extends Activity> activity : activities) {
            // Activities go first, so their own teardown runs while the services still exist.
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.destroy();
        }
        // Runs what the teardown posted before the maps are cleared.
        idle();
        activities.clear();
        services.clear();
    }

    /** Runs the main looper, the other loopers and the AsyncTasks until nothing is left to run now. */
    public static void idle() {
        boolean idle;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            try {
                if (tasks != null) {
                    // An empty task on a single-thread executor completes only after everything
                    // queued before it, so get() waits out the pending AsyncTask work.
                    tasks.submit(() -> { }).get();
                }
            } catch (Exception e) {
                // Interruption or a failed wait surfaces as a test error.
                throw new IllegalStateException(e);
            }
            // Looping is needed because background work can post to a looper and looper work can
            // start more tasks; the loop ends only when a full pass leaves every looper idle.
            idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
            }
        } while (!idle);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Intent intent) {
        // Only explicit intents are handled, since the component's class name is the key.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The first start or bind creates the service with that intent, running onCreate
                // once.
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Posted so that, as on a device, onStartCommand runs after the caller's current
        // main-thread work; super still records the intent for Robolectric's started-service
        // queries.
        post(() -> controller(intent).withIntent(intent).startCommand(0, ++startId));
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        // A foreground start is handled like an ordinary start.
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The service is created on bind whatever the flags, and the connection gets onBind's
        // binder on the main looper after the caller returns; the call always reports success.
        post(() -> connection.onServiceConnected(intent.getComponent(), controller(intent).get().onBind(intent)));
        return true;
    }
}
