/*
 * UI tests of the menu page, each against a fresh backend and database from AppHarness. menu()
 * signs in and waits until four cards are loaded; tab, tap and row then move through the top tab
 * list, the pager and the shown page's list, each ending with layout() so recycler rows exist
 * before they are looked up. dialog and message read the newest AlertDialog, rows counts local
 * database rows, and db, card and links read the backend's data file, so a test can check both
 * sides of a sync. edit and editData must run before menu().
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.views.PlayerPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppHarness {

    /** A signed-in start as a fresh process would have it, up to the menu with the cards loaded. */
    private void menu() {
        // Waiting for the four card ids before layout() makes the card rows bind with loaded data.
        launchToMenu();
        waitFor(() -> AppState.getCardIds().size() == 4);
        layout();
    }

    private ViewPager pager() {
        return page().findViewById(R.id.viewPager);
    }

    /** The list of the shown card page. */
    private RecyclerView list() {
        // Pages carry the tag "page" plus their index, e.g. "page3" on tab 3; only attached pages
        // are found, which the layout() after each tab or tap ensures.
        return pager().findViewWithTag("page" + pager().getCurrentItem()).findViewById(R.id.recyclerInViewPage);
    }

    private View row(int i) {
        // Only laid-out rows have a holder: an off-screen position gives null and this throws
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    private void tap(View v) {
        v.performClick();
        layout();
    }

    private void tab(int i) {
        RecyclerView top = page().findViewById(R.id.recyclerTop);
        // A tab off the screen has no holder yet, so it is scrolled into view and laid out before
        // its label is tapped.
        top.scrollToPosition(i);
        layout();
        tap(top.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtTopItem));
    }

    private AlertDialog dialog() {
        // The newest dialog is returned even after it is dismissed, so message() is read straight
        // after the tap that opens one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private int rows(String table, String where, String... args) {
        // The cursor is closed once counted; callers pass "x<>?" with an empty string to count
        // every row whose x is not empty.
        try (Cursor c = DbOperations.queryWhere(table, where, args)) {
            return c.getCount();
        }
    }

    /** The backend's data as it stands. */
    private JSONObject db() {
        try {
            // Read afresh on each call, so waitFor conditions see the backend's later writes.
            return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject card(JSONObject json, String cid) {
        JSONArray cards = json.optJSONArray("cards");
        // The loop has no upper bound: the cid must exist, since past the end optJSONObject gives
        // null and the equals call throws.
        for (int i = 0; ; i++)
            if (cards.optJSONObject(i).optString("cid").equals(cid)) return cards.optJSONObject(i);
    }

    /** The channels the backend links to a card. */
    private String links(String cid) {
        // Compared as JSON text, e.g. ["102"], so the order and quoting of the ids count.
        return card(db(), cid).optJSONArray("webids").toString();
    }

    @Test
    public void heartAddsAndRemovesAndAPageChangeOrALoadSendsTheChange() {
        menu();
        tab(3);
        // The heart only stages the link: the toast shows at once, but the backend still lists no
        // channel for card 501.
        tap(row(1).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_add_channel), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", links("501"));
        // Changing tab sends the staged change: the backend links 102 to card 501 and the local
        // card_webid table gets the same row.
        tab(4);
        waitFor(() -> links("501").equals("[\"102\"]"));
        assertEquals(1, rows("card_webid", "cid=? AND webid=?", "501", "102"));
        tab(3);
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_remove_channel), ShadowToast.getTextOfLatestToast());
        // Opening a channel is a load, which sends the pending removal of card 502's link.
        tap(row(2).findViewById(R.id.imgvBigInGN));
        waitFor(() -> links("502").equals("[]"));
        assertEquals(0, rows("card_webid", "cid=?", "502"));
    }

    @Test
    public void settingsButtonSendsAPendingHeartChange() {
        menu();
        tab(3);
        tap(row(1).findViewById(R.id.imgvFavoriteInGN));
        // The settings button sends the staged heart just as a tab change does.
        tap(page().findViewById(R.id.imgvSettingInMenu));
        waitFor(() -> links("501").equals("[\"102\"]"));
        assertEquals(1, rows("card_webid", "cid=? AND webid=?", "501", "102"));
    }

    @Test
    public void aChannelHeartedOnTwoCardsThenUnheartedIsLeftOutOfTheNextSend() throws Exception {
        // With card 502 emptied, row 0's channel is hearted, the data reloaded and the channel
        // hearted again so it sits on two cards, then unhearted. The send must then hold no link
        // to 101, while row 1's heart lands on card 502 as 102.
        edit("502", "webids", new JSONArray());
        menu();
        tab(3);
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        activity.getLayoutContainer().reloadData();
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_remove_channel), ShadowToast.getTextOfLatestToast());
        tap(row(1).findViewById(R.id.imgvFavoriteInGN));
        tab(4);
        assertEquals(0, rows("card_webid", "webid=?", "101"));
        assertEquals(1, rows("card_webid", "cid=? AND webid=?", "502", "102"));
    }

    @Test
    public void withNoCardsTheHeartOffersAnUpgradeInTheGridAndTheList() throws Exception {
        editData(json -> json.remove("cards"));
        launchToMenu();
        // With no cards the card count stays zero, so isproof is what shows the sign-in has
        // finished.
        waitFor(() -> AppContext.getBooleanPref("isproof"));
        layout();
        tab(3);
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_add_channel_fail), message());
        dialog().dismiss();
        // The grid holder (GN ids) and then the list holder (LN ids) must both show the upgrade
        // message.
        tap(page().findViewById(R.id.imgvSwitchToL));
        tap(row(0).findViewById(R.id.imgvFavoriteInLN));
        assertEquals(activity.getString(R.string.menu_add_channel_fail), message());
    }

    @Test
    public void aChannelOpenedAfterTheActivityIsRecreatedShowsTheLoadDialogInTheNewOne() {
        // A progress dialog is first made for a throwaway activity that is then destroyed; opening
        // a channel must then show the dialog in the current MainActivity.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        AppState.getProgressDialog(gone.get());
        gone.destroy();
        menu();
        tab(3);
        tap(row(0).findViewById(R.id.imgvBigInGN));
        // Dialogs wrap their context in a themed ContextWrapper, so the base context is what is
        // compared.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void theImageCacheKeepsAPictureOfSomeMegabytes() {
        BitmapMemoryCache cache = new BitmapMemoryCache();
        // 1000 x 1000 pixels at 4 bytes each for ARGB_8888 is 4 000 000 bytes, about 3.8 MiB; the
        // cache must keep it and return the same object.
        Bitmap picture = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        cache.putBitmap("picture", picture);
        assertSame(picture, cache.getBitmap("picture"));
    }

    @Test
    public void gridBuyRowCoversTheCardIconsAndATapOnTheEditCornerMovesToTheProducts() {
        menu();
        tab(1);
        View buy = row(4).findViewById(R.id.imgvBuyInGF), edit = row(4).findViewById(R.id.imgvEditInGF);
        View frame = (View) buy.getParent();
        assertEquals(frame.getWidth(), buy.getWidth());
        assertEquals(frame.getHeight(), buy.getHeight());
        // The touch goes to the centre of the edit icon, taken from its left and top, and reaches
        // the row as a down and then an up, as a real tap would; page 2 must follow.
        float x = edit.getLeft() + edit.getWidth() / 2f, y = edit.getTop() + edit.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            row(4).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        layout();
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void cardsLoadFromTheServerThenTheDatabaseAndATapLoadsTheCardTracks() {
        menu();
        assertTrue(AppContext.getBooleanPref("isproof"));
        // Five links with a non-empty cid were saved locally from the server's cards.
        assertEquals(5, rows("card_webid", "cid<>?", ""));
        tab(1);
        // The counts text reads count over capacity, here 3 of 20.
        assertEquals("3/20", ((TextView) row(1).findViewById(R.id.txtCountsInGF)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imgvFavoriteInGF).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.imgvSmall3InGF).getVisibility());
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.imgvFavoriteInGF).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.vShadowInGF).getVisibility());
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.vShadowInGF).getVisibility());
        tap(row(2).findViewById(R.id.imgvBigInGF));
        // idleFor moves the looper clock 400 ms ahead, running delayed tasks that idle() alone
        // leaves queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> page() instanceof PlayerPage);
        // Seven local track rows with a non-empty clid come from the tapped card.
        assertEquals(7, rows("data", "clid<>?", ""));
    }

    @Test
    public void cardsTheFirstLoadFailedToGetAreAskedForAgainOnTheNextVisit() throws Exception {
        // A string appended to cards makes the first load fail, so no card ids are kept.
        editData(json -> json.optJSONArray("cards").put("unreadable"));
        launchToMenu();
        layout();
        // Sleep then idle instead of waitFor, because the check is that nothing arrives.
        Thread.sleep(1000);
        idle();
        assertEquals(0, AppState.getCardIds().size());
        // Index 4 is the bad entry, right after the four cards; removing it lets the next visit
        // load them.
        editData(json -> json.optJSONArray("cards").remove(4));
        tab(1);
        waitFor(() -> AppState.getCardIds().size() == 4);
    }

    private String picture(int row, int id) {
        return ((NetworkImageView) row(row).findViewById(id)).getImageURL();
    }

    @Test
    public void aCardLinkingAChannelTheListsLackKeepsThePicturesInPlaceAndItsEditorOpens() throws Exception {
        // Linking 999, which no channel list holds, leaves the first small picture with an empty
        // URL, while the next pictures and the following row stay on their own channels.
        edit("503", "webids", new JSONArray().put("999").put("103").put("104"));
        menu();
        tab(1);
        assertEquals("", picture(2, R.id.imgvSmall1InGF));
        assertTrue(picture(2, R.id.imgvSmall2InGF).endsWith("ch103.png"));
        assertTrue(picture(3, R.id.imgvBigInGF).endsWith("ch105.png"));
        tap(row(2).findViewById(R.id.imgvEditInGF));
        View view = dialog().getWindow().getDecorView();
        // AT_MOST lets the dialog measure to its content up to 800 px, so its list binds rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        assertEquals(4, ((RecyclerView) view.findViewById(R.id.recyclerInViewPage)).getChildCount());
    }

    /** Each shown card row's counts text is its own card's count over its capacity. */
    private void assertRowCounts(int countsId) {
        for (int i = 0; i < list().getChildCount(); i++) {
            int p = list().getChildAdapterPosition(list().getChildAt(i));
            // Positions at or past the card count, such as the buy row, have no card and are
            // skipped.
            if (p < AppState.getCardIds().size())
                assertEquals(AppState.getCardSongCounts().get(p) + "/" + AppState.getCardCapacities().get(p),
                        ((TextView) list().getChildAt(i).findViewById(countsId)).getText().toString());
        }
    }

    @Test
    public void anEditorClosedOnACardLeavesTheCountsOfTheRowsItsHolderShowsLaterInGridAndList() throws Exception {
        editData(json -> {
            try {
                // Twelve more cards, cid 610 to 621 and capacity 21 to 32 with a far expiry, make
                // sixteen, so scrolling recycles holders.
                for (int i = 0; i < 12; i++)
                    json.getJSONArray("cards").put(new JSONObject().put("cid", "6" + (10 + i)).put("maid", "1001")
                            .put("cname", "Card " + i).put("cgrid", String.valueOf(21 + i)).put("webids", new JSONArray())
                            .put("edate", "2099-12-31 23:59:59").put("ctype", "1").put("oid", "GPA.1" + i));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        launchToMenu();
        waitFor(() -> AppState.getCardIds().size() == 16);
        layout();
        tab(1);
        for (int[] ids : new int[][]{{R.id.imgvEditInGF, R.id.txtCountsInGF}, {R.id.imgvEditInLF, R.id.txtCountsInLF}}) {
            if (ids[0] == R.id.imgvEditInLF) tap(page().findViewById(R.id.imgvSwitchToL));
            tap(row(0).findViewById(ids[0]));
            // The editor on row 0 is opened and cancelled; then each 150 px scroll must still show
            // every row's own counts, first in the grid and then in the list.
            tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
            for (int step = 0; step < 6; step++) {
                list().scrollBy(0, 150);
                layout();
                assertRowCounts(ids[1]);
            }
        }
    }

    @Test
    public void aCardSavedTwiceFromTheListBeforeTheFirstReplyTakesBothReplies() {
        menu();
        tab(1);
        tap(page().findViewById(R.id.imgvSwitchToL));
        // The backend answers under its own lock: holding it keeps both replies back until both
        // saves are sent, as a slow network would.
        synchronized (backend) {
            for (int i = 0; i < 2; i++) {
                tap(row(1).findViewById(R.id.imgvEditInLF));
                tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
            }
        }
        // Both replies have been handled once no id is selected and the name index is empty.
        waitFor(() -> AppState.getSelectedIds().isEmpty() && AppState.getIndexByName().isEmpty());
        layout();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.txtCountsInLF).getVisibility());
    }

    private void edit(String cid, String key, Object value) throws Exception {
        editData(json -> {
            try {
                // JSONException is checked, so it is rethrown unchecked from inside the Consumer.
                card(json, cid).put(key, value);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static String day(int days, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // For example, day(7, "12:00:00") is the date seven days ahead at noon, and day(0,
        // "23:59:59") is the last second of today.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()) + " " + time;
    }

    @Test
    public void heartTakesTheFirstOpenCardWithRoomElseFullElseUpgrade() throws Exception {
        // With card 501's capacity at 2, three hearts on page 4 show in turn the value message,
        // the added toast and the upgrade offer, whose positive button moves the menu to page 2.
        edit("501", "cgrid", "2");
        menu();
        tab(4);
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_add_channel_value), message());
        tap(row(1).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_add_channel), ShadowToast.getTextOfLatestToast());
        tap(row(0).findViewById(R.id.imgvFavoriteInGN));
        assertEquals(activity.getString(R.string.menu_add_channel_fail), message());
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, AppState.getMenuPageIndex());
    }

    @Test
    public void cardTapRemindsFromSevenDaysToTheDayAndAnExpiredCardOffersAnUnpaidRenewal() throws Exception {
        edit("502", "edate", day(7, "12:00:00"));
        edit("503", "edate", day(0, "23:59:59"));
        menu();
        tab(1);
        // Card 502 is seven days off, card 503 is due today, and row 3's card has already expired;
        // its renewal ends in the fail toast.
        tap(row(1).findViewById(R.id.imgvBigInGF));
        assertEquals("This card expires in 7 days. Renew it now?", message());
        dialog().dismiss();
        tap(row(2).findViewById(R.id.imgvBigInGF));
        assertEquals(activity.getString(R.string.billing_due_today), message());
        dialog().dismiss();
        tap(row(3).findViewById(R.id.imgvBigInGF));
        assertEquals(activity.getString(R.string.billing_expired), message());
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }

    private static String stamp(long ago) {
        // stamp(11 * 60000) is 660 000 ms, eleven minutes, ago; the fixed-width format makes
        // string order match time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - ago));
    }

    /** Taps view, which opens the e-mail check, and resends; true once the send is recorded now. */
    private boolean resend(View view) throws Exception {
        // The stamp has whole seconds, so waiting one second puts now after any savetime already
        // written, and the >= check below proves this tap wrote it.
        Thread.sleep(1000);
        String now = stamp(0);
        tap(view);
        assertTrue(message().endsWith("Email: mia@example.com"));
        // The negative button is the resend; the confirmation message shows once the reply is
        // back.
        tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        waitFor(() -> activity.getString(R.string.menu_confirmation_email).equals(message()));
        return AppContext.getStringPref("savetime").compareTo(now) >= 0;
    }

    @Test
    public void withoutProofCardsAndHeartsAskForTheEmailAndResendLocksTenMinutes() throws Exception {
        // Removing proven from the first member turns isproof off.
        editData(json -> json.optJSONArray("members").optJSONObject(0).remove("proven"));
        menu();
        assertFalse(AppContext.getBooleanPref("isproof"));
        tab(3);
        assertTrue(resend(row(1).findViewById(R.id.imgvFavoriteInGN)));
        assertEquals(1, db().optJSONArray("resends").length());
        tab(1);
        tap(row(1).findViewById(R.id.imgvBigInGF));
        // Inside the ten-minute lock this resend adds no record, so the backend holds only two
        // after the next one.
        tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // Pushing savetime eleven minutes back opens the lock again.
        AppContext.putStringPref("savetime", stamp(11 * 60000));
        assertTrue(resend(row(1).findViewById(R.id.imgvBigInGF)));
        // The resend reply may still be being written, so the file is read after a short wait.
        Thread.sleep(300);
        idle();
        assertEquals(2, db().optJSONArray("resends").length());
        // Without proof the card tap links nothing to card 501.
        assertEquals("[]", links("501"));
        AppContext.putStringPref("savetime", stamp(11 * 60000));
        tab(2);
        assertTrue(resend(row(0).findViewById(R.id.imgvBuyInBilling)));
    }

    @Test
    public void gridListSwitchRebuildsTheShownPageAndTheNextOne() {
        menu();
        tab(3);
        tap(page().findViewById(R.id.imgvSwitchToL));
        assertEquals("FavoriteListAdapter", list().getAdapter().getClass().getSimpleName());
        tab(4);
        assertEquals("FavoriteListAdapter", list().getAdapter().getClass().getSimpleName());
        // The next page, tab 4, was rebuilt as a list too, with its two channels.
        assertEquals(2, list().getAdapter().getItemCount());
        tap(page().findViewById(R.id.imgvSwitchToG));
        assertEquals("ChannelAdapter", list().getAdapter().getClass().getSimpleName());
    }

    private void search(String text) {
        ((SearchView) page().findViewById(R.id.searchView)).setQuery(text, false);
        layout();
    }

    @Test
    public void searchNeedsTwoAsciiCharactersOrOneWideAndListsMatchesOnTheLastPage() {
        menu();
        // One ASCII character is too short, so the pager stays on page 0.
        search("E");
        assertEquals(0, pager().getCurrentItem());
        search("El");
        // Two characters jump to page 14, the last of the 15 pages, which lists the matches.
        assertEquals(14, pager().getCurrentItem());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Element Songs", ((TextView) row(0).findViewById(R.id.txtTitleInGN)).getText().toString());
        // A single wide character is enough.
        search("歌");
        assertEquals(1, list().getAdapter().getItemCount());
        search("Mo");
        assertEquals("Mole Mix", ((TextView) row(0).findViewById(R.id.txtTitleInGN)).getText().toString());
    }

    @Test
    public void editRenamesAndPicksChannelsUnderTheLimitAndCleanEmptiesTheCard() throws Exception {
        edit("503", "cgrid", "10");
        menu();
        tab(1);
        tap(row(2).findViewById(R.id.imgvEditInGF));
        AlertDialog editor = dialog();
        View view = editor.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        RecyclerView channels = view.findViewById(R.id.recyclerInViewPage);
        assertEquals(4, channels.getAdapter().getItemCount());
        // Checking channel 3 first shows the value message; once channel 2 is unchecked, channel 3
        // is checked and the counts read 8/10.
        tap(channels.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imgvCheckInEdit));
        assertEquals(activity.getString(R.string.menu_add_channel_value), message());
        tap(channels.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgvCheckInEdit));
        tap(channels.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imgvCheckInEdit));
        assertEquals("8/10", ((TextView) view.findViewById(R.id.txtCardCounts)).getText().toString());
        ((TextView) view.findViewById(R.id.edtCardTitle)).setText("Lab set");
        tap(editor.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> AppState.getSelectedIds().isEmpty());
        // The saved card has the new name and three channels without 104, and the local table
        // keeps its link to 101.
        JSONObject saved = card(db(), "503");
        assertEquals("Lab set", saved.getString("cname"));
        assertEquals(3, saved.getJSONArray("webids").length());
        assertFalse(links("503").contains("104"));
        assertEquals(1, rows("card_webid", "cid=? AND webid=?", "503", "101"));
        tap(row(1).findViewById(R.id.imgvFavoriteInGF));
        // Confirming on row 1's card empties card 502 on the backend and flags index 1 in the
        // empty card list.
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> links("502").equals("[]"));
        assertTrue(AppState.getEmptyCards().get(1));
    }

    /**
     * Runs with zh-rTW resources, so tab and channel titles come from that locale's strings.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void tabAndChannelTitlesFollowTheLocale() {
        assertTabThreeTitles("實驗流行", "元素之歌");
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseTabAndChannelTitles() {
        assertTabThreeTitles("ラボポップ", "元素の歌");
    }

    private void assertTabThreeTitles(String tabTitle, String channelTitle) {
        menu();
        tab(3);
        TextView label = ((RecyclerView) page().findViewById(R.id.recyclerTop)).findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.txtTopItem);
        assertEquals(tabTitle, label.getText().toString());
        assertEquals(channelTitle, ((TextView) row(0).findViewById(R.id.txtTitleInGN)).getText().toString());
    }

    @Test
    public void menuTabsInAiidOrderKeepTabPageAndIndexTogetherAndACategoryOpensOneOfItsChannels() {
        menu();
        RecyclerView top = page().findViewById(R.id.recyclerTop);
        // Fifteen tabs and fifteen pager pages, kept in step by position.
        assertEquals(15, top.getAdapter().getItemCount());
        assertEquals(15, pager().getAdapter().getCount());
        assertEquals("GridAdapter", list().getAdapter().getClass().getSimpleName());
        assertEquals(3, list().getAdapter().getItemCount());
        tab(10);
        assertEquals(10, pager().getCurrentItem());
        assertEquals(10, AppState.getMenuPageIndex());
        TextView label = top.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.txtTopItem);
        assertEquals("Tab 10", label.getText().toString());
        // A page change made through the pager must update the stored index and the selection mark
        // of tab 4.
        pager().setCurrentItem(4);
        layout();
        assertEquals(4, AppState.getMenuPageIndex());
        View mark = top.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.vSelectColor);
        assertEquals(0xFFF44336, ((ColorDrawable) mark.getBackground()).getColor());
        assertEquals(2, list().getAdapter().getItemCount());
        tab(1);
        assertEquals(5, list().getAdapter().getItemCount());
        tab(2);
        assertEquals("BillingAdapter", list().getAdapter().getClass().getSimpleName());
        tab(0);
        tap(row(1).findViewById(R.id.imgvBigInGD));
        waitFor(() -> page() instanceof PlayerPage);
        assertTrue(rows("data", "stid<>?", "") > 1);
        // None of the five listed track ids is loaded for the opened channel.
        assertEquals(0, rows("data", "stid IN (?,?,?,?,?)", "Ti7sD3aHl5F", "Bu6rE4bGk6G", "Pi5qF5cFj7H", "Mo4pG6dEi8J", "Ga3oH7eDh9K"));
    }

    @Test
    public void channelTapLoadsItsTracksAndOpensThePlayer() {
        menu();
        tab(3);
        tap(row(0).findViewById(R.id.imgvBigInGN));
        waitFor(() -> page() instanceof PlayerPage);
        // The three listed tracks of the tapped channel are stored locally.
        assertEquals(3, rows("data", "stid IN (?,?,?)", "Hy3kR8vLq0A", "He2mZ7wNp1B", "Li5tQ4xMo2C"));
    }
}
