/*
 * Fetches lists from the server, stores them in local SQLite tables and then asks the Refreshable
 * to redraw. Mode 0 first posts a device check; its reply, handled in onSuccess, may blank the
 * stored username and then triggers requestData, whose reply goes to handleResponse. Modes 1 and 2
 * skip the check and request directly with the webId or cardId given to the constructor.
 * handleResponse drops and recreates the tables for the mode and starts SyncTask, which runs
 * saveData off the main thread and calls refresh() when done; in mode 0 the stored "date" and
 * "version" preferences decide whether a new sync is needed at all. Each request goes through
 * ApiClient when AppState reports sync enabled, and otherwise through the activity's Volley
 * manager.
 */
package com.milatra.www.mrchemistry;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.controller.Refreshable;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.ApiClient;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ApiCallback, so every reply comes back to onSuccess or onError, which tell
 * requests apart by the tag each was sent with.
 */
public class CardDataLoader implements ApiCallback {

    /**
     * Called once the flow ends, either after SyncTask finishes or directly when mode 0 finds the
     * stored tables current; it is not called after an update prompt or a failed parse.
     */
    private Refreshable callback;
    /**
     * today is compared as text with the "date" preference, which is written after each completed
     * mode 0 sync.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private Context context;
    /**
     * Holds the last parsed reply. onSuccess sets it for the device check and handleResponse sets
     * it again for the data reply, so it must hold the data reply before SyncTask starts, because
     * saveData reads it on the background thread.
     */
    private JSONObject response;
    /**
     * Selects the URL, request parameters and tables: 0 loads the site lists with a device check
     * first, 1 loads the list for webId, and 2 loads the list for cardId.
     */
    private int mode = 0;
    private String username = "";
    /**
     * url and requestTag are kept as fields so that onError can resend exactly the request that
     * failed.
     */
    private String url = "", cardId = "", webId = "", requestTag = "", today = "";

    /**
     * Network work starts from the constructor, so a new instance is a new request. value is kept
     * as webId in mode 1, as cardId in mode 2, and ignored in mode 0. When sync is disabled the
     * context is cast to MainActivity.
     */
    public CardDataLoader(Context ctx, Refreshable cb, int md, String value) {
        callback = cb;
        mode = md;
        context = ctx;
        username = AppContext.getStringPref("username");
        // Computed once, so a loader whose sync finishes after midnight still records the earlier
        // day.
        today = dateFormat.format(Calendar.getInstance().getTime());

        if (mode == 0) {
            requestTag = "checkdevice";
            requestDeviceCheck();
        } else {
            // The value is stored only for modes 1 and 2; the mode itself still decides in
            // requestData which request is built.
            if (md == 1) {
                webId = value;
            } else if (md == 2) {
                cardId = value;
            }
            requestData();
        }
    }

    private void requestDeviceCheck() {
        // The device check sends only the base parameters built from the username read in the
        // constructor.
        RequestParams.buildBaseParams(username);
        if (AppState.isSyncEnabled()) {
            ApiClient.post(requestTag, "https://api.example/mobile/GetDeviceSignOut_v1.php", this);
        } else {
            ((MainActivity) context).getLayoutContainer().getVolleyManager().postAndRefresh(requestTag,
                    "https://api.example/mobile/GetDeviceSignOut_v1.php", this);
        }
    }

    /**
     * Handles every data reply. In mode 0, a_version above 4110 shows the update dialog and
     * neither syncs nor refreshes; at exactly 4110 it stores the ad key and syncs when the stored
     * date is not today or the stored version is lower; below 4110 it syncs only when the date
     * differs. Example: a_version 4110, stored date today, stored version 4100: the tables are
     * rebuilt and synced. With stored version 4110 it only refreshes.
     */
    private void handleResponse(String result) {
        try {
            response = new JSONObject(result);

            if (mode == 0) {
                int currentVersion = response.getInt("a_version");
                if (currentVersion > 4110) {
                    // Both buttons finish the activity, so the old build cannot continue past this
                    // prompt.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.update_message)
                            .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Opens the app's store page through an ACTION_VIEW intent
                                    // before the activity is finished.
                                    intent.setData(Uri.parse("market://details?id=com.milatra.www.mrchemistry"));
                                    context.startActivity(intent);
                                    ((MainActivity) context).finish();
                                }
                            })
                            .setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((MainActivity) context).finish();
                                }
                            }).create();
                    alertDialog.show();
                } else if (currentVersion == 4110) {
                    // adkey4 is preferred, and adkey3 is used only when adkey4 is the empty
                    // string. If either key is missing, the JSONException skips everything below,
                    // and no sync and no refresh follow.
                    if (response.getString("adkey4").isEmpty()) {
                        AppContext.putStringPref("adkey", response.getString("adkey3"));
                    } else {
                        AppContext.putStringPref("adkey", response.getString("adkey4"));
                    }
                    if (today.equals(AppContext.getStringPref("date"))) {
                        if (currentVersion > AppContext.getIntPref("version")) {
                            // The four mode 0 tables are dropped and recreated before the sync, so
                            // saveData inserts into empty tables and no rows are duplicated.
                            DbOperations.dropTable("main");
                            DbOperations.dropTable("top");
                            DbOperations.dropTable("goods_data");
                            DbOperations.dropTable("mpdata");
                            DbOperations.recreateTables();

                            new SyncTask().execute();
                        } else {
                            callback.refresh();
                        }
                    } else {
                        DbOperations.dropTable("main");
                        DbOperations.dropTable("top");
                        DbOperations.dropTable("goods_data");
                        DbOperations.dropTable("mpdata");
                        DbOperations.recreateTables();

                        new SyncTask().execute();
                    }
                } else {
                    if (response.getString("adkey4").isEmpty()) {
                        AppContext.putStringPref("adkey", response.getString("adkey3"));
                    } else {
                        AppContext.putStringPref("adkey", response.getString("adkey4"));
                    }
                    if (today.equals(AppContext.getStringPref("date"))) {
                        callback.refresh();
                    } else {
                        DbOperations.dropTable("main");
                        DbOperations.dropTable("top");
                        DbOperations.dropTable("goods_data");
                        DbOperations.dropTable("mpdata");
                        DbOperations.recreateTables();

                        new SyncTask().execute();
                    }
                }
            } else {
                // Modes 1 and 2 always replace data and bdata, with no check of the date or the
                // version.
                DbOperations.dropTable("data");
                DbOperations.dropTable("bdata");
                DbOperations.recreateTables();

                new SyncTask().execute();
            }
        } catch (JSONException je) {
            // A reply that cannot be parsed ends the flow here, without a sync and without calling
            // refresh().
            je.printStackTrace();
        }
    }

    /**
     * Sets url, requestTag and the request parameters for the mode, then posts the request. Mode 0
     * reaches this method only after the device check reply.
     */
    private void requestData() {
        switch (mode) {
            case 0:
                url = "https://api.example/mobile/GetWebsiteList_v6.php";
                requestTag = "website";
                RequestParams.buildBaseParams(username);
                break;
            case 1:
                url = "https://api.example/mobile/GetYoutubeList_v6.php";
                requestTag = "tube";
                // Mode 1 sends three fixed pairs in addition to the username, with webid taken
                // from the constructor.
                RequestParams.buildThreePairParams(username, "stype", "free", "ctype", "0", "webid", webId);
                break;
            case 2:
                url = "https://api.example/mobile/GetCardList_v1.php";
                requestTag = "cardlist";
                RequestParams.buildOnePairParams(username, "cid", cardId);
                break;
            default:
                break;
        }
        if (AppState.isSyncEnabled()) {
            ApiClient.post(requestTag, url, this);
        } else {
            ((MainActivity) context).getLayoutContainer().getVolleyManager().postAndRefresh(requestTag, url, this);
        }
    }

    /**
     * Runs on the SyncTask background thread. One ContentValues is reused and cleared after every
     * insert, so columns never carry from one row into the next; this matters in mode 2, which
     * adds clid, webid and is_del. A JSONException stops the save there: rows already inserted
     * stay, later arrays are not read, and false is returned.
     */
    private boolean saveData() {
        // Each row is built in this map, inserted, and then cleared before the next row.
        ContentValues mainValue = new ContentValues();
        try {
            if (mode == 0) {
                // The value is read as text and parsed again, which accepts an array sent either
                // as nested JSON or as a JSON string.
                JSONArray array = new JSONArray(response.getString("data"));
                int mainSize = array.length();
                for (int i = 0; i < mainSize; i ++) {
                    mainValue.put("webid", array.getJSONObject(i).getString("webid"));
                    mainValue.put("aiid", array.getJSONObject(i).getString("aiid"));
                    mainValue.put("count", array.getJSONObject(i).getString("count"));
                    mainValue.put("wtitle", array.getJSONObject(i).getString("wtitle"));
                    mainValue.put("wtitle_tw", array.getJSONObject(i).getString("wtitle_tw"));
                    mainValue.put("wtitle_ch", array.getJSONObject(i).getString("wtitle_ch"));
                    mainValue.put("wtitle_jp", array.getJSONObject(i).getString("wtitle_jp"));
                    mainValue.put("wtype", array.getJSONObject(i).getString("wtype"));
                    mainValue.put("path_img", array.getJSONObject(i).getString("path_img"));
                    mainValue.put("phpname", array.getJSONObject(i).getString("phpname"));

                    DbOperations.insertRow("main", mainValue);
                    mainValue.clear();
                }

                array = new JSONArray(response.getString("mdata"));
                int topSize = array.length();
                for (int j = 0; j < topSize; j ++) {
                    mainValue.put("aiid", array.getJSONObject(j).getString("aiid"));
                    mainValue.put("ainame", array.getJSONObject(j).getString("ainame"));
                    mainValue.put("ainame_tw", array.getJSONObject(j).getString("ainame_tw"));
                    mainValue.put("ainame_ch", array.getJSONObject(j).getString("ainame_ch"));
                    mainValue.put("ainame_jp", array.getJSONObject(j).getString("ainame_jp"));

                    DbOperations.insertRow("top", mainValue);
                    mainValue.clear();
                }

                array = new JSONArray(response.getString("goods_data"));
                int goodsSize = array.length();
                for (int k = 0; k < goodsSize; k ++) {
                    mainValue.put("mg_sku", array.getJSONObject(k).getString("mg_sku"));
                    mainValue.put("mgimg", array.getJSONObject(k).getString("mgimg"));
                    mainValue.put("mgtype", array.getJSONObject(k).getString("mgtype"));
                    mainValue.put("mgshow", array.getJSONObject(k).getString("mgshow"));
                    mainValue.put("is_close", array.getJSONObject(k).getString("is_close"));

                    DbOperations.insertRow("goods_data", mainValue);
                    mainValue.clear();
                }

                array = new JSONArray(response.getString("mpdata"));
                int mpdataSize = array.length();
                for (int s = 0; s < mpdataSize; s ++) {
                    mainValue.put("aiid", array.getJSONObject(s).getString("aiid"));
                    mainValue.put("path_img", array.getJSONObject(s).getString("path_img"));
                    mainValue.put("ainame", array.getJSONObject(s).getString("ainame"));
                    mainValue.put("ainame_tw", array.getJSONObject(s).getString("ainame_tw"));
                    mainValue.put("ainame_ch", array.getJSONObject(s).getString("ainame_ch"));
                    mainValue.put("ainame_jp", array.getJSONObject(s).getString("ainame_jp"));

                    DbOperations.insertRow("mpdata", mainValue);
                    mainValue.clear();
                }
            } else {
                JSONArray array = new JSONArray(response.getString("data"));
                int size = array.length();
                // An empty data array inserts nothing, but bdata is still read and stored.
                if (size > 0) {
                    for (int i = 0; i < size; i ++) {
                        mainValue.put("stid", array.getJSONObject(i).getString("stid"));
                        mainValue.put("en_name", array.getJSONObject(i).getString("en_name"));
                        mainValue.put("tw_name", array.getJSONObject(i).getString("tw_name"));
                        mainValue.put("ch_name", array.getJSONObject(i).getString("ch_name"));
                        mainValue.put("jp_name", array.getJSONObject(i).getString("jp_name"));
                        mainValue.put("xx", array.getJSONObject(i).getString("xx"));
                        mainValue.put("yy", array.getJSONObject(i).getString("yy"));
                        if (mode == 2) {
                            mainValue.put("clid", array.getJSONObject(i).getString("clid"));
                            mainValue.put("webid", array.getJSONObject(i).getString("webid"));
                            mainValue.put("is_del", array.getJSONObject(i).getString("is_del"));
                        }
                        DbOperations.insertRow("data", mainValue);
                        mainValue.clear();
                    }
                }

                array = new JSONArray(response.getString("bdata"));
                int barSize = array.length();
                for (int i = 0; i < barSize; i ++) {
                    mainValue.put("lang", array.getJSONObject(i).getString("lang"));
                    mainValue.put("astype", array.getJSONObject(i).getString("astype"));
                    mainValue.put("asname", array.getJSONObject(i).getString("asname"));
                    mainValue.put("asurl", array.getJSONObject(i).getString("asurl"));
                    DbOperations.insertRow("bdata", mainValue);
                    mainValue.clear();
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onError(String from, VolleyError error) {
        // Only a failed "website" request is sent again, always through ApiClient, five seconds
        // after each failure and with no limit. Other failures end the flow without refresh().
        if (from.equals("website")) {
            ((MainActivity) context).getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // requestTag and url still hold what requestData set, so the resend repeats
                    // the same mode 0 list request.
                    ApiClient.post(requestTag, url, CardDataLoader.this);
                }
            }, 5000);
        }
    }

    /**
     * The checkdevice reply leads on to the data request; every other tag is treated as a data
     * reply.
     */
    @Override
    public void onSuccess(String from, String result) {
        try {
            if (from.equals("checkdevice")) {
                response = new JSONObject(result);
                String renew = response.getString("renew");

                // The preference is replaced with a single space, but the request sent just below
                // still uses the username field read in the constructor, so the change affects
                // only later readers of the preference.
                if (renew.equals("0")) {
                    AppContext.putStringPref("username", " ");
                }

                requestData();
            } else {
                handleResponse(result);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Moves the inserts off the main thread. onPostExecute runs back on the main thread, where
     * calling refresh() is expected.
     */
    private class SyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // "ok" only when saveData read every array; refresh() runs either way.
            return saveData() ? "ok" : "partial";
        }

        @Override
        protected void onPostExecute(String ok) {
            // Written only after a complete mode 0 save, so a sync interrupted or cut short
            // before this point is repeated on the next mode 0 check, which reads the date for
            // the tables only mode 0 loads.
            if (ok.equals("ok") && mode == 0) {
                AppContext.putStringPref("date", today);
            }
            // Set even after a partial save, so any code waiting on this flag continues with
            // whatever rows were stored.
            AppState.setTracksLoaded(true);
            callback.refresh();
        }
    }
}
