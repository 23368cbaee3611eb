package com.valtarex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.sync.sharedRespository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Shared steps of the tests: the stand-in server, the app's settings, waiting, screen hops. */
final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server with the sample data; start(0) puts it on a free port. */
    static StubServer server() throws Exception {
        return new StubServer(Paths.get("stubs/server/data.json"));
    }

    /**
     * Clears the static state that the app keeps for its process, as a new process would have
     * it; Robolectric keeps static fields from one test to the next.
     */
    static void reset() throws Exception {
        for (Field f : sharedRespository.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
        sharedRespository.SSLEnabled = true;
        Field shared = DatabaseHelper.class.getDeclaredField("dbHelper");
        shared.setAccessible(true);
        shared.set(null, null);
        Application.mConnectedReader = null;
        Application.mEventListener = null;
    }

    /** Points the app at the server (the setting SyncSetup writes) and accepts the licence. */
    static void pointAt(Context context, int port) throws Exception {
        reset();
        DatabaseHelper db = new DatabaseHelper(context);
        db.initialiseDatabase();
        db.setValue(DatabaseHelper.SettingKey.ServerURL, "http://127.0.0.1:" + port);
        db.setValue(DatabaseHelper.SettingKey.EULA, "true");
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the screen that the activity starts next and creates it (system requests such as
     * permission prompts are passed over). */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // The screen is laid out before the network answers of its onCreate come back, as on a
        // device: its background tasks are held until it is set up.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity;
        try {
            activity = Robolectric.buildActivity(screen, started[0]).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable task : held) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
        return activity;
    }
}
