/*
 * Robolectric tests that drive the player side of the app end to end. Each test starts in the menu
 * through open, which loads a card or list and leaves the floating PlayerView ready and playing,
 * then acts through page buttons, synthetic touches on the square grid, the floating panel and
 * dialogs. Results are read from the last JavaScript the PlayerView evaluated, from the static
 * AppState track list and index, and from the JSON data file holding the server's records, via
 * json and cardSong. Timed behaviour runs by advancing the main looper clock, so auto-hide and
 * timers are deterministic.
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.player.FloatKillView;
import com.milatra.www.mrchemistry.player.PlayerPanel;
import com.milatra.www.mrchemistry.player.PlayerView;
import com.milatra.www.mrchemistry.views.MenuPage;
import com.milatra.www.mrchemistry.views.PlayListPage;
import com.milatra.www.mrchemistry.views.PlayerPage;
import com.milatra.www.mrchemistry.views.SongsListPage;
import com.milatra.www.mrchemistry.views.SwiSquareLayout;
import com.milatra.www.mrchemistry.views.TimerPage;
import com.milatra.www.mrchemistry.views.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppHarness {
    /**
     * PlayerView inside the service's floating panel; set by open and read by js, so every test
     * must call open before touching the player.
     */
    private PlayerView pv;

    /** AppState is static and outlives a test; the player flags go back to a fresh process's. */
    @Test
    public void touchOnTheSquarePlaysTheTouchedCellColumnsFromLeftRowsFromTop() {
        // Card 503 has a three-character id starting with 5, so open loads it as a card track
        // list.
        open("503");
        // A freshly loaded list always starts at index 0, position 0.0.
        assertEquals(load(0), js());
        // Shrinking the selection radius makes one touched cell pick a single track.
        square().shrinkSlide();
        // Column 9, row 8, both counted from 1: the rightmost column, second row from the bottom.
        touchCell(9, 8);
        assertEquals(Arrays.asList("Pi5qF5cFj7H"), AppState.getStids());
        // The touch replaces the list, so playback restarts at index 0 of the new one-track list.
        assertEquals("load('Pi5qF5cFj7H',0.0)", js());
        assertTrue(page() instanceof PlayListPage);
        // Back returns to the player and waits until the square has a width again, because
        // touchCell divides that width.
        back();
        // The transposed cell picks a different track, which proves columns and rows are not
        // swapped.
        touchCell(8, 9);
        assertEquals(Arrays.asList("Bu6rE4bGk6G"), AppState.getStids());
    }

    @Test
    public void pinchWidensTheRadiusAndNearerTracksComeFirst() {
        open("503");
        touchCell(4, 6);
        // Compared as sets because only membership within the default radius is checked here, not
        // order.
        assertEquals(set("Co9vB1yKn3D", "Io8uC2zJm4E", "Mo4pG6dEi8J", "Ga3oH7eDh9K"), new HashSet<>(AppState.getStids()));
        back();
        square().enlargeSlide();
        touchCell(7, 8);
        // After widening, the track nearest the touched cell must come first in the list.
        assertEquals("Bu6rE4bGk6G", AppState.getStids().get(0));
        assertEquals(set("Bu6rE4bGk6G", "Ti7sD3aHl5F", "Pi5qF5cFj7H", "Io8uC2zJm4E"), new HashSet<>(AppState.getStids()));
    }

    @Test
    public void playerPageButtonsPlayPauseStepAndLeaveThePlayerMini() {
        open("503");
        ImageView play = page().findViewById(R.id.imgvPlay);
        play.performClick();
        // open left the player in state 1, so the shared play button pauses instead of playing.
        assertEquals("player.pauseVideo()", js());
        // State 2 is reported back from the player; only then does the button switch to the play
        // icon.
        pv.onStateChange(2);
        idle();
        assertEquals(R.drawable.main_play_bt_v2_2x, shadowOf(play.getDrawable()).getCreatedFromResId());
        page().findViewById(R.id.imgvNext).performClick();
        assertEquals(load(1), js());
        page().findViewById(R.id.imgvPrevious).performClick();
        // Two steps back from index 1 go to 0, then wrap to index 6, the last of the card's seven
        // tracks.
        page().findViewById(R.id.imgvPrevious).performClick();
        assertEquals(load(6), js());
        page().findViewById(R.id.imgvToMenu).performClick();
        assertTrue(page() instanceof MenuPage);
        // Leaving for the menu shrinks the floating panel to the 200 dp mini width.
        assertEquals(mini(), service.getPlayerPanel().getLayoutParams().width);
        ((MenuPage) page()).loadTracks(1, "103", 0);
        // Loading list 103 from the menu switches back to the player page and sets list type 1.
        waitFor(() -> page() instanceof PlayerPage && AppState.getListType().equals("1") && !AppState.isTracksLoaded());
        assertEquals(load(0), js());
        // Back on the player page, the panel is wider than the mini size again.
        assertTrue(service.getPlayerPanel().getLayoutParams().width > mini());
    }

    @Test
    public void floatingPlayerShowsStatesHidesControlsSeeksGoesFullScreenAndShares() {
        open("103");
        PlayerPanel panel = service.getPlayerPanel();
        View controls = panel.findViewById(R.id.layoutController);
        // State 3 shows the progress bar inside the panel.
        pv.onStateChange(3);
        idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.progressBarInPlayer).getVisibility());
        // State -1 paints the panel black.
        pv.onStateChange(-1);
        idle();
        assertEquals(Color.BLACK, ((ColorDrawable) panel.findViewById(R.id.vPanel).getBackground()).getColor());
        pv.onStateChange(1);
        pv.onTitle("Titanium Tune");
        // After three seconds of playing, the controls hide on their own; the title also reaches
        // the notification with id 11111.
        idleFor(3000);
        assertEquals(View.GONE, controls.getVisibility());
        Notification n = shadowOf(activity.getNotificationManager()).getNotification(11111);
        assertEquals("Titanium Tune", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap on the panel brings the controls back.
        tap(panel.findViewById(R.id.vPanel));
        idleFor(100);
        assertEquals(View.VISIBLE, controls.getVisibility());
        pv.onDuration(200f);
        SeekBar seek = panel.findViewById(R.id.seekBar);
        seek.setProgress(60);
        // With a duration of 200, progress 60 is sent as seekTo(60), not as 60 percent (which
        // would be 120), so the bar's progress is taken as seconds.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("player.seekTo(60,true)", js());
        tap(panel.findViewById(R.id.imgvFullScreen));
        // Full screen forces landscape and stretches the panel to the whole width.
        assertTrue(AppState.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().width);
        pv.onStateChange(1);
        idle();
        // In full screen a playing state also shows the in-player next button.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgvNextInPlayer).getVisibility());
        tap(panel.findViewById(R.id.imgvFullScreen));
        tap(panel.findViewById(R.id.imgvShare));
        // Sharing starts a chooser whose wrapped intent carries the watch URL of the current track
        // id.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=" + AppState.getStids().get(AppState.getTrackIndex()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void beatButtonOffersTheLocaleEntriesAndSongEditIsRefusedBelowToken3() {
        open("103");
        // List 103 is loaded as list type 1, and song editing there is refused with the permission
        // dialog instead of opening the song list.
        page().findViewById(R.id.imgvSongEdit).performClick();
        assertEquals(activity.getString(R.string.song_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        View beat = service.getPlayerPanel().findViewById(R.id.imgvBeat);
        tap(beat);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The third beat entry comes from the locale's data entries.
        assertEquals("Lyrics", dialog.getItems()[2].toString());
        // Entry 0 is opened outside the app through a started activity.
        dialog.clickOnItem(0);
        assertEquals("http://www.facebook.com/pages/1/100000000000001", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(beat);
        // Entry 1 opens its URL inside the app on the WebPage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(page() instanceof WebPage);
        assertEquals("https://www.appvendor.example/", shadowOf((WebView) page().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void miniPlayerDroppedOnTheKillTargetIsHiddenAndPaused() {
        open("103");
        page().findViewById(R.id.imgvToMenu).performClick();
        View panel = service.getPlayerPanel().findViewById(R.id.vPanel);
        // Drag from the right edge at mid-height down to the bottom centre, where the kill target
        // sits, then release.
        int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
        touch(panel, MotionEvent.ACTION_DOWN, w - 10, h / 2);
        touch(panel, MotionEvent.ACTION_MOVE, w / 2, h);
        touch(panel, MotionEvent.ACTION_UP, w / 2, h);
        // The drop hides the panel and pauses playback, but does not remove it.
        assertEquals(View.INVISIBLE, service.getPlayerPanel().getVisibility());
        assertEquals("player.pauseVideo()", js());
    }

    @Test
    public void stoppedServiceTakesItsHiddenWindowsOff() {
        open("103");
        service.onDestroy();
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // After onDestroy, neither the floating panel nor the kill view may remain among the
        // window manager's views.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) assertTrue(!(v instanceof PlayerPanel || v instanceof FloatKillView));
    }

    @Test
    public void playbackErrorReportsTheCardSongAndSkipsTheWayOfTheLastMove() throws Exception {
        open("503");
        // Stepping back from index 0 wraps to index 6, so the last move was backwards.
        page().findViewById(R.id.imgvPrevious).performClick();
        String failed = AppState.getStids().get(6);
        // An error on the track at index 6 skips in the direction of that last move, to index 5.
        pv.onError(2);
        idle();
        assertEquals(load(5), js());
        // The failure is reported asynchronously: the server records the failed track and marks
        // the song deleted in card 503.
        waitFor(() -> json("failures").toString().contains("\"track\":\"" + failed) && cardSong(failed).equals("1"));
        // A second error at index 5 expects index 6 to load next.
        pv.onError(3);
        idle();
        assertEquals(load(6), js());
    }

    @Test
    public void playbackErrorWithAnEmptyTrackListDrawsNewTracks() {
        open("103");
        // Emptying the list leaves nothing to skip to, so the error handler has to draw a new
        // list.
        AppState.setStids(new ArrayList<>());
        pv.onError(2);
        idle();
        assertEquals(load(0), js());
    }

    @Test
    public void playlistTapPausesTheCurrentTrackAndSwitchesToAnother() {
        open("503");
        page().findViewById(R.id.imgvPlayList).performClick();
        RecyclerView list = page().findViewById(R.id.recyclerInPlaylist);
        // A manual measure and layout makes the RecyclerView bind rows, so getChildAt returns real
        // items.
        layout(list);
        TextView first = list.getChildAt(0).findViewById(R.id.txtPlaylistName);
        // Row titles come from the en_name column of the local data table, matched by stid.
        Cursor c = DbOperations.queryColumnsWhere("data", new String[]{"en_name"}, "stid=?", new String[]{AppState.getStids().get(0)});
        c.moveToFirst();
        assertEquals(c.getString(0), first.getText().toString());
        c.close();
        // Tapping the row of the track that is playing pauses it instead of reloading it.
        first.performClick();
        assertEquals("player.pauseVideo()", js());
        layout(list);
        // A layout pass is needed again after the click before row 2 can be read.
        list.getChildAt(2).findViewById(R.id.txtPlaylistName).performClick();
        // Tapping another row loads that track from 0.0 and moves the shared track index to it.
        assertEquals(load(2), js());
        assertEquals(2, AppState.getTrackIndex());
    }

    /**
     * Text of row i's title view; the row must already be laid out.
     */
    private static String rowText(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtPlaylistName)).getText().toString();
    }

    @Test
    public void playlistRowsKeepTheirOwnTitlesWhenTracksHaveNoRowInTheData() {
        open("503");
        Cursor c = DbOperations.queryColumnsWhere("data", new String[]{"en_name"}, "stid=?", new String[]{AppState.getStids().get(1)});
        c.moveToFirst();
        String second = c.getString(0);
        c.close();
        // Removing the data row for track 0 leaves that track with no title source.
        DbOperations.deleteRows("data", "stid=?", new String[]{AppState.getStids().get(0)});
        page().findViewById(R.id.imgvPlayList).performClick();
        RecyclerView list = page().findViewById(R.id.recyclerInPlaylist);
        layout(list);
        // The track with no data row shows an empty title, while row 1 keeps its own title and
        // does not shift up.
        assertEquals("", rowText(list, 0));
        assertEquals(second, rowText(list, 1));
        // With every data row gone, the list still keeps one row per track, all with empty titles.
        DbOperations.deleteRows("data", null, null);
        ((PlayListPage) page()).reloadList();
        layout(list);
        assertEquals(AppState.getStids().size(), list.getChildCount());
        assertEquals("", rowText(list, 1));
        // An empty track list gives zero rows rather than failing.
        AppState.setStids(new ArrayList<>());
        ((PlayListPage) page()).reloadList();
        layout(list);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void songsListMarksSavesEachSongAndPlaysTheRest() throws Exception {
        open("503");
        page().findViewById(R.id.imgvSongEdit).performClick();
        assertTrue(page() instanceof SongsListPage);
        RecyclerView list = page().findViewById(R.id.recyclerInSong);
        layout(list);
        // Row 0 gets a toast instead of a plain toggle, but it is still marked, as the database
        // check below shows.
        list.getChildAt(0).findViewById(R.id.txtPlaylistName).performClick();
        assertEquals(activity.getString(R.string.song_remove_song), ShadowToast.getTextOfLatestToast());
        layout(list);
        list.getChildAt(1).findViewById(R.id.txtPlaylistName).performClick();
        layout(list);
        // Marked rows are drawn in gray.
        assertEquals(Color.GRAY, ((TextView) list.getChildAt(0).findViewById(R.id.txtPlaylistName)).getCurrentTextColor());
        // Back with unsaved marks asks first; the negative button keeps the page open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.song_not_save), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        page().findViewById(R.id.txtSave).performClick();
        // Saving runs in the background and ends with the success dialog.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(activity.getString(R.string.success)));
        page().findViewById(R.id.imgvPlayAll).performClick();
        // Play all keeps only unmarked songs: seven minus the two marked leaves five.
        assertEquals(5, AppState.getStids().size());
        assertEquals(load(0), js());
        Cursor c = DbOperations.queryColumnsOrdered("data", new String[]{"stid", "is_del"}, "_id ASC");
        // The first two data rows by _id are the marked songs: deleted locally, deleted in card
        // 503 on the server, and absent from the new list.
        for (int i = 0; i < 2 && c.moveToPosition(i); i++) {
            assertEquals("1", c.getString(1));
            assertEquals("1", cardSong(c.getString(0)));
            assertTrue(!AppState.getStids().contains(c.getString(0)));
        }
        c.close();
    }

    @Test
    public void playAllAndRandomWithEverySongMarkedOutKeepThePlayingList() {
        open("503");
        page().findViewById(R.id.imgvSongEdit).performClick();
        ContentValues out = new ContentValues();
        out.put("is_del", "1");
        // Marks every song in the local data table as deleted.
        DbOperations.updateRows("data", out, null, null);
        List<String> playing = new ArrayList<>(AppState.getStids());
        page().findViewById(R.id.imgvPlayAll).performClick();
        page().findViewById(R.id.imgvPlayRandom).performClick();
        // With nothing left to play, neither play all nor random replaces the current list.
        assertEquals(playing, AppState.getStids());
    }

    @Test
    public void aCardWithEverySongMarkedOutOpensPlaysNothingIgnoresATapAndKeepsTheSongList() throws Exception {
        editData(d -> {
            // All seven songs of card 503 are stored as deleted in the server data before launch.
            for (String stid : Arrays.asList("Co9vB1yKn3D", "Io8uC2zJm4E", "Ti7sD3aHl5F", "Bu6rE4bGk6G", "Pi5qF5cFj7H", "Mo4pG6dEi8J", "Ga3oH7eDh9K"))
                d.optJSONArray("cardsongs").put(new JSONObject(Map.of("cid", "503", "stid", stid, "is_del", "1")));
        });
        launchToMenu();
        waitFor(() -> AppState.getCardIds().contains("503"));
        ((MenuPage) page()).loadTracks(2, "503", AppState.getCardIds().indexOf("503"));
        waitFor(() -> page() instanceof PlayerPage && service.getPlayerPanel() != null);
        // The card opens with an empty list, and the progress dialog does not stay up.
        assertTrue(AppState.getStids().isEmpty());
        assertFalse(AppState.getProgressDialog(activity).isShowing());
        // A touch on the square with no tracks must not fail, and song editing still opens the
        // song list.
        touchCell(5, 5);
        page().findViewById(R.id.imgvSongEdit).performClick();
        assertTrue(page() instanceof SongsListPage);
    }

    @Test
    public void aFailedSaveClosesTheProgressDialog() {
        open("503");
        page().findViewById(R.id.imgvSongEdit).performClick();
        RecyclerView list = page().findViewById(R.id.recyclerInSong);
        layout(list);
        list.getChildAt(0).findViewById(R.id.txtPlaylistName).performClick();
        // Port 1 on the local host is not expected to accept connections, so the save request
        // fails.
        AppContext.putStringPref("server", "http://127.0.0.1:1");
        page().findViewById(R.id.txtSave).performClick();
        waitFor(() -> activity.getString(R.string.fail).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failure path must also dismiss the progress dialog.
        assertFalse(AppState.getProgressDialog(activity).isShowing());
    }

    @Test
    public void sleepTimerCountsDownOnItsPageAndPausesAtTheEnd() {
        open("103");
        page().findViewById(R.id.imgvToMenu).performClick();
        page().findViewById(R.id.imgvSettingInMenu).performClick();
        page().findViewById(R.id.txtTimerInSetting).performClick();
        assertTrue(page() instanceof TimerPage);
        RecyclerView rows = page().findViewById(R.id.timerRecyclerView);
        layout(rows);
        // Row 4 is consistent with a 90-minute timer: after 60.5 s, 88 min 59.5 s remain, shown as
        // 1 h 28 min.
        rows.getChildAt(4).performClick();
        idleFor(60_500);
        assertEquals("1", ((TextView) page().findViewById(R.id.txtvTimerHour)).getText().toString());
        assertEquals("28", ((TextView) page().findViewById(R.id.txtvTimerMinute)).getText().toString());
        // Running the full 90 minutes past that point reaches the end, which pauses the player.
        idleFor(90 * 60_000);
        assertEquals("player.pauseVideo()", js());
    }

    @Test
    public void beatDialogListsFewerThanThreeEntries() throws Exception {
        // Removing one of the three data entries leaves the dialog with two items.
        editData(d -> d.optJSONArray("bdata").remove(2));
        open("103");
        tap(service.getPlayerPanel().findViewById(R.id.imgvBeat));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void beatDialogOnAJapaneseDeviceListsTheJpEntries() throws Exception {
        // A jp entry added to the data must come first in the dialog on a Japanese device.
        editData(d -> d.optJSONArray("bdata").put(new JSONObject(Map.of("lang", "jp", "astype", "B", "asname", "Kashi", "asurl", "https://www.appvendor.example/ja"))));
        open("103");
        tap(service.getPlayerPanel().findViewById(R.id.imgvBeat));
        assertEquals("Kashi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    // ---- helpers ----

    private void open(String id) {
        // Waits for the card ids before loading a card, because its index in that list is passed
        // to loadTracks as the position.
        launchToMenu();
        if (id.length() == 3 && id.startsWith("5")) {
            waitFor(() -> AppState.getCardIds().contains(id));
            ((MenuPage) page()).loadTracks(2, id, AppState.getCardIds().indexOf(id));
        } else {
            ((MenuPage) page()).loadTracks(1, id, 0);
        }
        // The panel is created asynchronously, so the PlayerView is fetched only after it exists.
        waitFor(() -> page() instanceof PlayerPage && service.getPlayerPanel() != null);
        pv = (PlayerView) service.getPlayerPanel().getChildAt(0);
        // Reports the player ready and playing so tests start from a known state: a play click
        // pauses.
        pv.onReady();
        pv.onStateChange(1);
        idle();
    }

    private String js() {
        // Last JavaScript string the shadowed WebView evaluated; earlier calls are not kept.
        return shadowOf(pv).getLastEvaluatedJavascript();
    }

    private static String load(int i) {
        // Expected call for track i of the current list, starting at 0.0; index out of range
        // throws.
        return "load('" + AppState.getStids().get(i) + "',0.0)";
    }

    private SwiSquareLayout square() {
        return page().findViewById(R.id.layoutSwiSquare);
    }

    private void touchCell(int column, int row) {
        SwiSquareLayout sq = square();
        // Each cell is a ninth of the square; x = w*column - w/2 is the centre of a 1-based
        // column, e.g. width 900, column 9 gives x = 850.
        int w = sq.getWidth() / 9, h = sq.getHeight() / 9;
        touch(sq, MotionEvent.ACTION_DOWN, w * column - w / 2, h * row - h / 2);
        touch(sq, MotionEvent.ACTION_UP, w * column - w / 2, h * row - h / 2);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> page() instanceof PlayerPage && square().getWidth() > 0);
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; the looper is then drained so handlers finish
        // before the next step.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    private static void tap(View v) {
        // The point (1,1) is in the view's own coordinates, so it lands inside any view with a
        // size.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void idleFor(long ms) {
        // Advances the main looper clock and runs tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void layout(View v) {
        // Fixed 320 by 2000 pixel bounds, so there is enough height for several list rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 320, 2000);
    }

    private int mini() {
        // 200 dp in pixels; for example a density of 2.0 gives 400.
        return (int) (200 * activity.getResources().getDisplayMetrics().density);
    }

    private JSONArray json(String key) {
        try {
            // Any read or parse error gives an empty array, so polled conditions come out false
            // instead of throwing.
            return new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8")).getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** is_del of the stid in card 503 on the backend. */
    private String cardSong(String stid) {
        // Linear scan that returns the first entry matching both cid and stid; when nothing
        // matches, the result never equals "1".
        JSONArray songs = json("cardsongs");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.optJSONObject(i);
            if (song.optString("cid").equals("503") && song.optString("stid").equals(stid)) return song.optString("is_del");
        }
        return "";
    }

    private static HashSet<String> set(String... s) {
        // A set, so comparisons ignore track order.
        return new HashSet<>(Arrays.asList(s));
    }
}
