/*
 * Registers a new member by email, optionally with a head photo. onClick goes back, opens an image
 * picker, or calls submitSignUp. submitSignUp validates each field in turn and, when all pass,
 * shows the shared progress dialog and posts the member data. setPhoto receives the chosen bitmap
 * and keeps a Base64 PNG copy that goes into that request. The "emailsignin" reply either reports
 * an existing account or goes through handleSignInResult, which signs the new member in or lists
 * other signed-in devices. signUpPending is reset on each "emailsignin" reply and each failure.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSignUpPage
extends RelativeLayout
implements View.OnClickListener, ApiCallback
{
    /**
     * Values copied from the fields by submitSignUp; email is kept for the "useremail" preference
     * written once sign-up completes.
     */
    private String email = "", nickname = "", password = "", confirmPassword = "";
    /**
     * Base64 of the PNG set by setPhoto; it stays empty when no photo was picked and is sent as it
     * is.
     */
    private String photoBase64 = "";
    private EditText emailField, nicknameField, passwordField, confirmField;
    private ImageView photoView;
    /**
     * Counts register taps since the last "emailsignin" reply or failure; only the tap that makes
     * it 1 sends.
     */
    private int signUpPending = 0;
    /**
     * Created once in onFinishInflate and reused by every showMessage call.
     */
    private AlertDialog.Builder dialogBuilder;

    public EmailSignUpPage(Context context, AttributeSet set)
    {
        super(context, set);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing one hint: email,
     * nickname, password rules, confirmation, then match. Only a fully valid form reaches the
     * request.
     */
    private void submitSignUp() {
        email = emailField.getText().toString();
        nickname = nicknameField.getText().toString();
        password = passwordField.getText().toString();
        confirmPassword = confirmField.getText().toString();
        // Same text as password, read again; the rule checks below run their regexes on this copy
        // and compare the result's length with password.
        String regularPassword = passwordField.getText().toString();
        if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (!nickname.isEmpty()) {
                if (!password.isEmpty()) {
                    // Password must be 6-20 letters/digits with lower case, upper case and a digit
                    if (password.length() < 6) {
                        showMessage(R.string.login_hint_password);
                    } else if (password.length() > 20) {
                        showMessage(R.string.login_hint_password);
                    } else if (regularPassword.replaceAll("[a-z]*[A-Z]*\\d*", "").length() != 0) {
                        showMessage(R.string.login_hint_password);
                    } else if (regularPassword.replaceAll("[a-z]*", "").length() == password.length()) {
                        showMessage(R.string.login_hint_password);
                    } else if (regularPassword.replaceAll("[A-Z]*", "").length() == password.length()) {
                        showMessage(R.string.login_hint_password);
                    } else if (regularPassword.replaceAll("\\d*", "").length() == password.length()) {
                        showMessage(R.string.login_hint_password);
                    } else {
                        if (!confirmPassword.isEmpty()) {
                            if (confirmPassword.equals(password)) {
                                // Incremented on every valid tap, so a second tap while the
                                // request is pending makes it 2 and sends nothing.
                                signUpPending += 1;
                                if (signUpPending == 1) {
                                    // The progress dialog is shared through AppState; it is
                                    // dismissed on a "decide" of "2", in handleSignInResult or on
                                    // a failed request.
                                    AppState.getProgressDialog(this.getContext()).setMessage(this.getResources().getString(R.string.login_sign_up));
                                    AppState.getProgressDialog(this.getContext()).show();
                                    // Only the password is encoded here; the photo was already
                                    // encoded by setPhoto.
                                    String encodedPassword = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
                                    // The first argument is the same "10" that is stored as
                                    // "signintype" after sign-up; the second is passed empty.
                                    RequestParams.buildMemberParams("10", "", email, nickname, photoBase64, encodedPassword);
                                    ((MainActivity) this.getContext()).getLayoutContainer().getVolleyManager()
                                            .post("emailsignin", "https://www.app-server.example/mobile_api/SendMemberInfo_v1.php", this);
                                }
                            } else {
                                showMessage(R.string.login_hint_different);
                            }
                        } else {
                            showMessage(R.string.login_hint_confirm);
                        }
                    }
                } else {
                    showMessage(R.string.login_hint_password);
                }
            } else {
                showMessage(R.string.login_hint_nickname);
            }
        } else {
            showMessage(R.string.login_hint_email);
        }
    }

    /**
     * Because dialogBuilder is shared, each call replaces the previous message and OK button
     * before creating a new dialog.
     */
    private void showMessage(int title){
        dialogBuilder.setMessage(title).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface p1, int p2)
            {
            }
        })
                .create()
                .show();
    }

    private void handleSignInResult(String data)
    {
        if(!data.isEmpty()) {
            try {
                // Dismisses the dialog shown by submitSignUp before parsing. The nested
                // "info_data" and "device_data" strings are then parsed again as arrays, and the
                // first info entry's "maid" is stored as "username" for logoutDevice.
                AppState.getProgressDialog(this.getContext()).dismiss();
                JSONObject result = new JSONObject(data);
                JSONArray infoData = new JSONArray(result.getString("info_data"));
                AppContext.putStringPref("username", infoData.getJSONObject(0).getString("maid"));

                JSONArray jsonArray = new JSONArray(result.getString("device_data"));
                if(jsonArray.length() > 0) {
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
                            .setItems(items, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface p1, int p2)
                                {
                                    logoutDevice(itemSerialId[p2],itemWdId[p2],"logout");
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface p1, int p2)
                                {
                                    // The cancel button signs out the first listed device under
                                    // "logoutthis", whose reply only resets "username" to a single
                                    // space.
                                    logoutDevice(itemSerialId[0],itemWdId[0],"logoutthis");
                                }
                            })
                            .create()
                            .show();

                }else{
                    // With no other device signed in, sign-up ends signed in: "signintype" is
                    // "10", "notfirstin" is cleared, the email is stored, and tab 0 is shown.
                    AppContext.putStringPref("signintype", "10");
                    AppContext.putBooleanPref("notfirstin", false);
                    AppContext.putStringPref("useremail", email);
                    ((MainActivity) this.getContext()).getLayoutContainer().setTab(0);
                }
            }  catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void logoutDevice(String serialId, String wdId, String type)
    {
        // The sign-out parameters come from the ids and the stored username, and type is the key
        // that comes back to onSuccess.
        RequestParams.buildDeviceParams(serialId, wdId, AppContext.getStringPref("username"));
        ((MainActivity) this.getContext()).getLayoutContainer().getVolleyManager().post(type,"https://www.app-server.example/mobile_api/SendDeviceSignOut_v1.php",this);
    }

    @Override
    public void onError(String p1, VolleyError p2)
    {
        // Any failed request, including a sign-out, hides the progress dialog and allows
        // registering again.
        AppState.getProgressDialog(this.getContext()).dismiss();
        signUpPending = 0;
    }

    @Override
    public void onSuccess(String key, String response)
    {
        switch(key){
            case "emailsignin" :
                try {
                    JSONObject result = new JSONObject(response);
                    // "decide" of "2" means the account already exists; every other value is
                    // treated as a completed sign-up and passed on whole.
                    if(result.getString("decide").equals("2")) {
                        AppState.getProgressDialog(this.getContext()).dismiss();
                        showMessage(R.string.login_already_sign_up);
                    }else{
                        handleSignInResult(response);
                    }

                }  catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reset after either outcome, and also after a JSON error, so the next tap can
                // send again.
                signUpPending = 0;
                break;

            // The chosen device was signed out, so sign-up completes as in the no-device branch of
            // handleSignInResult.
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
        switch(v.getId()) {
            case R.id.txtBackInRegister:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;

            case R.id.txtRegisterInRegister:
                submitSignUp();
                break;

            case R.id.imgvHeadPhotoInRegister:
                // The picked image goes on to AppState.cropImage (MainActivity, request code 200).
                ((MainActivity) getContext()).startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 200);
                break;
        }
    }

    // init
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        emailField = findViewById(R.id.edtEmailInRegister);
        nicknameField = findViewById(R.id.edtNicknameInRegister);
        passwordField = findViewById(R.id.edtPasswordInRegister);
        confirmField = findViewById(R.id.edtConfirmInRegister);
        TextView back = findViewById(R.id.txtBackInRegister);
        TextView signUp = findViewById(R.id.txtRegisterInRegister);
        photoView = findViewById(R.id.imgvHeadPhotoInRegister);
        // Built with the page's context after inflation, so showMessage works only from this point
        // on.
        dialogBuilder = new AlertDialog.Builder(this.getContext());
        back.setOnClickListener(this);
        signUp.setOnClickListener(this);
        photoView.setOnClickListener(this);
    }

    /**
     * Shows the bitmap and keeps a Base64 PNG copy for the next sign-up request; PNG is lossless,
     * so the quality of 100 does not change the bytes.
     */
    public void setPhoto(Bitmap b){
        photoView.setImageBitmap(b);
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG,100,baos);
        photoBase64 = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
    }
}
