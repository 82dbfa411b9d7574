/*
 * Stands in for the platform's service dispatch and local broadcasts in Robolectric tests. start
 * builds a service once per component and sends every intent to it as a new start command. await
 * repeatedly idles the main looper, starts the services the app asked for and polls a condition,
 * failing after ten seconds. listen routes local broadcasts into a list that broadcast searches in
 * arrival order. Callers must run tearDown after each test.
 */
package com.FenveRex.sansinternet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services that the app starts: each
 * started intent reaches its service, created once, as on a device.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();

    // the local broadcasts heard since listen
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Runs on the main thread whenever the looper is idled. Host never empties the list itself, so
     * it holds everything heard since listen unless a caller clears it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Keyed by component so that later intents reach the same instance, whose onCreate ran only
     * once.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first command gets id 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name its component explicitly, because the service class is loaded by
        // that name.
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null) {
            try {
                Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
                // The service is built with its first intent and created before any command
                // reaches it.
                controller = Robolectric.buildService(type, intent).create();
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(intent.getComponent(), controller);
        }
        // Every intent, the first one included, is delivered with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories only matches a filter that lists all of them, so the
        // default category lets broadcasts sent with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * @return The first broadcast heard with the action, or null.
     */
    Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    File writeFile(String name, String text) throws IOException {
        File file = app.getFileStreamPath(name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Stops listening and destroys the services, so that no receiver
     * outlives the test.
     */
    void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * Runs the main looper and the started services until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because background threads also advance the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Services the app started are only queued by the shadow application. Draining them
            // here delivers each one, and a service that starts another is picked up in the same
            // loop.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads time to post their results before the
                // next pass.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
