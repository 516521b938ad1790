/*
 * Robolectric tests for the menu-side pages: the first-run guide, settings rows, feedback, in-app
 * products and back-key navigation. Each test launches through the shared harness, moves between
 * pages by clicking views by id and draining the main looper, then checks the current page type,
 * the texts shown, the started intents, the dialogs and the toasts. Server-side effects are
 * checked by reading the JSON data file, and products come from BillingService entries registered
 * before launch. Most helpers act on whatever page is current, so each must run after the page it
 * expects has been shown.
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.ads.AdView;
import com.milatra.www.mrchemistry.views.EmailSignInPage;
import com.milatra.www.mrchemistry.views.EmailSignUpPage;
import com.milatra.www.mrchemistry.views.FeedbackPage;
import com.milatra.www.mrchemistry.views.GuidePage;
import com.milatra.www.mrchemistry.views.MenuPage;
import com.milatra.www.mrchemistry.views.PlayerPage;
import com.milatra.www.mrchemistry.views.SettingPage;
import com.milatra.www.mrchemistry.views.SignInPage;
import com.milatra.www.mrchemistry.views.SongsListPage;
import com.milatra.www.mrchemistry.views.TimerPage;
import com.milatra.www.mrchemistry.views.WebPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /** The menu state a new process starts with; the tests share one process. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstRunGuidePagesDotsMoreAndStart() {
        // With the first pref unset, launch shows the guide, where the back link is hidden.
        launch();
        waitFor(() -> page() instanceof GuidePage);
        assertEquals(View.GONE, page().findViewById(R.id.txtBackInGuide).getVisibility());
        ViewPager pager = page().findViewById(R.id.vpGuide);
        // The Japanese locale picks the jp artwork for the first guide page.
        assertEquals(R.drawable.note01_jp_v4_2x, shadowOf(pager.getChildAt(0).getBackground()).getCreatedFromResId());
        toLastGuidePage();
        assertEquals(5, pager.getAdapter().getCount());
        tap(R.id.txtMore);
        // The More link from the guide opens a WebPage whose back label leads to the guide.
        assertWeb(R.string.back_to_guide, s(R.string.guide_more), "https://m.facebook.com/appvendor");
        back();
        assertTrue(page() instanceof GuidePage);
        toLastGuidePage();
        tap(R.id.txtStart);
        assertTrue(page() instanceof SignInPage);
        // Starting from the last page opens sign-in and records that the guide has been seen.
        assertTrue(AppContext.getBooleanPref("first"));
    }

    @Test
    public void settingsRows() {
        toSettings();
        assertEquals("mia@example.com", text(R.id.txtUserEmail));
        Switch song = page().findViewById(R.id.switchInSetting);
        // One click turns the song switch off.
        song.performClick();
        assertFalse(song.isChecked());
        ViewGroup ad = page().findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        later();
        // The ad view is added only after a second of looper time, not at once.
        assertTrue(ad.getChildAt(0) instanceof AdView);

        tap(R.id.txtSettingFriend);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text ends with the app's package id as a store query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.milatra.www.mrchemistry"));

        int[][] rows = {{R.id.txtSettingOfficial, R.string.official_title},
                {R.id.txtSettingUser, R.string.user_title}, {R.id.txtSettingPolicy, R.string.policy_title}};
        String[] urls = {"album/apps.php", "TermsOfUse.php", "Privacy.php"};
        // Each row opens its WebPage titled with that row's string, and the WebPage back link
        // returns to settings.
        for (int i = 0; i < 3; i++) {
            tap(rows[i][0]);
            assertWeb(R.string.back_to_setting, s(rows[i][1]), "https://www.appvendor.example/" + urls[i]);
            tap(R.id.txtBackInWebView);
            assertTrue(page() instanceof SettingPage);
        }
        tap(R.id.txtSettingFeedback);
        assertTrue(page() instanceof FeedbackPage);
        back();
        tap(R.id.txtSettingGuide);
        assertTrue(page() instanceof GuidePage);
        // Opened from settings, the guide shows its back link, title and ad; on the last page
        // Start is hidden.
        assertEquals(View.VISIBLE, page().findViewById(R.id.txtBackInGuide).getVisibility());
        assertEquals(View.VISIBLE, page().findViewById(R.id.txtTitleInGuide).getVisibility());
        assertEquals(View.VISIBLE, page().findViewById(R.id.ad_layout).getVisibility());
        toLastGuidePage();
        assertEquals(View.GONE, page().findViewById(R.id.txtStart).getVisibility());
        tap(R.id.txtBackInGuide);
        assertTrue(page() instanceof SettingPage);
        tap(R.id.txtSettingVIP);
        assertTrue(page() instanceof MenuPage);
        // The VIP row opens the menu on pager item 2.
        assertEquals(2, ((ViewPager) page().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void feedbackChecksEachFieldThenSends() throws Exception {
        toSettings();
        tap(R.id.txtSettingFeedback);
        String[][] forms = {{"", "a@b.co", "s", "m"}, {"Al", "", "s", "m"}, {"Al", "not-mail", "s", "m"},
                {"Al", "a@b.co", "", "m"}, {"Al", "a@b.co", "s", ""}};
        // A malformed address gets the same message as an empty one.
        int[] messages = {R.string.feedback_empty_name, R.string.feedback_empty_email, R.string.feedback_empty_email,
                R.string.feedback_empty_subject, R.string.feedback_empty_message};
        for (int i = 0; i < forms.length; i++) {
            fill(forms[i]);
            tap(R.id.txtSendInFeedback);
            assertEquals(activity.getString(messages[i]), shadowOf(dialog()).getMessage().toString());
            dialog().dismiss();
        }
        fill(new String[] {"Al", "al@example.com", "Hello", "Nice app"});
        tap(R.id.txtSendInFeedback);
        // The name and message fields are cleared right after a valid send, before the reply
        // arrives.
        assertEquals("", text(R.id.edtNickNameInFeedback) + text(R.id.edtMessageInFeedback));
        waitFor(() -> dialog().isShowing()
                && activity.getString(R.string.feedback_finish).equals(shadowOf(dialog()).getMessage().toString()));
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"))
                .getJSONArray("feedback").getJSONObject(0);
        // The stored record holds the member id 1001 and the four fields, in the order they were
        // filled.
        assertEquals("1001 Al al@example.com Hello Nice app", sent.getString("maid") + " " + sent.getString("nameTxt")
                + " " + sent.getString("mailTxt") + " " + sent.getString("subjectTxt") + " " + sent.getString("noteTxt"));
        // Confirming the finish dialog goes back to settings.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page() instanceof SettingPage);
    }

    @Test
    public void aFailedFeedbackPutsTheFormBack() {
        toSettings();
        tap(R.id.txtSettingFeedback);
        fill(new String[] {"Al", "al@example.com", "Hello", "Nice app"});
        // An unreachable server makes the send fail.
        AppContext.putStringPref("server", "http://127.0.0.1:1");
        tap(R.id.txtSendInFeedback);
        waitFor(() -> dialog() != null && dialog().isShowing() && s(R.string.fail).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // After a failure, the cleared fields are filled again with what was sent.
        assertEquals("Al Nice app", text(R.id.edtNickNameInFeedback) + " " + text(R.id.edtMessageInFeedback));
    }

    @Test
    public void productsShowStoreDetailsAndBuy() throws Exception {
        addProducts();
        launchToMenu();
        // Products are queried only once the isproof pref has been set.
        waitFor(() -> AppContext.getBooleanPref("isproof"));
        RecyclerView rows = products();
        View row = rows.getChildAt(0);
        // The store title's trailing " (app)" is dropped, and the currency symbol is put on its
        // own line above the amount.
        assertEquals("Basic card, 60 days", ((TextView) row.findViewById(R.id.txtItemTitleInBilling)).getText().toString());
        assertEquals("$\n1.99", ((TextView) row.findViewById(R.id.txtPriceInBilling)).getText().toString());
        assertEquals("Sixty days", ((TextView) row.findViewById(R.id.txtContentInBilling)).getText().toString());
        assertEquals("Plus card, 90 days", ((TextView) rows.getChildAt(1).findViewById(R.id.txtItemTitleInBilling)).getText().toString());
        row.findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        // Without an allowed purchase, the buy click fails with a toast.
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        BillingService.allowPurchase("card_basic");
        row.findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        // Once the purchase is allowed, the click adds no toast at once.
        assertEquals(1, ShadowToast.shownToastCount());
        later();
        // After a second of looper time, another click reports success.
        row.findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atTwentyCardsOfATypeItsProductIsSoldOutWhileTheOtherStillBuys() throws Exception {
        editData(json -> {
            try {
                JSONArray cards = json.getJSONArray("cards");
                // Adds 18 copies of card 0, each with a new cid, so card 0's type gets 18 more
                // cards and the total reaches 22.
                for (int i = 0; i < 18; i++) cards.put(new JSONObject(cards.getJSONObject(0).toString()).put("cid", "6" + i));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        addProducts();
        launchToMenu();
        waitFor(() -> AppState.getDescriptions().size() == 22);
        RecyclerView rows = products();
        // The sold-out bar shows on the first product only.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.vBarInBilling).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.vBarInBilling).getVisibility());
        rows.getChildAt(0).findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        // A sold-out product ignores the click without any toast, while the other product still
        // tries to buy and fails with a toast.
        assertEquals(0, ShadowToast.shownToastCount());
        rows.getChildAt(1).findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAProvenEmailBuyShowsTheEmailCheck() throws Exception {
        editData(json -> {
            try {
                // Marks the first member's email as not proven.
                json.getJSONArray("members").getJSONObject(0).put("proven", false);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        addProducts();
        launchToMenu();
        waitFor(() -> AppState.getCardIds().size() == 4);
        RecyclerView rows = products();
        rows.getChildAt(0).findViewById(R.id.imgvBuyInBilling).performClick();
        idle();
        // Buying then asks for an email check, with the address appended, instead of starting a
        // purchase.
        assertEquals(activity.getString(R.string.menu_check_email) + "\nEmail: mia@example.com",
                shadowOf(dialog()).getMessage().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyFromSettingsGoesToTheMenuAndFromTheMenuCloses() {
        toSettings();
        back();
        assertTrue(page() instanceof MenuPage);
        assertFalse(activity.isFinishing());
        back();
        // Back on the menu closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCodesOfTheSignInPagesTimerAndWebPageFromTheGuide() {
        // Setting the first pref skips the guide, so launch lands on sign-in.
        AppContext.putBooleanPref("first", true);
        launch();
        waitFor(() -> page() instanceof SignInPage);
        tap(R.id.txtEmailSignIn);
        tap(R.id.txtSignUpInSignIn);
        assertTrue(page() instanceof EmailSignUpPage);
        back();
        assertTrue(page() instanceof EmailSignInPage);
        // Back steps one page at a time through the email sign-up pages, but never closes the
        // activity from sign-in.
        back();
        assertTrue(page() instanceof SignInPage);
        assertFalse(activity.isFinishing());
        // Tab 6 is the settings page, which holds the timer row.
        activity.getLayoutContainer().setTab(6);
        tap(R.id.txtTimerInSetting);
        assertTrue(page() instanceof TimerPage);
        // Back from the timer returns to settings, where the guide row is tapped next.
        back();
        tap(R.id.txtSettingGuide);
        toLastGuidePage();
        tap(R.id.txtMore);
        assertWeb(R.string.back_to_guide, s(R.string.guide_more), "https://m.facebook.com/appvendor");
        back();
        assertTrue(page() instanceof GuidePage);
        // From a guide opened in settings, back returns to settings.
        back();
        assertTrue(page() instanceof SettingPage);
    }

    @Test
    public void backOnThePlayerSideAsksForUnsavedSongsEndsFullScreenAndLeavesTheBeatWebPage() {
        launchToMenu();
        waitFor(() -> AppState.getCardIds().size() == 4);
        ViewPager pager = page().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        layout();
        RecyclerView cards = pager.findViewWithTag("page1").findViewById(R.id.recyclerInViewPage);
        // Opening the card at position 1 on pager page 1 loads its tracks and switches to the
        // player page.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgvBigInGF).performClick();
        later();
        waitFor(() -> page() instanceof PlayerPage);
        tap(R.id.imgvSongEdit);
        layout();
        RecyclerView songs = page().findViewById(R.id.recyclerInSong);
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtPlaylistName).performClick();
        // A marked but unsaved song makes back ask first; the negative button stays on the song
        // list.
        back();
        assertEquals(activity.getString(R.string.song_not_save), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        back();
        assertTrue(page() instanceof SongsListPage);
        // The positive button discards the marks and goes back to the player.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page() instanceof PlayerPage);
        activity.toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back in landscape only restores portrait and stays on the player page.
        back();
        assertTrue(page() instanceof PlayerPage);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        service.showBeatDialog();
        shadowOf(dialog()).clickOnItem(1);
        idle();
        // The beat entry's WebPage uses the back-to-player label.
        assertWeb(R.string.back_to_player, "Official site", "https://www.appvendor.example/");
        back();
        assertTrue(page() instanceof PlayerPage);
        // Back from the player page goes to the menu.
        back();
        assertTrue(page() instanceof MenuPage);
    }

    // ---- helpers ----

    private static void later() {
        // One second of main looper time, used for work that is posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void addProducts() throws Exception {
        // Titles carry a trailing " (app)" that the rows are expected to drop.
        BillingService.addProduct("card_basic", "Basic card, 60 days (app)", "$1.99", "Sixty days");
        BillingService.addProduct("card_plus", "Plus card, 90 days (app)", "$2.99", "Ninety days");
    }

    private RecyclerView products() {
        // Selects menu page 2 before showing tab 0, so the menu opens on the products page.
        AppState.setMenuPageIndex(2);
        activity.getLayoutContainer().setTab(0);
        idle();
        View list = page().findViewById(R.id.viewPager).findViewWithTag("page2");
        RecyclerView rows = list.findViewById(R.id.recyclerInViewPage);
        // Waits until both products are bound as rows.
        waitFor(() -> rows.getChildCount() == 2);
        return rows;
    }

    private void toSettings() {
        launchToMenu();
        tap(R.id.imgvSettingInMenu);
        assertTrue(page() instanceof SettingPage);
    }

    private ViewPager toLastGuidePage() {
        ViewPager pager = page().findViewById(R.id.vpGuide);
        // Dot indicators, one per guide page, which must follow the pager.
        int[] dots = {R.id.vPoint1, R.id.vPoint2, R.id.vPoint3, R.id.vPoint4, R.id.vPoint5};
        assertTrue(page().findViewById(dots[0]).isActivated());
        // Each page change activates only its own dot and clears the previous one.
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i);
            idle();
            assertTrue(page().findViewById(dots[i]).isActivated());
            assertFalse(page().findViewById(dots[i - 1]).isActivated());
        }
        return pager;
    }

    private String s(int id) {
        return activity.getString(id);
    }

    /**
     * Checks that the WebPage is shown with the given back label, title and loaded URL.
     */
    private void assertWeb(int back, String title, String url) {
        assertTrue(page() instanceof WebPage);
        assertEquals(s(back), text(R.id.txtBackInWebView));
        assertEquals(title, text(R.id.txtTitleInWebView));
        assertEquals(url, shadowOf((WebView) page().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private void fill(String[] values) {
        int[] ids = {R.id.edtNickNameInFeedback, R.id.edtEmailInFeedback, R.id.edtSubjectInFeedback, R.id.edtMessageInFeedback};
        // The values fill nickname, email, subject and message, in that order.
        for (int i = 0; i < 4; i++) ((EditText) page().findViewById(ids[i])).setText(values[i]);
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Drains the looper so the page change is done before the next assertion.
        idle();
    }

    private void tap(int id) {
        page().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The most recent dialog of any kind, cast to AlertDialog; it may be null before one has
        // been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
