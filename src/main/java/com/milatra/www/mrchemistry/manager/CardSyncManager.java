/*
 * Tracks channel (webId) choices on cards and syncs them to the local card_webid table and to a
 * server endpoint. Two flows share the class. saveCardChannels writes one card's whole selection,
 * built up through setSelected. markAdded and deselectWebId queue additions and removals across
 * cards, and commitChanges later writes and posts them as one batch. Each flow keeps AppState's
 * per-position lists (card ids, names, empty flags) and its single-channel lists in step with the
 * database. Each sync posts a JSON array of cardname/cid/webid objects through the MainActivity
 * held as context, then reloads data.
 */
package com.milatra.www.mrchemistry.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardSyncManager implements ApiCallback{

    /**
     * Card positions stored as decimal strings and queued for clearing by deselectWebId; index i
     * pairs with removedWebIds index i.
     */
    private List<String> removedPositions = new ArrayList<>();
    /**
     * WebIds queued by markAdded; duplicates are possible, and each entry is resolved through
     * positionByWebId at commit.
     */
    private ArrayList<String> addedWebIds = new ArrayList<>();
    private ArrayList<String> removedWebIds = new ArrayList<>();

    /**
     * One position per pending added webId; calling markAdded again with the same webId overwrites
     * the earlier position.
     */
    private Map<String, Integer> positionByWebId = new HashMap<>();
    /**
     * The selection for the card being saved; duplicates collapse, and the HashSet's iteration
     * order sets the order of the semicolon list and of the inserts.
     */
    private Set<String> selectedWebIds = new HashSet<>();

    private CardListView view;
    private Context context;
    /**
     * A single ContentValues reused for every insert and cleared after each one, so no column
     * carries over into the next row.
     */
    private ContentValues values;

    public CardSyncManager(CardListView view, Context context) {
        this.view = view;
        this.context = context;

        values = new ContentValues();
    }

    /**
     * Returns the mg_sku of the first goods_data row with mgshow "0" and the given mgtype, or null
     * when no row matches or reading fails; the cursor is closed either way.
     */
    public String findSkuByType(String type) {
        String sku = null;
        Cursor cursor = DbOperations.queryColumnsWhere("goods_data",
                new String[]{"mg_sku"}
                , "mgshow=? And mgtype=?"
                , new String[] {"0", type});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                sku = cursor.getString(0);
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sku;
    }

    /**
     * Records a pending addition without touching the database. The card is flagged non-empty and
     * the webId joins the single-channel list at once, so the screen reflects it before
     * commitChanges.
     */
    public void markAdded(int position, String webId) {
        positionByWebId.put(webId, position);

        addedWebIds.add(webId);

        AppState.getEmptyCards().set(position, false);
        AppState.getSingleChannelWebIds().add(webId);
    }

    /**
     * Replaces a card's links in full: all card_webid rows for its cid are deleted, then one row
     * is inserted per selected webId. The same webIds are joined with semicolons, so {"a","b"}
     * gives "a;b", and sent in one object with the card name and cid. The request tag is "edit"
     * when isEdit is set and "clean" otherwise.
     */
    public void saveCardChannels(final int position, String cardname, boolean isEdit) {

        String source = "clean";
        int commitCount = selectedWebIds.size();
        String[] webIds;
        String webidListStrOnlySelected = "";

        if (isEdit) {
            // On an edit, the card's id is mapped back to its position in indexByName.
            AppState.getIndexByName().put(AppState.getCardIds().get(position), position);
            source = "edit";
        }

        // Deleting before inserting makes this a replace, so with nothing selected the card ends
        // with no links and is flagged empty below.
        DbOperations.deleteRows("card_webid", "cid=?", new String[] {AppState.getCardIds().get(position)});
        if (commitCount > 0) {
            // add webids to DB
            webIds = new String[commitCount];
            selectedWebIds.toArray(webIds);

            for (int i = 0; i < webIds.length; i++) {
                if (i== 0) {
                    webidListStrOnlySelected = webIds[i];
                } else {
                    webidListStrOnlySelected += ";" + webIds[i];
                }
                // add new entry
                values.put("cid", AppState.getCardIds().get(position));
                values.put("webid", webIds[i]);
                DbOperations.insertRow("card_webid", values);

                values.clear();
            }

            AppState.getEmptyCards().set(position, false);
        } else {
            // nothing is selected
            AppState.getEmptyCards().set(position, true);
        }

        // update card name
        AppState.getCardNames().set(position, cardname);

        // set cjson
        JSONArray albumArrays = new JSONArray();
        try {
            JSONObject cJsonObj = new JSONObject();
            cJsonObj.put("cardname", cardname);
            cJsonObj.put("cid", AppState.getCardIds().get(position));
            cJsonObj.put("webid", webidListStrOnlySelected);
            albumArrays.put(cJsonObj);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The card is redrawn from AppState right away and does not wait on the server.
        view.refreshCard(position);

        // combine into params and start
        String username = AppContext.getStringPref("username");
        String cjson = albumArrays.toString();
        // The return value is discarded; postAndRefresh receives only the tag, the URL and this
        // callback.
        RequestParams.buildOnePairParams(username, "cjson", cjson);
        ((MainActivity)context).getLayoutContainer().getVolleyManager().postAndRefresh(source, "https://www.channels.example/mobile/SendChannelToCard_v2.php", this);
        // Cleared after the post, so each save needs fresh setSelected calls.
        selectedWebIds.clear();
        ((MainActivity) context).getLayoutContainer().reloadData();
    }

    /**
     * Adding a webId that is already selected, or removing one that is not, changes nothing.
     */
    public void setSelected(String webId, boolean selected) {
        if (selected) {
            selectedWebIds.add(webId);
        } else {
            selectedWebIds.remove(webId);
        }
    }

    /**
     * True when commitChanges has anything to write: additions are judged by the position map,
     * removals by removedPositions.
     */
    public boolean hasPending() {
	    return positionByWebId.size() > 0 || removedPositions.size() > 0;
    }

    /**
     * Writes the queued removals and then the queued additions to card_webid, and sends both in
     * one cjson array tagged "add". A removal deletes every link of its card, not only the
     * deselected webId, and is sent with an empty webid. An addition inserts one link per queued
     * entry. Each queue is cleared once it is written. The post and the reload also run when both
     * queues are empty, and then the array sent is "[]".
     */
    public void commitChanges() {
        int i;

        JSONArray albumArrays = new JSONArray();
        try {
            // remove cards from DB
            int size;
            if (removedPositions.size() > 0) {
                // The loop uses the size of removedWebIds but reads removedPositions. deselectWebId
                // adds to both lists together, so their sizes match.
                size = removedWebIds.size();
                JSONObject jsonObj;
                for (i = 0; i < size; i++) {
                    jsonObj = new JSONObject();
                    // Positions are held as strings; "3" reads index 3 of the card name and
                    // card id lists.
                    jsonObj.put("cardname", AppState.getCardNames().get(Integer.parseInt(removedPositions.get(i))));
                    jsonObj.put("cid", AppState.getCardIds().get(Integer.parseInt(removedPositions.get(i))));
                    jsonObj.put("webid","");
                    albumArrays.put(jsonObj);

                    // delete card from db
                    DbOperations.deleteRows("card_webid","cid=?", new String[] {AppState.getCardIds().get(Integer.parseInt(removedPositions.get(i)))} );
                }

                removedPositions.clear();
                removedWebIds.clear();
            }

            // add cards to DB
            if (positionByWebId.size() > 0) {
                size = addedWebIds.size();
                JSONObject jsonObj;
                for (i = 0; i < size; i++) {
                    jsonObj = new JSONObject();
                    // positionByWebId keeps one position per webId, so duplicate entries in
                    // addedWebIds all map to that one card.
                    jsonObj.put("cardname", AppState.getCardNames().get(positionByWebId.get(addedWebIds.get(i))));
                    jsonObj.put("cid", AppState.getCardIds().get(positionByWebId.get(addedWebIds.get(i))));
                    jsonObj.put("webid", addedWebIds.get(i));
                    albumArrays.put(jsonObj);

                    values.put("cid", AppState.getCardIds().get(positionByWebId.get(addedWebIds.get(i))));
                    values.put("webid", addedWebIds.get(i));
                    DbOperations.insertRow("card_webid", values);
                    values.clear();
                }
                positionByWebId.clear();
                addedWebIds.clear();
            }

            String username = AppContext.getStringPref("username");
            String cjson = albumArrays.toString();
            RequestParams.buildOnePairParams(username, "cjson", cjson);
            ((MainActivity) context).getLayoutContainer().getVolleyManager().postAndRefresh("add", "https://www.channels.example/mobile/SendChannelToCard_v2.php", this);
            ((MainActivity) context).getLayoutContainer().reloadData();
        } catch (JSONException je) {
            // A JSONException skips the post and the reload, and any queue not yet cleared stays
            // queued.
            je.printStackTrace();
        }
    }

    /**
     * A pending addition is simply undone, every pending occurrence of the webId at once, since the
     * map keeps one position for all of them. Otherwise every saved occurrence of the webId is
     * queued for removal. Single-channel webIds and positions are parallel lists; the webId must be there or
     * indexOf returns -1 and get throws.
     */
    public void deselectWebId(String webId) {
        // A pending addition is undone in memory only, since nothing has been written for it yet.
        if (addedWebIds.contains(webId)) {
            addedWebIds.removeAll(Collections.singleton(webId));

            // markAdded always puts the webId in the map as well as in the list, so this lookup
            // finds a position.
            AppState.getEmptyCards().set(positionByWebId.get(webId), true);
            positionByWebId.remove(webId);
            AppState.getSingleChannelWebIds().remove(webId);
        } else {
            removedWebIds.add(webId);

            // reset checked value
            int indexCard = AppState.getSingleChannelWebIds().indexOf(webId);
            // Positions are stored as strings and parsed here to index the empty-card flags.
            int position = Integer.parseInt(AppState.getSingleChannelCardPositions().get(indexCard));
            AppState.getEmptyCards().set(position, true);
            removedPositions.add(AppState.getSingleChannelCardPositions().get(indexCard));
            // The position entry and the webId entry at the same index are removed together, so
            // the two lists stay aligned.
            AppState.getSingleChannelCardPositions().remove(indexCard);
            // remove(Object) drops the first occurrence, the same entry that indexOf found at
            // indexCard.
            AppState.getSingleChannelWebIds().remove(webId);

            // Repeats for each further occurrence of the same webId in singleChannelWebIds.
            if (AppState.getSingleChannelWebIds().contains(webId)) {
                // For example, webIds ["x","y","x"] with positions ["0","1","4"]: the first pass
                // takes index 0, leaving ["y","x"] and ["1","4"]; the loop then takes "x" at index
                // 1. removedPositions ends as ["0","4"], and cards 0 and 4 are flagged empty.
                do {
                    removedWebIds.add(webId);

                    // reset checked value
                    indexCard = AppState.getSingleChannelWebIds().indexOf(webId);
                    position = Integer.parseInt(AppState.getSingleChannelCardPositions().get(indexCard));
                    AppState.getEmptyCards().set(position, true);
                    removedPositions.add(AppState.getSingleChannelCardPositions().get(indexCard));
                    AppState.getSingleChannelCardPositions().remove(indexCard);
                    AppState.getSingleChannelWebIds().remove(webId);
                } while (AppState.getSingleChannelWebIds().contains(webId));
            }
        }
    }

    /**
     * Drops only the saveCardChannels selection; the add and remove queues are kept.
     */
    public void clearSelection() {
        selectedWebIds.clear();
    }

    @Override
    public void onSuccess(String tag, String text) {

    }

    @Override
    public void onError(String tag, VolleyError error) {

    }
}
