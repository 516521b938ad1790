/*
 * Drives Facebook and Google sign-in for an activity, then registers the account with the backend
 * and enforces a per-account device limit. A sign-in fills the shared name, email, id and photo
 * fields. sendMemberInfo posts them, and the reply comes back to this object's onSuccess, which
 * routes it by its token to checkDeviceLimit. If the reply lists devices, the user picks one to
 * sign out, and that sign-out reply returns to onSuccess under a logout token. Either way the flow
 * ends by saving the sign-in type and email and switching to the first tab. Every network call and
 * the tab switch cast the activity to MainActivity, so the handler must be given one.
 */
package com.milatra.www.mrchemistry.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginHandler implements ApiCallback {

    private AppCompatActivity activity;
    /**
     * Must receive the activity's results through getCallbackManager, or the Facebook callback
     * registered in initFacebook never runs.
     */
    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;
    /**
     * Account fields written by the sign-in callbacks and read later; email is saved as
     * "useremail" only when a later server reply arrives, so a second sign-in in between would
     * replace it.
     */
    private String displayName;
    private String email;
    private String userId;
    private String photoUrl;

    public SocialLoginHandler(AppCompatActivity activity, GoogleApiClient.OnConnectionFailedListener googleOnConnectionFailedListener) {
        this.activity = activity;

        initFacebook();
        initGoogleClient(googleOnConnectionFailedListener);
    }

    private void initGoogleClient(GoogleApiClient.OnConnectionFailedListener googleOnConnectionFailedListener) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.e)
                .b().a().c().d();

        // enableAutoManage ties connecting and disconnecting to the activity lifecycle and sends
        // unresolved connection failures to the given listener. Play services allows one
        // auto-managed client per id per activity, so building a second handler on the same
        // activity fails here.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, googleOnConnectionFailedListener)
                .a(Auth.f, gso)
                .b();
    }

    /**
     * Handles the member reply: it saves the server's "maid" as "username", then either offers the
     * listed devices for sign-out or, when none are listed, completes sign-in at once.
     * logouttarget is the token the device sign-out reply carries back to onSuccess. signin is the
     * type code saved on direct completion. An empty reply does nothing; malformed JSON stops at
     * the failing field, keeping whatever was already saved.
     */
    private void checkDeviceLimit(String resultString, final String logouttarget, final String signin) {

        if (!resultString.isEmpty()) {

            try {
                JSONObject jObj = new JSONObject(resultString);
                JSONArray sJSONArray = new JSONArray(jObj.getString("info_data"));
                // Only the first info_data entry is read; an empty array throws JSONException,
                // which is caught below.
                JSONObject sJSONObject = sJSONArray.getJSONObject(0);
                String username = sJSONObject.getString("maid");
                AppContext.putStringPref("username", username);

                JSONArray dJSONArray = new JSONArray(jObj.getString("device_data"));
                if (dJSONArray.length() > 0) {   // let the user pick a device to sign out

                    // Three parallel arrays indexed alike, so the dialog's "which" selects the
                    // serialid and wdid of the tapped row; each row reads pattern + ":" + sdate.
                    final String[] serialids = new String[dJSONArray.length()];
                    final String[] wdids = new String[dJSONArray.length()];
                    String[] devices = new String[dJSONArray.length()];
                    for (int i = 0; i < dJSONArray.length(); i++) {

                        serialids[i] = dJSONArray.getJSONObject(i).getString("serialid");
                        wdids[i] = dJSONArray.getJSONObject(i).getString("wdid");
                        devices[i] = dJSONArray.getJSONObject(i).getString("pattern") + ":" + dJSONArray.getJSONObject(i).getString("sdate");
                    }

                    // Back and outside taps can't dismiss the dialog, so the flow continues only
                    // through a row or the button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.device_logout)
                            .setItems(devices, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The sign-out reply returns under logouttarget, which
                                    // onSuccess turns into a completed sign-in.
                                    signOutDevice(serialids[which], wdids[which], logouttarget);
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The button sends a sign-out for the first listed device
                                    // under the "logout" token, which onSuccess answers by
                                    // clearing username and user email without switching tab.
                                    signOutDevice(serialids[0], wdids[0], "logout");
                                }
                            })
                            .setCancelable(false);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    // No devices listed: finishes with the same preference writes onSuccess makes
                    // for the logout tokens.
                    AppContext.putStringPref("signintype", signin);
                    AppContext.putBooleanPref("notfirstin", false);
                    AppContext.putStringPref("useremail", email);
                    ((MainActivity) activity).getLayoutContainer().setTab(0);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * RequestParams is one shared map, so it is built immediately before the post copies it. The
     * first argument is the token the reply brings back to onSuccess, and matype is "1" for
     * Facebook and "3" for Google.
     */
    private void sendMemberInfo(String sendMaUrl, String matype) {

        // Social accounts send an empty password; since matype isn't "0", the photo goes under
        // "maimg".
        RequestParams.buildMemberParams(matype, userId, email, displayName, photoUrl, "");

        ApiCallback sendUserIdCallback = this;
        ((MainActivity) activity).getLayoutContainer().getVolleyManager().postAndRefresh(sendMaUrl, "https://backend.example/mobile/SendMemberInfo_v1.php", sendUserIdCallback);
    }

    /**
     * serialid is the chosen device's, not this phone's, and the member id is the "username" saved
     * in checkDeviceLimit.
     */
    private void signOutDevice(String serialid, String wdid, String signouttype) {

        RequestParams.buildDeviceParams(serialid, wdid, AppContext.getStringPref("username"));
        ApiCallback signoutCallback = this;
        ((MainActivity) activity).getLayoutContainer().getVolleyManager().postAndRefresh(signouttype, "https://backend.example/mobile/SendDeviceSignOut_v1.php", signoutCallback);
    }

    private void initFacebook() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.a().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (loginResult != null) {
                    // The fields come from Profile.a(); when it returns null, the sign-in stops
                    // silently.
                    Profile accessToken = Profile.a();
                    if (accessToken != null) {
                        displayName = accessToken.d();
                        userId = accessToken.c();
                        // The picture link is requested at 96 by 96 pixels.
                        photoUrl = accessToken.getProfilePictureUri(96, 96).toString();

                        // The profile gives no email, so a Graph "me" request for the email field
                        // fetches it. Member info is posted only from its callback, after email is
                        // set. If the reply lacks email, getString throws and nothing is posted.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.a(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        if (object != null) {
                                            try {
                                                email = object.getString("email");
                                                sendMemberInfo("facebookSignIn", "1");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.j();
                    }
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    /**
     * The activity must pass its onActivityResult arguments to this manager for the Facebook flow
     * to finish.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Expects the result the activity receives for request code 1000. If result.c() is false or
     * there is no account, nothing happens. Otherwise it fills the fields, saves the id as
     * "googleid" and posts member info under "googleSignIn".
     */
    public void handleGoogleResult(GoogleSignInResult result) {
        if (result.c()) {
            GoogleSignInAccount acct = result.a();
            if (acct != null) {
                displayName = acct.d();
                email = acct.c();
                userId = acct.a();
                // With no photo, a single space is stored, so this path never sends a null image
                // value.
                if (acct.g() == null) {
                    photoUrl = " ";
                } else {
                    photoUrl = acct.g().toString();
                }
                AppContext.putStringPref("googleid", userId);
                sendMemberInfo("googleSignIn", "3");
            }
        }
    }

    /**
     * Starts a provider's interactive sign-in. Results arrive later through the Facebook callback
     * or, for Google, the activity's onActivityResult with request code 1000. "twitter" and
     * unknown types do nothing.
     */
    public void startSignIn(String signinType) {
        //StartSignIn
        switch (signinType) {
            case "facebook":
                // Requests the email permission that the Graph request in initFacebook relies on.
                LoginManager.a().a(activity, Arrays.asList("public_profile", "email"));
                break;
            case "twitter":
                break;
            case "google":
                Intent signInIntent = Auth.k.a(googleApiClient);
                activity.startActivityForResult(signInIntent, 1000);
                break;
        }
    }

    /**
     * Routes every backend reply by its token. Sign-in tokens go to checkDeviceLimit with the
     * matching sign-out token and type code. Sign-out tokens complete sign-in: they save the type
     * code, reset "notfirstin" to false, save the email from the last sign-in and open tab 0.
     * Unknown tokens are ignored.
     */
    public void onSuccess(String signInTarget, String resultString) {

        switch (signInTarget) {
            case "facebookSignIn":
                checkDeviceLimit(resultString, "fbLogoutDevice", "1");
                break;
            case "googleSignIn":
                checkDeviceLimit(resultString, "googleLogoutDevice", "3");
                break;
            case "twitterSignIn":
                checkDeviceLimit(resultString, "twLogoutDevice", "2");
                break;
            case "fbLogoutDevice":
                AppContext.putStringPref("signintype", "1");
                AppContext.putBooleanPref("notfirstin", false);
                AppContext.putStringPref("useremail", email);
                ((MainActivity) activity).getLayoutContainer().setTab(0);
                break;

            case "googleLogoutDevice":
                AppContext.putStringPref("signintype", "3");
                AppContext.putBooleanPref("notfirstin", false);
                AppContext.putStringPref("useremail", email);
                ((MainActivity) activity).getLayoutContainer().setTab(0);
                break;

            case "twLogoutDevice":
                AppContext.putStringPref("signintype", "2");
                AppContext.putBooleanPref("notfirstin", false);
                AppContext.putStringPref("useremail", email);
                ((MainActivity) activity).getLayoutContainer().setTab(0);
                break;
            case "logout":
                AppContext.putStringPref("username", "");
                AppContext.putStringPref("useremail", "");
                break;
        }
    }

    public void onError(String signInTarget, VolleyError error) {
    }

    public void disconnectGoogle() {
        googleApiClient.g();
    }

    /**
     * Twitter and unknown types do nothing; for Google, both calls are issued back to back and
     * their results ignored.
     */
    public void signOut(String signoutType) {
        //SignOut
        switch (signoutType) {
            case "facebook":
                LoginManager.a().b();
                break;
            case "twitter":
                break;
            case "google":
                Auth.k.b(googleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                            }
                        }
                );

                Auth.k.c(googleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                            }
                        }
                );
                break;

        }
    }
}
