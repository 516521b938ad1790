/*
 * Fills a RecyclerView with rows read from the "main" table, each showing a localized name, a
 * count and a heart icon, and handles taps on those rows. For category "14" the rows come from a
 * search: load stores a selection and its arguments and posts loadRunnable to MainActivity's
 * handler. queryItems then fills staging lists, which updateRunnable copies into the shown lists
 * on the UI thread. Any other category is queried once, in the constructor, straight into the
 * shown lists. The ids, names and counts lists run in parallel by adapter position, and
 * selectedPosition, set in onClick, is the index that openItem and toggleFavorite read. The heart
 * either toggles the row into or out of a playlist or, when the "isproof" preference is false,
 * opens an email verification dialog with a ten-minute resend cooldown.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The shown rows, kept in parallel: ids holds each row's id, counts its column 3 value and
     * names its localized name. getItemCount uses ids, and bindHolder reads all three at the same
     * position, so they must change together.
     */
    private List<String> counts = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<String> ids = new ArrayList<>();
    private CardListView callback;

    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    /**
     * Starts as the current instant and is cut to midnight of today in the constructor, so
     * toggleFavorite compares playlist end dates against the start of the day.
     */
    private Date today = calendar.getTime();
    /**
     * Filled in onClick while the verification dialog is built: sentTime is the click time and
     * expiryTime is the saved send time plus ten minutes. The resend listener and the onShow
     * listener compare the two.
     */
    private Date sentTime;
    private Date expiryTime;

    /**
     * Adapter position of the last tapped row, stored in onClick before openItem or toggleFavorite
     * index the shown lists with it.
     */
    private int selectedPosition;
    /**
     * Collects column 1 of every search hit so each id is looked up only once; a HashSet keeps no
     * row order, so search results follow the set's iteration order.
     */
    private Set<String> uniqueIds = new HashSet<>();
    /**
     * Staging lists for search results, filled by queryItems inside loadRunnable and copied into
     * counts, names and ids by updateRunnable, so the shown lists themselves change only in the
     * UI-thread runnable.
     */
    private List<String> webIdsForDisplay = new ArrayList<>();
    private List<String> localizedNames = new ArrayList<>();
    private List<String> webIds = new ArrayList<>();

    private String categoryId;
    private String requestKey;
    private String[] requestArgs;

    private Runnable updateRunnable;
    private Runnable loadRunnable;

    public FavoriteListAdapter(Context context, CardListView callback, String categoryId) {
        this.context = context;
        this.callback = callback;
        this.categoryId = categoryId;

        // Replaces every shown row with the staged search results. It empties the shown lists and
        // reports their removal first, then appends the staged lists and reports the insertion, so
        // each notification matches the item count at that moment. Example: 3 old rows and 5
        // staged names give notifyItemRangeRemoved(0, 3) and then notifyItemRangeInserted(0, 5).
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                int count = names.size();

                if (count > 0) {
                    ids.clear();
                    counts.clear();
                    names.clear();

                    notifyItemRangeRemoved(0, count);
                }

                counts.addAll(webIdsForDisplay);
                names.addAll(localizedNames);
                ids.addAll(webIds);

                notifyItemRangeInserted(0, localizedNames.size());
            }
        };

        // Posted through MainActivity's handler. It records requestArgs[0] as the search text,
        // queries with requestKey as the selection, then hands the result to updateRunnable on the
        // UI thread.
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                AppState.setSearch(requestKey, requestArgs[0]);
                queryItems(requestKey, requestArgs);
                ((MainActivity) context).runOnUiThread(updateRunnable);
            }
        };

        // Formats today as yyyy-MM-dd and parses it back, which drops the time of day; for example
        // 14:37 becomes 00:00 of the same day. On a ParseException, today keeps the full current
        // time.
        try {
            today = dateFormat.parse(dateFormat.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Category "14" is the search list and starts from the last search saved in AppState,
        // passing the saved text as all four selection arguments. If either saved value is null,
        // the list stays empty until load is called.
        if (categoryId.equals("14")) {
            if (AppState.getSearchSelection() != null && AppState.getSearchText() != null) {
                load(
                        AppState.getSearchSelection(),
                        new String[]{
                                AppState.getSearchText(),
                                AppState.getSearchText(),
                                AppState.getSearchText(),
                                AppState.getSearchText()
                        }
                );
            }
        } else {
            // Other categories are read synchronously with aiid equal to the category id, straight
            // into the shown lists, before any view can observe the adapter, so no notify call is
            // made.
            queryItems("aiid=?", new String[]{categoryId});
        }
    }

    private void queryItems(String columName, String[] queryKeys) {
        Cursor cursor = null;
        String language = AppState.getLocaleLanguage();
        String country = AppState.getLocaleCountry();

        try {
            // queryWhere receives the table name, a selection with ? placeholders and its
            // arguments. An SQLException is printed and leaves whatever was filled before it, and
            // the finally block closes whichever cursor is current.
            cursor = DbOperations.queryWhere("main", columName, queryKeys);
            int count = cursor.getCount();
            int index;

            // An empty result takes the else branch, which clears only the staging lists; in that
            // case the shown lists of a non-search category are left as they were.
            if (cursor.moveToFirst()) {
                if (categoryId.equals("14")) {
                    uniqueIds.clear();

                    // Walks the rows by count rather than by moveToNext's return value and adds
                    // column 1 of each; duplicates collapse in the set, so hits with ids A, B, A
                    // leave {A, B}.
                    for (index = 0; index < count; index++) {
                        uniqueIds.add(cursor.getString(1));
                        cursor.moveToNext();
                    }

                    webIds.clear();
                    webIds.addAll(uniqueIds);
                    webIdsForDisplay.clear();
                    localizedNames.clear();
                    // From here on, count is the number of distinct ids, not rows. Each id gets
                    // its own webid query, which supplies the column 3 display value and the name.
                    count = webIds.size();

                    for (index = 0; index < count; index++) {
                        // Closes the previous cursor before this one replaces it; finally closes
                        // the last.
                        cursor.close();
                        cursor = DbOperations.queryWhere(
                                "main",
                                "webid=?",
                                new String[]{webIds.get(index)}
                        );

                        // Only the first row for each webid is read, and an id with no row adds
                        // nothing to webIdsForDisplay or localizedNames.
                        if (cursor != null && cursor.moveToFirst()) {
                            webIdsForDisplay.add(cursor.getString(3));

                            // Column 5 for zh-TW, 6 for zh-CN, 7 for "ja", and 4 for any other
                            // language or zh country.
                            switch (language) {
                                case "zh":
                                    switch (country) {
                                        case "TW":
                                            localizedNames.add(cursor.getString(5));
                                            break;
                                        case "CN":
                                            localizedNames.add(cursor.getString(6));
                                            break;
                                        default:
                                            localizedNames.add(cursor.getString(4));
                                            break;
                                    }
                                    break;
                                // Japanese: Locale reports the language code "ja".
                                case "ja":
                                    localizedNames.add(cursor.getString(7));
                                    break;
                                default:
                                    localizedNames.add(cursor.getString(4));
                                    break;
                            }
                        }
                    }
                } else {
                    // Cursor row i becomes position i: the id comes from column 1, the count from
                    // column 3, and the name is picked by the same locale rule as the search
                    // branch.
                    for (index = 0; index < count; index++) {
                        // add(index, …) inserts at that position; when the constructor runs this
                        // the lists start empty, so the effect is appending in cursor order.
                        ids.add(index, cursor.getString(1));
                        counts.add(index, cursor.getString(3));

                        switch (language) {
                            case "zh":
                                switch (country) {
                                    case "TW":
                                        names.add(index, cursor.getString(5));
                                        break;

                                    case "CN":
                                        names.add(index, cursor.getString(6));
                                        break;
                                    default:
                                        names.add(index, cursor.getString(4));
                                        break;
                                }
                                break;
                            case "ja":
                                names.add(index, cursor.getString(7));
                                break;
                            default:
                                names.add(index, cursor.getString(4));
                                break;
                        }

                        cursor.moveToNext();
                    }
                }
            } else {
                localizedNames.clear();
                webIdsForDisplay.clear();
                webIds.clear();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows ids, which is why queryItems and updateRunnable always change ids
        // together with counts and names.
        return ids.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FavoriteHolder) holder, position);
    }

    public void bindHolder(FavoriteHolder holder, int position) {
        // Binds only when names reaches this position; any exception while binding is printed and
        // the row is left as it was.
        if (names.size() > position) {
            try {
                holder.titleView.setText(names.get(position));
                holder.countView.setText(counts.get(position));

                // The heart shows on when AppState.getSingleChannelWebIds() holds this row's id.
                if (AppState.getSingleChannelWebIds().contains(ids.get(position))) {
                    holder.favoriteButton.setImageResource(R.drawable.love_on_2x);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.love_off_2x);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a search. The key and args are stored in fields that loadRunnable reads when it runs,
     * so a second call made before the posted runnable runs makes both runs use the latest pair.
     * context must be a MainActivity for the cast to succeed.
     */
    public void load(String key, String[] args) {
        requestKey = key;
        requestArgs = args;
        ((MainActivity) context).getHandler().post(loadRunnable);
    }

    public FavoriteHolder createHolder(ViewGroup parent, int type) {
        return new FavoriteHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.item_l_n_layout, parent, false)
        );
    }

    class FavoriteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView countView;
        private ImageView favoriteButton;

        public FavoriteHolder(View itemView) {
            super(itemView);

            favoriteButton = (ImageView) itemView.findViewById(R.id.imgvFavoriteInLN);
            titleView = (TextView) itemView.findViewById(R.id.txtTitleInLN);
            countView = (TextView) itemView.findViewById(R.id.txtCountsInLN);

            // All three views share this holder as their listener; onClick tells them apart by
            // view id, and the title and the count both open the row.
            favoriteButton.setOnClickListener(this);
            titleView.setOnClickListener(this);
            countView.setOnClickListener(this);
        }

        /**
         * Reads entry index of AppState.getRatings() as an end date, including the time when
         * hasTime is true. An unparseable entry is printed and null is returned.
         */
        Date parseDate(int index, boolean hasTime) {
            String date = AppState.getRatings().get(index);
            Date dateIndex = null;

            try {
                if (hasTime) {
                    dateIndex = dateTimeFormat.parse(date);
                } else {
                    dateIndex = dateFormat.parse(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return dateIndex;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is negative (NO_POSITION) while the row is being removed or its
            // position is pending, so such taps are ignored. Otherwise the position is saved for
            // openItem and toggleFavorite.
            if (getAdapterPosition() >= 0) {
                selectedPosition = getAdapterPosition();
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
                        .CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // With no active network, the tap only shows a notice; the row is neither opened
                // nor toggled.
                if (activeNetwork == null) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.caution_net_connect)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    switch (view.getId()) {
                        case R.id.txtTitleInLN:
                        case R.id.txtCountsInLN:
                            openItem();
                            break;

                        case R.id.imgvFavoriteInLN:
                            // The "isproof" preference gates the heart: when it is true the row
                            // toggles, and when it is false the user gets the email verification
                            // dialog instead.
                            boolean isProof = AppContext.getBooleanPref("isproof");

                            if (isProof) {
                                toggleFavorite();
                            } else {
                                final String savedTime = AppContext.getStringPref("savetime");

                                try {
                                    expiryTime = dateTimeFormat.parse(savedTime);

                                    // sentTime is now, and expiryTime is savetime plus ten
                                    // minutes. For example, savetime 10:00:00 gives an expiry of
                                    // 10:10:00, so a tap at 10:04 falls inside the cooldown and
                                    // one at 10:12 does not. If savetime does not parse, both
                                    // fields keep the values from an earlier tap.
                                    Calendar calendar = Calendar.getInstance();
                                    sentTime = calendar.getTime();
                                    calendar.setTime(expiryTime);
                                    calendar.add(Calendar.MINUTE, 10); // + 10 minute
                                    expiryTime = calendar.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // The message is the check-email text followed by the stored user
                                // email on a new line.
                                String confirmationMessage = context.getResources().getString(R
                                        .string
                                        .menu_check_email) + "\nEmail: " + AppContext
                                        .getStringPref("useremail");

                                builder.setMessage(confirmationMessage)
                                        .setPositiveButton(R.string.ok, new DialogInterface
                                                .OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    // Writes true to the mShowing field the dialog
                                                    // inherits from its superclass, through reflection.
                                                    // This restores the flag the resend branch may have
                                                    // set to false, so the dismiss that follows this
                                                    // button tap is not skipped.
                                                    Field field = dialog.getClass().getSuperclass
                                                            ().getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    field.set(dialog, true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.menu_resend_email, new
                                                DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int
                                                            which) {
                                                        // Resend is allowed when no send time is stored or
                                                        // the cooldown has passed. The empty check comes
                                                        // first, so sentTime and expiryTime are not compared
                                                        // when savetime is empty.
                                                        if (savedTime.isEmpty() || sentTime
                                                                .after(expiryTime)) {
                                                            // Account-id params are built from the stored email
                                                            // before the post under the "resend" tag; a failed
                                                            // request is ignored by the empty onError.
                                                            RequestParams.buildAccountIdParams
                                                                    (AppContext.getStringPref
                                                                            ("useremail"));
                                                            ((MainActivity) context)
                                                                    .getLayoutContainer()
                                                                    .getVolleyManager()
                                                                    .post("resend",
                                                                            "https://www.service.example/mobile/SendNewVerifyToMember_v1.php",
                                                                            new ApiCallback() {
                                                                                @Override
                                                                                public void onError(String
                                                                                                          tag,
                                                                                                  VolleyError
                                                                                                          error) {

                                                                                }

                                                                                @Override
                                                                                public void onSuccess(String
                                                                                                          tag,
                                                                                                  String
                                                                                                          response) {
                                                                                    try {
                                                                                        JSONObject
                                                                                                responseObject
                                                                                                =
                                                                                                new
                                                                                                        JSONObject
                                                                                                        (response);
                                                                                        // Only renew equal to 1 counts as a resend: the
                                                                                        // current time becomes the new savetime, which
                                                                                        // starts the next ten-minute cooldown, and a
                                                                                        // confirmation notice is shown. Any other value
                                                                                        // shows nothing, and a body without renew throws a
                                                                                        // JSONException, which is printed.
                                                                                        int renew =
                                                                                                responseObject
                                                                                                        .getInt
                                                                                                                ("renew");

                                                                                        if (renew ==
                                                                                                1) {
                                                                                            AppContext
                                                                                                    .putStringPref
                                                                                                            ("savetime",
                                                                                                                    dateTimeFormat.format
                                                                                                                            (Calendar
                                                                                                                                    .getInstance()
                                                                                                                                    .getTime
                                                                                                                                            ()));
                                                                                            new
                                                                                                    AlertDialog
                                                                                                    .Builder
                                                                                                    (context)
                                                                                                    .setMessage(R
                                                                                                            .string
                                                                                                            .menu_confirmation_email)
                                                                                                    .setPositiveButton
                                                                                                            (R
                                                                                                                            .string
                                                                                                                            .ok,
                                                                                                                    new
                                                                                                                            DialogInterface
                                                                                                                                    .OnClickListener
                                                                                                                                    () {
                                                                                                                        public
                                                                                                                        void
                                                                                                                        onClick
                                                                                                                                (DialogInterface
                                                                                                                                         dialog,
                                                                                                                                 int
                                                                                                                                         which) {
                                                                                                                        }
                                                                                                                    }
                                                                                                            )
                                                                                                    .create()
                                                                                                    .show();
                                                                                        }
                                                                                    } catch
                                                                                            (JSONException
                                                                                                     e)
                                                                                    {
                                                                                        e.printStackTrace
                                                                                                ();
                                                                                    }
                                                                                }
                                                                            });
                                                        } else {
                                                            // Keeps the dialog open while the resend cooldown runs
                                                            try {
                                                                Field field = dialog.getClass()
                                                                        .getSuperclass()
                                                                        .getDeclaredField("mShowing");
                                                                field.setAccessible(true);
                                                                field.set(dialog, false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                        );

                                // The dialog is created before it is shown so the onShow listener
                                // can reach its negative button once the dialog is on screen.
                                final AlertDialog dialog = builder.create();

                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        // Greys the resend text only inside the cooldown. The
                                        // button still responds, and its listener decides whether
                                        // to send.
                                        if (!savedTime.isEmpty() && sentTime.before(expiryTime)) {
                                            Button resend = dialog.getButton(DialogInterface
                                                    .BUTTON_NEGATIVE);
                                            resend.setTextColor(Color.parseColor("#8A8A8A"));
                                        }
                                    }
                                });

                                dialog.show();
                            }

                            break;
                    }
                }
            }
        }

        /**
         * Opens the tapped row: a loading progress dialog is shown, and callback.loadTracks
         * receives 1, the row's id and its position, all read at selectedPosition.
         */
        void openItem() {
            AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
            AppState.getProgressDialog(context).show();
            // The row's display name is stored through AppState.setPlaylistTitle before the callback
            // runs.
            AppState.setPlaylistTitle(names.get(selectedPosition));
            callback.loadTracks(1, ids.get(selectedPosition), selectedPosition);
        }

        /**
         * Adds the selected item to a playlist, or removes it if its id is already in
         * AppState.getSingleChannelWebIds(). The empty-card, end-date and capacity lists are read as
         * parallel lists by playlist index.
         */
        void toggleFavorite() {
            // Number of playlists, taken from the empty-card list; the end-date and capacity lists
            // are indexed only up to this count.
            int myPlaylistCount = AppState.getEmptyCards().size();

            // Membership in AppState.getSingleChannelWebIds() decides the direction; it is the
            // same test bindHolder uses to choose the heart icon.
            if (!AppState.getSingleChannelWebIds().contains(ids.get(selectedPosition))) {
                boolean foundTooSmall = false;
                boolean lastUnavailable = false;
                boolean isAdded = false;
                boolean loop = true;
                int index = 0;

                // Adds to the first active, unexpired playlist with enough capacity
                do {
                    // The body runs once before the bound is tested, so the index is checked
                    // here too: with no playlists none is available.
                    if (index < myPlaylistCount && AppState.getEmptyCards().get(index) && today.before(parseDate(index, true))) {
                        // Capacity and the row's count are compared as integers. For example,
                        // capacity "30" against count "12" adds the row to that playlist and stops
                        // the loop, while capacity "10" moves on and records that a playlist was
                        // too small.
                        if (Integer.parseInt(AppState.getCardCapacities().get(index)) >= Integer
                                .parseInt(counts.get(selectedPosition))) {
                            callback.addItem(index, ids.get(selectedPosition));
                            isAdded = true;
                            loop = false;
                            favoriteButton.setImageResource(R.drawable.love_on_2x);
                            AppState.showToast(context, R.string.menu_add_channel);
                        } else {
                            index += 1;
                            foundTooSmall = true;
                        }
                        // lastUnavailable describes only the last playlist checked, while
                        // foundTooSmall stays true once any active playlist lacked room.
                        lastUnavailable = false;
                    } else {
                        index += 1;
                        lastUnavailable = true;
                    }
                } while (loop && (index < myPlaylistCount));

                if (!isAdded) {
                    // Nothing was added here, so !foundTooSmall means every playlist was inactive
                    // or expired, including the case of no playlists at all; only then is the
                    // upgrade prompt shown. Example: if playlist 0 is too small and playlist 1 is
                    // expired, foundTooSmall is true, so the capacity notice is shown instead.
                    if (lastUnavailable && !foundTooSmall) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.menu_add_channel_fail)
                                .setPositiveButton(R.string.upgrade, new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Upgrade asks the callback to switch to position 2.
                                        callback.setPosition(2);
                                    }
                                })
                                .setNegativeButton(R.string.later, new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.menu_add_channel_value)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener
                                        () {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                // An id already there is handed to callback.deselectWebId; the icon is
                // switched off here without waiting for it.
                callback.deselectWebId(ids.get(selectedPosition));
                favoriteButton.setImageResource(R.drawable.love_off_2x);
                AppState.showToast(context, R.string.menu_remove_channel);
            }
        }
    }
}
