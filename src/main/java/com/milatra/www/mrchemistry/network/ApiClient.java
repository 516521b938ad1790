/*
 * Sends POST and GET requests through Volley and hands each reply, tagged with the caller's token,
 * to an ApiCallback. POST bodies are copied from the shared RequestParams map when the request is
 * made, so callers build params right before posting. There are two lazily made static queues. The
 * instance one, built from the first ApiClient's context, serves postAndRefresh, get and images;
 * the static post uses one built from the application. Both send through the "server" rewriter.
 */
package com.milatra.www.mrchemistry.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.BitmapMemoryCache;
import com.milatra.www.mrchemistry.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private Context context;

    /**
     * Static, so the first ApiClient to need it fixes its context for the life of the process, and
     * later instances reuse it.
     */
    private static RequestQueue requestQueue = null;
    private static RequestQueue appRequestQueue = null;

    private static BitmapMemoryCache imageCache = null;

    /**
     * With the "server" preference set (for example http://127.0.0.1:8080), every request, images
     * too, goes to that address instead of the host in its URL; the path stays.
     */
    private static final HurlStack.UrlRewriter serverRewriter = new HurlStack.UrlRewriter() {
        @Override
        public String rewriteUrl(String originalUrl) {
            String server = AppContext.getStringPref("server");
            // server is a replaceFirst replacement string, so a "$" or "\" in it is read as a
            // group reference or escape.
            return server.isEmpty() ? originalUrl : originalUrl.replaceFirst("^[a-zA-Z]+://[^/]+", server);
        }
    };

    public ApiClient(Context context) {
        this.context = context;

        // Static but replaced by every new ApiClient, so loaders made afterwards start with an
        // empty cache while older ones keep the previous one.
        imageCache = new BitmapMemoryCache();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack(serverRewriter));
        }

        return requestQueue;
    }

    private static RequestQueue getAppRequestQueue() {
        if (appRequestQueue == null) {
            appRequestQueue = Volley.newRequestQueue(AppContext.getInstance(), new HurlStack(serverRewriter));
        }

        return appRequestQueue;
    }

    /**
     * Needs no instance. Timeout is 20 s with one retry, and the 1.0 multiplier makes Volley
     * double the timeout for that retry: 20 s, then 40 s.
     */
    public static void post(final String type, String url, final ApiCallback apiCallback) {
        // Taken now: the shared params may be rebuilt for the next request before this one is sent.
        final Map<String, String> params = new HashMap<>(RequestParams.getParams());
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        apiCallback.onSuccess(type, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        apiCallback.onError(type, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        jsonObjReq.setRetryPolicy((new DefaultRetryPolicy(20000, 1, 1.0f)));
        ApiClient.getAppRequestQueue().add(jsonObjReq);
    }

    /**
     * Returns a new loader each call, sharing the static cache and the instance queue.
     */
    public ImageLoader getImageLoader() {
        return new ImageLoader(getRequestQueue(), imageCache);
    }

    /**
     * Like post, but on the instance queue with a 60 s timeout (120 s on the retry), and an "edit"
     * reply updates AppState before the callback.
     */
    public void postAndRefresh(final String type, String url, final ApiCallback apiCallback) {
        // Taken now, as in post: a load right after a card change rebuilds the shared params.
        final Map<String, String> params = new HashMap<>(RequestParams.getParams());
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Process data here
                        if (type.equals("edit")) {
                            try {

                                JSONObject jObj = new JSONObject(response);
                                JSONArray cJSONArray = new JSONArray(jObj.getString("cjson"));
                                JSONObject cJSONObject = cJSONArray.getJSONObject(0);
                                String cidKey = cJSONObject.getString("cid");

                                // 更新索引
                                // Null when an earlier reply for the same card has already
                                // removed the entry; removing null then changes nothing.
                                Integer newKey = AppState.getIndexByName().get(cidKey);

                                AppState.getSelectedIds().remove(newKey);
                                AppState.getIndexByName().remove(cidKey);


                                if (AppState.isMenuPageShown()) {
                                    ((MainActivity) context).getLayoutContainer().reloadMenuPage();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }
                        // Runs after the AppState update, so the caller already sees the index
                        // removed.
                        apiCallback.onSuccess(type, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        apiCallback.onError(type, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        jsonObjReq.setRetryPolicy((new DefaultRetryPolicy(60000, 1, 1.0f)));
        getRequestQueue().add(jsonObjReq);
    }

    /**
     * GET with no body; it uses the same queue and retry policy as postAndRefresh, with no
     * AppState handling.
     */
    public void get(final String type, String url, final ApiCallback apiCallback) {
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        apiCallback.onSuccess(type, response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        apiCallback.onError(type, error);
                    }
                });

        jsonObjReq.setRetryPolicy((new DefaultRetryPolicy(60000, 1, 1.0f)));
        getRequestQueue().add(jsonObjReq);
    }
}
