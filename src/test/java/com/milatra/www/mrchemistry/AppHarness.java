/*
 * Base class for the Robolectric UI tests. Before each test it nulls the app's static singletons,
 * resets AppState's statics, copies the sample data to a temporary file, starts a BackendServer on
 * that file and writes its address to the "server" preference; after each test it stops the
 * server. Subclasses call launch or launchToMenu, then drive the UI with layout, idle and waitFor,
 * which pump the main looper because backend replies come back on other threads. editData rewrites
 * the data file between a stop and a restart.
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.milatra.www.mrchemistry.database.DatabaseHelper;
import com.milatra.www.mrchemistry.network.ApiClient;
import com.milatra.www.mrchemistry.player.FloatPlayerService;
import com.milatra.www.mrchemistry.views.MenuPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the backend stand-in on a copy of its sample data, points the app's server setting at
 * it, and launches MainActivity with the floating player service bound, as the system would.
 */
public abstract class AppHarness {
    /**
     * Replaced on each editData restart, so subclasses must read the field each time instead of
     * keeping an old reference.
     */
    protected BackendServer backend;
    protected File data;
    protected MainActivity activity;
    protected FloatPlayerService service;

    @Before
    public void startBackend() throws Exception {
        // The process outlives a test here: drop singletons bound to the previous test's context.
        clear(DatabaseHelper.class, "instance");
        // clear works by reflection, so each name must match a declared static field exactly; a
        // renamed field makes getDeclaredField throw and every test fail in setup.
        clear(ApiClient.class, "requestQueue");
        clear(ApiClient.class, "appRequestQueue");
        clear(AppState.class, "progressDialog");
        clear(AppState.class, "toast");
        // AppState's statics as a new process has them.
        AppState.setPlayerShown(false);
        AppState.setMiniLayout(false);
        AppState.setFullScreen(false);
        AppState.setUnsavedSongs(false);
        AppState.setRadius(1);
        AppState.setMenuPageIndex(0);
        AppState.setGridMode(true);
        AppState.setCardIds(new ArrayList<>());
        AppState.getSelectedIds().clear();
        // A fresh copy per test keeps the backend's writes away from the sample file and from
        // later tests.
        data = File.createTempFile("backend", ".json");
        // The relative path resolves against the working directory, so tests must run from the
        // project root.
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 is passed and the real port is read back through port() to build the URL.
        backend = BackendServer.start(0, data);
        AppContext.putStringPref("server", "http://127.0.0.1:" + backend.port());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Changes the backend's data file and restarts the backend on it. */
    protected void editData(Consumer<JSONObject> change) throws Exception {
        // The server is stopped before the file is read and rewritten, and the new one starts on
        // the edited content.
        backend.stop();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        change.accept(json);
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(0, data);
        AppContext.putStringPref("server", "http://127.0.0.1:" + backend.port());
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering this service's binder makes the activity's bindService during setup connect
        // to this very instance, which tests then reach through the service field.
        service = Robolectric.setupService(FloatPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatPlayerService.class), service.onBind(null));
        // setup() takes the activity through create, start, resume and making it visible, so the
        // first page is attached on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** A start of mia (maid 1001, proven, guide seen) up to the menu. */
    protected void launchToMenu() {
        AppContext.putBooleanPref("first", true);
        AppContext.putStringPref("username", "1001");
        AppContext.putStringPref("useremail", "mia@example.com");
        launch();
        waitFor(() -> page() instanceof MenuPage);
    }

    protected View page() {
        return activity.getLayoutContainer().getChildAt(0);
    }

    /** Lays the window out at 480 x 800, so lists and pagers bind their rows. */
    protected void layout() {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the backend answers on its own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15000 ms. Each pass idles, tests the condition, then sleeps 20 ms, so a
        // condition that never holds fails with "timed out" after about 15 s instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
