/*
 * Drives the account pages end to end under Robolectric. Each test reaches a sign-in page through
 * launch and taps, fills in fields, answers the screens the app starts, and then checks the page
 * shown, the saved preferences and the JSON file named by data. The helpers build on one another:
 * toSignUp calls toEmailSignIn, which calls toSignIn, and tap and answer both call idle after
 * acting. expect matches message dialogs by their text, deviceList matches list dialogs by row
 * count, and member looks rows up in the file that db rereads on every call.
 */
package com.milatra.www.mrchemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.facebook.Profile;
import com.google.android.gms.auth.api.Auth;
import com.milatra.www.mrchemistry.views.EmailSignInPage;
import com.milatra.www.mrchemistry.views.EmailSignUpPage;
import com.milatra.www.mrchemistry.views.MenuPage;
import com.milatra.www.mrchemistry.views.SettingPage;
import com.milatra.www.mrchemistry.views.SignInPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

    @Test
    public void emailSignInOpensTheMenu() {
        toEmailSignIn();
        emailSignIn("mia@example.com", "Chem1234");
        waitFor(() -> page() instanceof MenuPage);
        // username holds the member id and signintype "10" marks email sign-in, the same value the
        // sign-up test expects.
        assertEquals("1001", AppContext.getStringPref("username"));
        assertEquals("10", AppContext.getStringPref("signintype"));
        assertEquals("mia@example.com", AppContext.getStringPref("useremail"));
    }

    @Test
    public void emailSignInChecksFieldsAndShowsTheServerRefusals() {
        toEmailSignIn();
        // Each attempt must raise its own dialog, which expect closes before the next one. An
        // empty or malformed address gets the email hint. An unknown address and a wrong password
        // each get their own message.
        emailSignIn("", "Chem1234");
        expect(R.string.login_hint_email);
        emailSignIn("mia@example", "Chem1234");
        expect(R.string.login_hint_email);
        emailSignIn("mia@example.com", "");
        expect(R.string.login_hint_password);
        emailSignIn("nobody@example.com", "Chem1234");
        expect(R.string.login_email_error);
        emailSignIn("mia@example.com", "Chem12345");
        expect(R.string.login_password_error);
        assertTrue(page() instanceof EmailSignInPage);
        // trim lets a name that is only spaces count as signed out, since the cancel path leaves a
        // single space.
        assertEquals("", AppContext.getStringPref("username").trim());
    }

    @Test
    public void atTheDeviceLimitAPickedDeviceIsSignedOutAndTheMenuOpens() throws Exception {
        toEmailSignIn();
        emailSignIn("full@example.com", "Full1234");
        // This account is at its device limit, so sign-in shows a five-row device list instead of
        // the menu. Picking row 1 signs out the device whose wdid is "3".
        AlertDialog list = deviceList(5);
        // Rows read as the device's pattern and its sdate joined by a colon, the two fields
        // addSixthDevice sets.
        assertEquals("Acme_B:2024-05-02 10:00:00", shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        waitFor(() -> page() instanceof MenuPage);
        assertEquals("3", db().getJSONArray("signouts").getJSONObject(0).getString("wdid"));
        assertEquals("full@example.com", AppContext.getStringPref("useremail"));
    }

    @Test
    public void cancelOnTheDeviceListSignsOutTheFirstDeviceAndNobodyIsSignedIn() throws Exception {
        toEmailSignIn();
        emailSignIn("full@example.com", "Full1234");
        // The positive button works as cancel here. It still signs out a device, wdid "2", but
        // leaves username as a single space, and the email sign-in page stays up.
        deviceList(5).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppContext.getStringPref("username").equals(" "));
        assertEquals("2", db().getJSONArray("signouts").getJSONObject(0).getString("wdid"));
        assertTrue(page() instanceof EmailSignInPage);
    }

    @Test
    public void aListOfSixDevicesOffersTheSixth() throws Exception {
        // The added row belongs to member 1002, the account behind this address, so the list grows
        // to six rows and row 5 is wdid "7".
        editData(AccountTest::addSixthDevice);
        toEmailSignIn();
        emailSignIn("full@example.com", "Full1234");
        shadowOf(deviceList(6)).clickOnItem(5);
        waitFor(() -> page() instanceof MenuPage);
        assertEquals("7", db().getJSONArray("signouts").getJSONObject(0).getString("wdid"));
    }

    @Test
    public void signUpWithAPhotoCreatesTheMemberAndOpensTheMenu() throws Exception {
        toSignUp();
        tap(R.id.imgvHeadPhotoInRegister);
        // The first answer picks an image URI, and the app then starts a crop for that same URI.
        // peek leaves that entry for the next answer to consume.
        answer(new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("content://media/external/images/media/7", crop.getDataString());
        // The crop result carries the bitmap under "data", the key MainActivity reads it from.
        answer(new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        signUp("new@example.com", "Newt", "Abc123", "Abc123");
        waitFor(() -> page() instanceof MenuPage);
        JSONObject member = member("new@example.com");
        assertEquals("Abc123", member.getString("password"));
        assertEquals("Newt", member.getString("accname"));
        assertTrue(member.getString("ma_img").startsWith("iVBORw0KGgo"));
        assertEquals(member.getString("maid"), AppContext.getStringPref("username"));
        assertEquals("10", AppContext.getStringPref("signintype"));
    }

    @Test
    public void signUpChecksEveryFieldAndRefusesAKnownEmail() throws Exception {
        toSignUp();
        // cases and messages are matched by index, so both arrays must change together. For
        // example, case 4 uses "Ab1" and gets the password hint. A password of 3 or 21 characters,
        // one with a symbol, or one missing a lowercase letter, an uppercase letter or a digit is
        // refused, while the 6-character "Abc123" passes. An empty confirmation and a different
        // one get separate hints, and an address already signed up is refused last.
        String[][] cases = {{"", "N", "Abc123", "Abc123"}, {"x@y", "N", "Abc123", "Abc123"},
                {"a@b.com", "", "Abc123", "Abc123"}, {"a@b.com", "N", "", ""}, {"a@b.com", "N", "Ab1", "Ab1"},
                {"a@b.com", "N", "Abc123456789012345678", "Abc123456789012345678"},
                {"a@b.com", "N", "Abc12!", "Abc12!"}, {"a@b.com", "N", "ABC123", "ABC123"},
                {"a@b.com", "N", "abc123", "abc123"}, {"a@b.com", "N", "Abcdef", "Abcdef"},
                {"a@b.com", "N", "Abc123", ""}, {"a@b.com", "N", "Abc123", "Abc124"},
                {"mia@example.com", "N", "Abc123", "Abc123"}};
        int[] messages = {R.string.login_hint_email, R.string.login_hint_email, R.string.login_hint_nickname,
                R.string.login_hint_password, R.string.login_hint_password, R.string.login_hint_password,
                R.string.login_hint_password, R.string.login_hint_password, R.string.login_hint_password,
                R.string.login_hint_password, R.string.login_hint_confirm, R.string.login_hint_different,
                R.string.login_already_sign_up};
        for (int i = 0; i < cases.length; i++) {
            signUp(cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            expect(messages[i]);
        }
        // None of the refused attempts may leave a member row behind.
        assertNull(member("a@b.com"));
        assertTrue(page() instanceof EmailSignUpPage);
    }

    @Test
    public void afterAFailedSignUpTheNextTapSends() {
        toSignUp();
        // The server pref is pointed at a local port first so this sign-up fails; the test waits
        // for the progress dialog to close, then restores the real port. Only the second tap
        // reaching the menu proves the button works again after a failure.
        AppContext.putStringPref("server", "http://127.0.0.1:1");
        signUp("new@example.com", "Newt", "Abc123", "Abc123");
        waitFor(() -> !AppState.getProgressDialog(activity).isShowing());
        AppContext.putStringPref("server", "http://127.0.0.1:" + backend.port());
        tap(R.id.txtRegisterInRegister);
        waitFor(() -> page() instanceof MenuPage);
    }

    @Test
    public void googleSignInSendsTheMemberAndOpensTheMenu() throws Exception {
        toSignIn();
        tap(R.id.txtTWSignIn);
        // Tapping the Twitter entry starts no screen for a result.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        tap(R.id.txtGSignIn);
        // The Google result's extras become the member row: matype "3", the same index PROVIDERS
        // gives "google", with the id as uid and the photo URL as ma_img.
        answer(new Intent().putExtra("id", "g-77").putExtra("email", "gina@example.com")
                .putExtra("name", "Gina").putExtra("photo", "http://img.example/g.png"));
        waitFor(() -> page() instanceof MenuPage);
        JSONObject member = member("gina@example.com");
        assertEquals("3", member.getString("matype"));
        assertEquals("g-77", member.getString("uid"));
        assertEquals("http://img.example/g.png", member.getString("ma_img"));
        assertEquals("3", AppContext.getStringPref("signintype"));
        assertEquals("gina@example.com", AppContext.getStringPref("useremail"));
        assertEquals(member.getString("maid"), AppContext.getStringPref("username"));
    }

    @Test
    public void facebookSignInAtTheDeviceLimitSignsOutAPickedDeviceAndOpensTheMenu() throws Exception {
        editData(AccountTest::addSixthDevice);
        toSignIn();
        tap(R.id.txtFBSignIn);
        answer(new Intent().putExtra("id", "fb-5").putExtra("name", "Five").putExtra("email", "full@example.com"));
        shadowOf(deviceList(6)).clickOnItem(5);
        waitFor(() -> page() instanceof MenuPage);
        assertEquals("7", db().getJSONArray("signouts").getJSONObject(0).getString("wdid"));
        // Facebook sign-in stores signintype "1", the index PROVIDERS gives "facebook".
        assertEquals("1", AppContext.getStringPref("signintype"));
        assertEquals("1002", AppContext.getStringPref("username"));
        assertEquals("full@example.com", AppContext.getStringPref("useremail"));
    }

    @Test
    public void signOutFromSettingsSignsOutTheProviderAndPutsThePlayerAway() {
        toSignIn();
        tap(R.id.txtFBSignIn);
        answer(new Intent().putExtra("id", "fb-9").putExtra("name", "Fay").putExtra("email", "fay@example.com"));
        waitFor(() -> page() instanceof MenuPage);
        assertNotNull(Profile.a());
        service.showPlayer(activity); // as the player page does when a track starts
        tap(R.id.imgvSettingInMenu);
        assertTrue(page() instanceof SettingPage);
        // The count is taken before sign-out. Since it does not change, signing out reached only
        // the Facebook session, which Profile.a() then shows as gone.
        int googleSignOuts = Auth.signOuts;
        tap(R.id.txtSettingSignOut);
        assertTrue(page() instanceof SignInPage);
        assertNull(Profile.a());
        assertEquals(googleSignOuts, Auth.signOuts);
        assertEquals("", AppContext.getStringPref("username"));
        assertEquals("", AppContext.getStringPref("signintype"));
        // Sign-out must also hide the player panel that showPlayer put up.
        assertEquals(View.INVISIBLE, service.getPlayerPanel().getVisibility());
    }

    private void toSignIn() {
        // The "first" pref is set before launch so the app opens on the sign-in page that waitFor
        // expects.
        AppContext.putBooleanPref("first", true);
        launch();
        waitFor(() -> page() instanceof SignInPage);
    }

    private void toEmailSignIn() {
        toSignIn();
        tap(R.id.txtEmailSignIn);
        assertTrue(page() instanceof EmailSignInPage);
    }

    private void toSignUp() {
        toEmailSignIn();
        tap(R.id.txtSignUpInSignIn);
        assertTrue(page() instanceof EmailSignUpPage);
    }

    private void tap(int id) {
        // The id is looked up on the page shown now, so it must belong to that page.
        page().findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
    }

    private void emailSignIn(String email, String password) {
        type(R.id.edtEmailInSignIn, email);
        type(R.id.edtPasswordInSignIn, password);
        tap(R.id.txtSignInInSingIn);
    }

    private void signUp(String email, String nickname, String password, String confirm) {
        type(R.id.edtEmailInRegister, email);
        type(R.id.edtNicknameInRegister, nickname);
        type(R.id.edtPasswordInRegister, password);
        type(R.id.edtConfirmInRegister, confirm);
        tap(R.id.txtRegisterInRegister);
    }

    /** Waits for a message dialog with this text, then closes it. */
    private void expect(int message) {
        String text = activity.getString(message);
        waitFor(() -> {
            Dialog d = ShadowAlertDialog.getLatestDialog();
            // The message is compared as a String, and the dialog must still be showing, so a
            // dialog closed earlier never matches.
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        // Closing the dialog lets the next expect wait for a fresh one instead of matching this
        // one again.
        ShadowAlertDialog.getLatestDialog().dismiss();
    }

    private AlertDialog deviceList(int rows) {
        // A non-null item list tells a list dialog apart from a message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getItems() != null);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(rows, shadowOf(list).getItems().length);
        return list;
    }

    private static void addSixthDevice(JSONObject data) {
        // Gives member 1002 a sixth device, wdid "7", so sign-in with that account shows six rows.
        data.optJSONArray("devices").put(new JSONObject(Map.of("wdid", "7", "maid", "1002", "serialid", "phone-f",
                "pattern", "Acme_F", "sdate", "2024-05-06 10:00:00")));
    }

    /** Answers the screen the app last started for a result. */
    private void answer(Intent result) {
        // get, unlike peek, consumes the entry, so successive calls answer successive screens in
        // the order they were started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    private JSONObject db() throws Exception {
        // Reread on every call, so each check sees the file's latest contents.
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject member(String accid) throws Exception {
        JSONArray members = db().getJSONArray("members");
        // Returns the first row whose accid matches, or null when there is none, which the sign-up
        // checks use to show that no member was created.
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getString("accid").equals(accid)) return members.getJSONObject(i);
        return null;
    }
}
