/*
 * Robolectric tests of the app's start sequence, driven through the AppHarness helpers that launch
 * the activity, read the current page, run the main looper and wait on a condition. Each test
 * first sets shared preferences or edits the backend data file, then launches and checks the page
 * reached, the preferences written and the SQLite row counts read through DbOperations. The JSON
 * data file serves as the expected values, so its array sizes must match the synced tables.
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.views.GuidePage;
import com.milatra.www.mrchemistry.views.LogoPage;
import com.milatra.www.mrchemistry.views.MenuPage;
import com.milatra.www.mrchemistry.views.SignInPage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void withoutNetworkTheCautionDialogShowsAndOkCloses() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the logo page raises the
        // caution dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        assertTrue(page() instanceof LogoPage);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click handler run before the finishing check.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartSyncsTheListsStoresTheKeysAndShowsTheGuide() throws Exception {
        launch();
        assertTrue(page() instanceof LogoPage);
        // The guide page appears only once the sync has finished, so the tables and preferences
        // are checked after this wait.
        waitFor(() -> page() instanceof GuidePage);
        JSONObject json = backendData();
        // Each backend array maps to one local table: channels to main, categories to top, goods
        // to goods_data, mpdata to mpdata. Dropped or duplicated rows break the equality.
        assertEquals(json.getJSONArray("channels").length(), rows("main"));
        assertEquals(json.getJSONArray("categories").length(), rows("top"));
        assertEquals(json.getJSONArray("goods").length(), rows("goods_data"));
        assertEquals(json.getJSONArray("mpdata").length(), rows("mpdata"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                AppContext.getStringPref("date"));
        // The stored adkey is the backend's adkey3, not adkey4.
        assertEquals(json.getJSONObject("config").getString("adkey3"), AppContext.getStringPref("adkey"));
    }

    @Test
    public void aStoredUserGoesToTheMenuAndASecondStartThatDayKeepsTheTables() throws Exception {
        // Marks a returning user; this test relies on the backend renewing "1001", unlike "9999"
        // in the next test.
        AppContext.putBooleanPref("first", true);
        AppContext.putStringPref("username", "1001");
        launch();
        // Also waiting for version 4110 ensures the first start's sync has written its data before
        // the top table is counted.
        waitFor(() -> page() instanceof MenuPage && AppContext.getIntPref("version") == 4110);
        int tabs = rows("top");
        // With categories gone from the backend, a same-day resync would change the top table, so
        // an equal count shows the tables were kept.
        editData(json -> json.remove("categories"));
        launch();
        waitFor(() -> page() instanceof MenuPage);
        assertEquals(tabs, rows("top"));
    }

    @Test
    public void aUserTheBackendDoesNotRenewIsClearedAndSignsInAgain() {
        AppContext.putBooleanPref("first", true);
        AppContext.putStringPref("username", "9999");
        launch();
        waitFor(() -> page() instanceof SignInPage);
        // A cleared username is stored as a single space, not as an empty string.
        assertEquals(" ", AppContext.getStringPref("username"));
    }

    @Test
    public void aNewerVersionOnTheBackendPromptsToUpdateInsteadOfGoingOn() throws Exception {
        editData(json -> {
            try {
                // 4111 is one above the 4110 the app holds.
                json.getJSONObject("config").put("a_version", 4111);
            } catch (JSONException e) {
                // The editData lambda cannot throw the checked JSONException, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(page() instanceof LogoPage);
        // Declining the update stops the start before any categories are stored.
        assertEquals(0, rows("top"));
    }

    @Test
    public void aFailedListRequestIsSentAgainAfterAPauseNotAtOnce() throws Exception {
        AtomicInteger lists = new AtomicInteger();
        // Port 0 picks a free loopback port. Only list requests get a 500. Every other request
        // gets 200 with renew "1", so only the list step fails.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            boolean list = ex.getRequestURI().getPath().endsWith("GetWebsiteList_v6.php");
            if (list) lists.incrementAndGet();
            byte[] body = "{\"renew\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(list ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        // Sends every request from the app to this failing server instead of the usual backend.
        AppContext.putStringPref("server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            launch();
            waitFor(() -> lists.get() >= 1);
            // One real second plus idling, with the count still at 1, shows the retry is not sent
            // at once.
            Thread.sleep(1000);
            idle();
            assertEquals(1, lists.get());
            // Moving the main looper clock five seconds on lets a delayed retry run, which makes
            // the second list request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> lists.get() == 2);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0);
        }
    }

    private JSONObject backendData() throws Exception {
        // Re-read on each call, so any changes editData made to the file are included.
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    private static int rows(String table) {
        // try-with-resources closes the cursor; getCount covers every row of the table.
        try (Cursor cursor = DbOperations.queryAll(table)) {
            return cursor.getCount();
        }
    }
}
