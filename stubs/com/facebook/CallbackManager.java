// Stand-in for the Facebook callback manager: onActivityResult takes the login result Intent
// (request code LoginManager.REQUEST_CODE; extras "id", "name", "email", "photo"), sets the
// current Profile and calls the registered callback (onCancel when the result is not RESULT_OK).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return true;
        }
        String id = data.getStringExtra("id");
        Profile.setCurrent(new Profile(id, data.getStringExtra("name"), data.getStringExtra("photo")));
        callback.onSuccess(new LoginResult(new AccessToken(id, data.getStringExtra("email"))));
        return true;
    }
}
