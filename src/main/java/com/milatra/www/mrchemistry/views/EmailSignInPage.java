/*
 * Signs a member in by email. onFinishInflate wires three text buttons and two fields, and onClick
 * checks the entered email and password before posting a login request with this page as the
 * callback. onSuccess dispatches on the request key: an "emailSign" reply is routed by its
 * "decide" value, and a successful one goes to handleSignInResult. That method stores the member
 * id, then either finishes sign-in or lists other signed-in devices. Picking a device posts a
 * sign-out through logoutDevice, whose reply returns to onSuccess as "logout" or "logoutthis".
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSignInPage
extends ConstraintLayout
implements View.OnClickListener, ApiCallback
{
    /**
     * Last email submitted in onClick; kept as a field so the "logout" reply and
     * handleSignInResult can later save it as "useremail".
     */
    private String email;
    private EditText emailField;
    private EditText passwordField;

    public EmailSignInPage(Context context, AttributeSet set)
    {
        super(context, set);
    }

    /**
     * Shows a one-button alert with the given string resource as its message; the OK button does
     * nothing but close it.
     */
    private void showMessage(int title){
        new AlertDialog.Builder(this.getContext())
                .setMessage(title)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface p1, int p2)
                    {
                    }
                })
                .create()
                .show();
    }

    /**
     * "info_data" and "device_data" are JSON arrays carried as strings, so each is read with
     * getString and parsed again. The first "info_data" entry's "maid" becomes the "username"
     * preference before the devices are looked at, and logoutDevice later sends that value. An
     * empty reply does nothing; a missing key or bad JSON is only printed, leaving any preference
     * already written in place.
     */
    private void handleSignInResult(String data)
    {
        if (!data.isEmpty()) {
            try {
                JSONObject result = new JSONObject(data);
                JSONArray infoData = new JSONArray(result.getString("info_data"));
                AppContext.putStringPref("username", infoData.getJSONObject(0).getString("maid"));

                JSONArray jsonArray = new JSONArray(result.getString("device_data"));
                if (jsonArray.length() > 0) {
                    // Devices already signed in: let the user pick one to sign out
                    final String[] itemSerialId = new String[jsonArray.length()];
                    final String[] itemWdId = new String[jsonArray.length()];
                    String[] items = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        itemSerialId[i] = jsonArray.getJSONObject(i).getString("serialid");
                        itemWdId[i] = jsonArray.getJSONObject(i).getString("wdid");
                        items[i] = jsonArray.getJSONObject(i).getString("pattern") + ":" + jsonArray.getJSONObject(i).getString("sdate");
                    }
                    new AlertDialog.Builder(this.getContext())
                            .setTitle(R.string.device_logout)
                            .setItems(items, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface p1, int p2) {
                                    logoutDevice(itemSerialId[p2], itemWdId[p2], "logout");
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface p1, int p2) {
                                    // The button labelled cancel still posts a sign-out, for the
                                    // first listed device, under the key "logoutthis"; that reply
                                    // only sets "username" to a single space, which
                                    // LogoPage.refresh treats as not signed in.
                                    logoutDevice(itemSerialId[0], itemWdId[0], "logoutthis");
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    // No other device is signed in, so sign-in completes here: the same three
                    // preferences are written as on a "logout" reply, then the container switches
                    // to tab 0.
                    AppContext.putStringPref("signintype", "10");
                    AppContext.putBooleanPref("notfirstin", false);
                    AppContext.putStringPref("useremail", email);
                    ((MainActivity) getContext()).getLayoutContainer().setTab(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parameters come from the device ids and the stored username, and type becomes the
     * request key, so the reply reaches onSuccess as "logout" or "logoutthis".
     */
    private void logoutDevice(String serialId, String wdId, String type)
    {
        RequestParams.buildDeviceParams(serialId, wdId, AppContext.getStringPref("username"));
        ((MainActivity) this.getContext()).getLayoutContainer().getVolleyManager()
                .post(type, "https://www.app-server.example/mobile_api/SendDeviceSignOut_v1.php", this);
    }

    /**
     * A failed request of any key is ignored and no message is shown.
     */
    @Override
    public void onError(String p1, VolleyError p2)
    {
    }

    @Override
    public void onSuccess(String key, String response)
    {
        // Keys are the ones passed to post in onClick and logoutDevice; any other key is ignored.
        switch (key) {
            case "emailSign":
                try {
                    JSONObject result = new JSONObject(response);
                    // "1" is success, while "2" and "3" pick the email and password error
                    // messages; any other value shows nothing.
                    switch (result.getString("decide")) {
                        case "1":
                            handleSignInResult(response);
                            break;
                        case "2":
                            showMessage(R.string.login_email_error);
                            break;
                        case "3":
                            showMessage(R.string.login_password_error);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // The chosen device was signed out, so this device finishes sign-in exactly as in the
            // no-device branch of handleSignInResult.
            case "logout":
                AppContext.putStringPref("signintype", "10");
                AppContext.putBooleanPref("notfirstin", false);
                AppContext.putStringPref("useremail", email);
                ((MainActivity) getContext()).getLayoutContainer().setTab(0);
                break;

            case "logoutthis":
                AppContext.putStringPref("username", " ");
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.txtBackInSignIn:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;

            case R.id.txtSignInInSingIn:
                // Stored in the field, not a local, because the reply handlers save it later.
                email = emailField.getText().toString();
                // The password is Base64-encoded before the checks run and is sent in that encoded
                // form.
                String password = Base64.encodeToString(passwordField.getText().toString().getBytes(), Base64.DEFAULT);
                // An empty email and one that fails Patterns.EMAIL_ADDRESS get the same hint.
                if (!email.isEmpty()) {
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        if (!password.isEmpty()) {
                            RequestParams.buildLoginParams(email, password);
                            ((MainActivity) getContext()).getLayoutContainer().getVolleyManager()
                                    .post("emailSign", "https://www.app-server.example/mobile_api/GetMemberInfo_v1.php", this);
                        } else {
                            showMessage(R.string.login_hint_password);
                        }
                    } else {
                        showMessage(R.string.login_hint_email);
                    }
                } else {
                    showMessage(R.string.login_hint_email);
                }
                break;

            case R.id.txtSignUpInSignIn:
                ((MainActivity) getContext()).getLayoutContainer().setTab(3);
                break;
        }
    }



    // init
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Views are looked up once here, and onClick uses these references, so clicks are only
        // handled after inflation has finished.
        TextView back = findViewById(R.id.txtBackInSignIn);
        TextView signIn = findViewById(R.id.txtSignInInSingIn);
        TextView signUp = findViewById(R.id.txtSignUpInSignIn);
        emailField = findViewById(R.id.edtEmailInSignIn);
        passwordField = findViewById(R.id.edtPasswordInSignIn);
        back.setOnClickListener(this);
        signIn.setOnClickListener(this);
        signUp.setOnClickListener(this);
    }
}
