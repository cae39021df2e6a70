/*
 * Shared helpers for the Robolectric tests. serve writes (path, content) pairs into a fresh folder
 * and starts BackendServer on it at port 8642. await polls a condition while running queued
 * service starts and the main looper, for ten seconds at most. open and runStartedServices turn
 * intents the app fired into real components. Tests call serve first, then await the result they
 * expect.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app's host does for the tests: the backend stand-in on the test's own data, the
 * services the app starts, the main looper, and opening the activities the app starts.
 */
public final class Host {
    /**
     * No instances; every member is static.
     */
    private Host() {
    }

    /** Starts the backend stand-in on a new folder holding the given (path, content) pairs. */
    public static File serve(TemporaryFolder tmp, String... files) throws IOException {
        File dir = tmp.newFolder();
        // Arguments are read as (path, content) pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, files[i]);
            // Creates parent folders so nested paths such as "app/version.json" can be written.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        BackendServer.start(dir, 8642);
        // Returned so a test can change or delete served files while the server runs.
        return dir;
    }

    /** Runs the started services and the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // The condition is checked before any work, so one already true returns at once; met keeps
        // the last result for the assertion.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // One last idle runs main-thread work queued by the final pass before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", met);
    }

    /** Runs the services the app has started since the last call. */
    public static void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so a service started by another service in this pass
        // also runs; each gets create, then startCommand with flags 0 and start id 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(classOf(intent, Service.class), intent).create().startCommand(0, 1);
        }
    }

    /** Opens the activity an intent names, as far as resumed and visible. */
    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(classOf(intent, type), intent).setup().get();
    }

    /**
     * The intent must name a component whose class is a subtype of type; otherwise asSubclass
     * throws ClassCastException.
     */
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; await keeps polling.
            Thread.currentThread().interrupt();
        }
    }
}
