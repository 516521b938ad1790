/*
 * Receives ApiClient replies, each tagged with the caller's token.
 */
package com.milatra.www.mrchemistry.network;

import com.android.volley.VolleyError;

public interface ApiCallback {
    void onSuccess(String callToken, String response);
    void onError(String callToken, VolleyError error);
}
