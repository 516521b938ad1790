/*
 * Builds the per-card lists that AppState publishes: for each card, up to four image paths from
 * the main table, whether it links to exactly one webid, and the summed count of its webids. On
 * the first start, start() posts the checkcard request, and parseCardData reads the reply,
 * publishes the lists and rewrites the card_webid table. On later starts, loadFromDatabase
 * rebuilds the same lists from card_webid. The instance lists are shared by both paths and are
 * cleared before each rebuild. Card positions line up across the lists because each branch adds
 * exactly one entry to every slot list, either through loadImagePath or as "".
 */
package com.milatra.www.mrchemistry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its only reply through ApiCallback; the request is tagged "checkcard".
 */
public class LoadCardsTask implements ApiCallback {

    private Context context;
    /**
     * Four slot lists, each with one entry per card that holds an image path or "" when the slot
     * is unused.
     */
    private List<String> imagePaths1 = new ArrayList<>(), imagePaths2 = new ArrayList<>(),
            imagePaths3 = new ArrayList<>(), imagePaths4 = new ArrayList<>();
    /**
     * One flag per card, true only when the card links to exactly one webid.
     */
    private List<Boolean> hasSingleCard = new ArrayList<>();
    /**
     * webIds and cardIndexes get entries only for single-webid cards, so they line up with each
     * other but not with the card ids; cardIndexes stores the card's position as text. cardCounts
     * gets one entry per card.
     */
    private List<String> webIds = new ArrayList<>(), cardCounts = new ArrayList<>(), cardIndexes = new ArrayList<>();

    public LoadCardsTask(Context ctx) {
        context = ctx;
    }

    /**
     * Appends the path_img of the main row for webId to slot type, which runs from 1 to 4; any
     * other type is ignored. With isSingle false the path goes to the matching AppState list
     * instead of the local one. When no row matches, "" is appended, as for an unused slot, so
     * the slot lists stay aligned with the cards.
     */
    private void loadImagePath(int type, String webId, boolean isSingle) {
        Cursor imgCursor = null;
        try {
            imgCursor = DbOperations.queryColumnsWhere("main", new String[]{"path_img"},
                    "webid=?", new String[]{webId});
            if (imgCursor != null) {
                // moveToFirst returns false when no main row has this webid, and the empty path
                // then keeps the slot filled.
                String path = imgCursor.moveToFirst() ? imgCursor.getString(0) : "";
                switch (type) {
                    case 1:
                        if (isSingle) {
                            imagePaths1.add(path);
                        } else {
                            AppState.getImagePaths().add(path);
                        }
                        break;
                    case 2:
                        if (isSingle) {
                            imagePaths2.add(path);
                        } else {
                            AppState.getThumbnails().add(path);
                        }
                        break;
                    case 3:
                        if (isSingle) {
                            imagePaths3.add(path);
                        } else {
                            AppState.getTags().add(path);
                        }
                        break;
                    case 4:
                        if (isSingle) {
                            imagePaths4.add(path);
                        } else {
                            AppState.getCategories().add(path);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            if (imgCursor != null) {
                imgCursor.close();
            }
        }
    }

    /**
     * Reads the card response, publishes the lists and rebuilds the card_webid link table. After a
     * JSONException nothing is published and the table is kept as it was.
     */
    private void parseCardData(String response) {
        // Local lists are filled only from this reply, while the slot and count lists are kept on
        // the instance so that loadFromDatabase can reuse them.
        List<String> capacities = new ArrayList<>(), cardNames = new ArrayList<>(), descriptions = new ArrayList<>(),
                authors1 = new ArrayList<>(), dates = new ArrayList<>(), cardIds = new ArrayList<>(),
                orderIds = new ArrayList<>(), linkedCardIds = new ArrayList<>(), linkedWebIds = new ArrayList<>();
        List<Boolean> emptyCards = new ArrayList<>();

        try {
            JSONObject jObj = new JSONObject(response);
            // The version is stored before card_data is read, so it is kept even if parsing fails
            // later. CardDataLoader compares its a_version against this value.
            AppContext.putIntPref("version", jObj.getInt("a_version"));
            JSONArray cardData = new JSONArray(jObj.getString("card_data"));
            int size1 = cardData.length();
            if (size1 > 0) {
                for (int i = 0; i < size1; i ++) {
                    cardIds.add(cardData.getJSONObject(i).getString("cid"));
                    cardNames.add(cardData.getJSONObject(i).getString("cname"));
                    capacities.add(cardData.getJSONObject(i).getString("cgrid"));
                    // Each card's "data" field is kept as raw text and parsed again below as an
                    // array of objects that hold webid.
                    authors1.add(cardData.getJSONObject(i).getString("data"));
                    dates.add(cardData.getJSONObject(i).getString("edate"));
                    descriptions.add(cardData.getJSONObject(i).getString("ctype"));
                    orderIds.add(cardData.getJSONObject(i).getString("oid"));
                    // A card counts as empty only when its data text is exactly "[]".
                    if (cardData.getJSONObject(i).getString("data").equals("[]")) {
                        emptyCards.add(true);
                    } else {
                        emptyCards.add(false);
                    }
                }
            }

            // size2 equals the number of cards. With no cards, the instance lists are not cleared
            // before they are published below.
            int size2 = authors1.size();
            if (size2 > 0) {
                hasSingleCard.clear();
                imagePaths1.clear();
                imagePaths2.clear();
                imagePaths3.clear();
                imagePaths4.clear();
                cardIndexes.clear();
                webIds.clear();
                cardCounts.clear();
                for (int k = 0; k < size2; k++) {
                    JSONArray cardAuthors = new JSONArray(authors1.get(k));
                    int size3 = cardAuthors.length();
                    // Every case adds exactly one flag and one entry per slot list, a lookup that
                    // finds no row included. This keeps the lists index-aligned with the card ids.
                    switch (size3) {
                        case 0:
                            hasSingleCard.add(false);
                            imagePaths1.add("");
                            imagePaths2.add("");
                            imagePaths3.add("");
                            imagePaths4.add("");
                            break;
                        case 1:
                            hasSingleCard.add(true);
                            // A single-webid card also records its position k and its webid, which
                            // lets it be found again from webIds.
                            loadImagePath(1, cardAuthors.getJSONObject(0).getString("webid"), true);
                            cardIndexes.add(String.valueOf(k));
                            imagePaths2.add("");
                            imagePaths3.add("");
                            imagePaths4.add("");
                            webIds.add(cardAuthors.getJSONObject(0).getString("webid"));
                            break;
                        case 2:
                            hasSingleCard.add(false);
                            loadImagePath(1, cardAuthors.getJSONObject(0).getString("webid"), true);
                            loadImagePath(2, cardAuthors.getJSONObject(1).getString("webid"), true);
                            imagePaths3.add("");
                            imagePaths4.add("");
                            break;
                        case 3:
                            hasSingleCard.add(false);
                            loadImagePath(1, cardAuthors.getJSONObject(0).getString("webid"), true);
                            loadImagePath(2, cardAuthors.getJSONObject(1).getString("webid"), true);
                            loadImagePath(3, cardAuthors.getJSONObject(2).getString("webid"), true);
                            imagePaths4.add("");
                            break;
                        default:
                            hasSingleCard.add(false);
                            // Four or more webids fill the slots from the last four in order.
                            // Example: with 6 webids, indexes 2, 3, 4 and 5 go to slots 1 to 4.
                            loadImagePath(1, cardAuthors.getJSONObject(size3 - 4).getString("webid"), true);
                            loadImagePath(2, cardAuthors.getJSONObject(size3 - 3).getString("webid"), true);
                            loadImagePath(3, cardAuthors.getJSONObject(size3 - 2).getString("webid"), true);
                            loadImagePath(4, cardAuthors.getJSONObject(size3 - 1).getString("webid"), true);
                            break;
                    }

                    // The sum covers every webid of the card, not only the four shown; a webid
                    // with no main row adds nothing.
                    int sum = 0;
                    for (int s = 0; s < size3; s++) {
                        // One pair is added per card-to-webid link, in reply order across all
                        // cards, and these pairs become the rows of card_webid.
                        linkedCardIds.add(cardIds.get(k));
                        linkedWebIds.add(cardAuthors.getJSONObject(s).getString("webid"));
                        Cursor countCursor = DbOperations.queryColumnsWhere("main", new String[]{"count"},
                                "webid=?", new String[]{cardAuthors.getJSONObject(s).getString("webid")});
                        try {
                            if (countCursor != null) {
                                if (countCursor.moveToFirst()) {
                                    sum += Integer.parseInt(countCursor.getString(0));
                                }
                            }
                        } catch (SQLiteException se) {
                            se.printStackTrace();
                        } finally {
                            if (countCursor != null) {
                                countCursor.close();
                            }
                        }
                    }
                    cardCounts.add(String.valueOf(sum));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        // Published only after the whole reply was parsed without a JSONException.
        AppState.setCardIds(cardIds);
        AppState.setCardNames(cardNames);
        AppState.setCardCapacities(capacities);
        AppState.setCardOrderIds(orderIds);
        AppState.setDescriptions(descriptions);
        AppState.setRatings(dates);
        AppState.setEmptyCards(emptyCards);
        AppState.setImagePaths(imagePaths1);
        AppState.setThumbnails(imagePaths2);
        AppState.setTags(imagePaths3);
        AppState.setCategories(imagePaths4);
        AppState.setSingleChannelCards(hasSingleCard);
        AppState.setSingleChannelWebIds(webIds);
        AppState.setSingleChannelCardPositions(cardIndexes);
        AppState.setCardSongCounts(cardCounts);

        // Rebuild the card-to-webid mapping table
        DbOperations.dropTable("card_webid");
        // recreateTables after the drop brings card_webid back empty, so the inserts below are the
        // table's only rows.
        DbOperations.recreateTables();
        ContentValues values = new ContentValues();
        int size4 = linkedWebIds.size();
        // One row per link, so a card with 3 webids adds 3 rows with the same cid.
        for (int j = 0; j < size4; j++) {
            values.put("cid", linkedCardIds.get(j));
            values.put("webid", linkedWebIds.get(j));
            DbOperations.insertRow("card_webid", values);
            values.clear();
        }
        // Later loads read the tables just written.
        AppContext.putBooleanPref("notfirstin", true);

        // Views are refreshed only for menu page 1 or 2 while the menu page is shown. context
        // must be a MainActivity for the cast.
        if (AppState.getMenuPageIndex() == 1 || AppState.getMenuPageIndex() == 2) {
            if (AppState.isMenuPageShown()) {
                ((MainActivity) context).getLayoutContainer().reloadMenuPage();
            }
        }
    }

    /**
     * On the first start the cards come from the server, and on later starts from the local
     * tables. The flag is set only once a reply has been read and stored, so after a failed
     * request or an unreadable reply the next start asks again.
     */
    public void start() {
        // notfirstin is unset until parseCardData has finished once.
        if (!AppContext.getBooleanPref("notfirstin")) {
            // The request carries only the base parameters built from the stored username.
            RequestParams.buildBaseParams(AppContext.getStringPref("username"));
            ((MainActivity) context).getLayoutContainer().getVolleyManager().postAndRefresh("checkcard",
                    "https://api.example/mobile/GetEMailProof_v2.php", this);
        } else {
            loadFromDatabase();
        }
    }

    @Override
    public void onSuccess(String from, String result) {
        // Only the "checkcard" reply is handled; other tags are ignored.
        switch (from) {
            case "checkcard":
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String data = jsonObject.getString("is_proof");
                    // is_proof "0" stores isproof as true, and any other value stores false. A
                    // missing is_proof key throws, which also skips parseCardData.
                    if (data.equals("0")) {
                        AppContext.putBooleanPref("isproof", true);
                    } else {
                        AppContext.putBooleanPref("isproof", false);
                    }
                    // The raw reply text is parsed again inside parseCardData.
                    parseCardData(result);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the same per-card lists from card_webid, one card per entry in AppState card ids,
     * which must already hold the cid values. Titles and the other text lists are not republished
     * here.
     */
    public void loadFromDatabase() {
        // Clears the shared lists first, so entries from an earlier parse or load are not carried
        // into this rebuild.
        hasSingleCard.clear();
        imagePaths1.clear();
        imagePaths2.clear();
        imagePaths3.clear();
        imagePaths4.clear();
        cardIndexes.clear();
        webIds.clear();
        cardCounts.clear();

        int titleCount = AppState.getCardIds().size();
        for (int m = 0; m < titleCount; m++) {
            // Returns all card_webid rows for this card, one per linked webid.
            Cursor cardWebidCursor = DbOperations.queryColumnsWhere("card_webid", new String[]{"webid"},
                    "cid=?", new String[]{AppState.getCardIds().get(m)});
            try {
                if (cardWebidCursor != null && cardWebidCursor.moveToFirst()) {
                    // num is at least 1 here, so the default branch covers four or more rows.
                    int num = cardWebidCursor.getCount();
                    // For four or more rows only the last four are used, in row order, as in
                    // parseCardData: with 6 rows, slots 1 to 4 get rows 2, 3, 4 and 5. Row order
                    // is whatever the query returns.
                    switch (num) {
                        case 1:
                            hasSingleCard.add(true);
                            loadImagePath(1, cardWebidCursor.getString(0), true);
                            cardIndexes.add(String.valueOf(m));
                            imagePaths2.add("");
                            imagePaths3.add("");
                            imagePaths4.add("");
                            webIds.add(cardWebidCursor.getString(0));
                            break;
                        case 2:
                            hasSingleCard.add(false);
                            loadImagePath(1, cardWebidCursor.getString(0), true);
                            // Each moveToNext advances to the next linked row before the next slot
                            // is read.
                            cardWebidCursor.moveToNext();
                            loadImagePath(2, cardWebidCursor.getString(0), true);
                            imagePaths3.add("");
                            imagePaths4.add("");
                            break;
                        case 3:
                            hasSingleCard.add(false);
                            loadImagePath(1, cardWebidCursor.getString(0), true);
                            cardWebidCursor.moveToNext();
                            loadImagePath(2, cardWebidCursor.getString(0), true);
                            cardWebidCursor.moveToNext();
                            loadImagePath(3, cardWebidCursor.getString(0), true);
                            imagePaths4.add("");
                            break;
                        default:
                            hasSingleCard.add(false);
                            // Jumps straight to the fourth row from the end; the three moveToNext
                            // calls then reach the last row.
                            cardWebidCursor.moveToPosition(num - 4);
                            loadImagePath(1, cardWebidCursor.getString(0), true);
                            cardWebidCursor.moveToNext();
                            loadImagePath(2, cardWebidCursor.getString(0), true);
                            cardWebidCursor.moveToNext();
                            loadImagePath(3, cardWebidCursor.getString(0), true);
                            cardWebidCursor.moveToNext();
                            loadImagePath(4, cardWebidCursor.getString(0), true);
                            break;
                    }

                    // Card count
                    int countSum = 0;
                    // The cursor is rewound because reading the slots moved it. The loop visits
                    // every row, not just the four shown.
                    int size = cardWebidCursor.getCount();
                    cardWebidCursor.moveToFirst();
                    for (int i = 0; i < size; i ++) {
                        Cursor countCursor = null;
                        try {
                            countCursor = DbOperations.queryColumnsWhere("main", new String[]{"count"},
                                    "webid=?", new String[]{cardWebidCursor.getString(0)});
                            if (countCursor != null) {
                                if (countCursor.moveToFirst()) {
                                    // Adds the main row's count; a webid with no main row adds
                                    // nothing to countSum.
                                    countSum += Integer.parseInt(countCursor.getString(0));
                                }
                            }
                        } finally {
                            if (countCursor != null) {
                                countCursor.close();
                            }
                            // The advance is in finally, so each iteration moves to the next webid
                            // even after a count lookup that found nothing.
                            cardWebidCursor.moveToNext();
                        }
                    }
                    cardCounts.add(String.valueOf(countSum));
                } else {
                    // A card with no links gets empty slots, a false flag and a count of "0", as a
                    // card with an empty data array does in parseCardData.
                    hasSingleCard.add(false);
                    imagePaths1.add("");
                    imagePaths2.add("");
                    imagePaths3.add("");
                    imagePaths4.add("");
                    cardCounts.add("0");
                }
            } catch (SQLiteException se) {
                se.printStackTrace();
            } finally {
                if (cardWebidCursor != null) {
                    cardWebidCursor.close();
                }
            }
        }

        // Only the slot, flag, position and count lists are republished. Card ids, names and the
        // other text lists keep the values AppState already holds.
        AppState.setImagePaths(imagePaths1);
        AppState.setThumbnails(imagePaths2);
        AppState.setTags(imagePaths3);
        AppState.setCategories(imagePaths4);
        AppState.setSingleChannelCards(hasSingleCard);
        AppState.setSingleChannelWebIds(webIds);
        AppState.setSingleChannelCardPositions(cardIndexes);
        AppState.setCardSongCounts(cardCounts);
    }

    /**
     * After a failed checkcard nothing is published or stored, and notfirstin stays unset.
     */
    @Override
    public void onError(String from, VolleyError error) {
        // do nothing
    }
}
