// Stand-in for the Facebook login manager: a(activity, permissions) starts the login Intent
// (action LOGIN) for result with REQUEST_CODE; b() logs out (clears the current Profile).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    public static final String LOGIN = "stub.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager a() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.callback = callback;
    }

    /**
     * Ignores the permissions, which the Facebook SDK asks the user to grant.
     */
    public void a(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(LOGIN), REQUEST_CODE);
    }

    public void b() {
        Profile.setCurrent(null);
    }
}
