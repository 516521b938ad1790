// Stand-in for the Google Sign-In API: k is the sign-in API, f the key GoogleApiClient.Builder.a takes.
// The sign-in "screen" is an Intent with action SIGN_IN; its result Intent's extras
// "id", "email", "name" and "photo" make the account. Sign-out and revoke are counted.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class Auth {

    public static final String SIGN_IN = "stub.google.SIGN_IN";

    public static final Object f = new Object();
    public static final SignInApi k = new SignInApi();

    public static int signOuts = 0;
    public static int revokes = 0;

    public static class SignInApi {

        public Intent a(GoogleApiClient client) {
            return new Intent(SIGN_IN);
        }

        public GoogleSignInResult a(Intent data) {
            if (data == null || data.getStringExtra("id") == null || data.getStringExtra("email") == null) {
                return new GoogleSignInResult(null);
            }
            String photo = data.getStringExtra("photo");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("email"), data.getStringExtra("name"),
                    photo == null ? null : Uri.parse(photo)));
        }

        public Pending b(GoogleApiClient client) {
            signOuts++;
            return new Pending();
        }

        public Pending c(GoogleApiClient client) {
            revokes++;
            return new Pending();
        }
    }

    public static class Pending {
        /**
         * The callback runs at once with a success Status; the Play services call delivers its
         * result later and may fail.
         */
        public void setResultCallback(ResultCallback<Status> callback) {
            callback.onResult(new Status());
        }
    }
}
