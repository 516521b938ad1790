// Stand-in for a Facebook Graph "me" request: j() (execute) calls back at once with the
// e-mail the login result gave.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Ignored here; the Facebook SDK sends these parameters, which pick the fields it returns.
     */
    public void setParameters(Bundle parameters) {
    }

    public void j() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", token.userId);
            object.put("email", token.email);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        callback.onCompleted(object, new GraphResponse());
    }
}
