/*
 * Shows rows of the local "main" table as cards, each with a picture, a title in the user's
 * language, a count and a favorite heart. For a normal category, the constructor fills the display
 * lists directly. For category "14", setQuery posts a search that fills the staging lists, and
 * updateListRunnable then swaps them into the display lists on the UI thread. Every tap first
 * needs an active network. A picture tap opens the row's tracks through the navigator. A heart tap
 * toggles the row in a card slot, or, while "isproof" is false, shows an email dialog whose resend
 * button is locked for ten minutes after the last send.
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

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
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

public class ChannelAdapter extends RecyclerView.Adapter {

    private Runnable updateListRunnable;
    private Runnable loadRunnable;
    private Context context;
    private CardListView navigator;
    private ImageLoader imageLoader;
    /**
     * The calendar's current time seeds today, which the constructor then cuts back to midnight.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * today is compared with each slot's expiry in toggleFavorite. expiryDate and currentDate are
     * set on each heart tap and read later by the dialog's listeners.
     */
    private Date today = calendar.getTime(), expiryDate, currentDate;
    private String categoryId, queryKey;
    private String[] queryArgs;
    /**
     * These display lists run parallel to itemIds and are indexed by adapter position: picture at
     * column 9, count at column 3, and the localized title.
     */
    private List<String> pictureUrls = new ArrayList<>(),
            itemCounts = new ArrayList<>(), itemTitles = new ArrayList<>();
    private List<String> itemIds = new ArrayList<>();
    /**
     * uniqueIds removes duplicate ids from search results. Because it is a HashSet, the order of
     * newIds follows the set's iteration order, not the cursor's row order.
     */
    private Set<String> uniqueIds = new HashSet<>();
    /**
     * Staging lists for the search path. queryItems fills them, and updateListRunnable copies them
     * into the display lists.
     */
    private List<String> newPictureUrls = new ArrayList<>(), newCounts = new ArrayList<>(),
            newTitles = new ArrayList<>(), newIds = new ArrayList<>();
    /**
     * One selectedPosition is shared by all holders. onClick sets it, and openItem and
     * toggleFavorite read it afterwards.
     */
    private int selectedPosition;

    public ChannelAdapter(Context context, CardListView navigator, String categoryId) {

        this.context = context;
        this.navigator = navigator;
        this.categoryId = categoryId;

        // Runs on the UI thread. It notifies the removal of every old row before inserting the
        // staged ones, so the RecyclerView's count matches the lists at each step. The inserted
        // count is taken from newPictureUrls.
        updateListRunnable = new Runnable() {
            @Override
            public void run() {

                int size = pictureUrls.size();

                if(size > 0) {
                    pictureUrls.clear();
                    itemIds.clear();
                    itemCounts.clear();
                    itemTitles.clear();
                    notifyItemRangeRemoved(0, size);
                }

                pictureUrls.addAll(newPictureUrls);
                itemCounts.addAll(newCounts);
                itemTitles.addAll(newTitles);
                itemIds.addAll(newIds);
                notifyItemRangeInserted(0, newPictureUrls.size());
            }
        };

        // Posted through the activity's handler by setQuery. It saves the search in AppState,
        // queries into the staging lists, and hands the list swap to the UI thread. queryArgs must
        // hold at least one element, because index 0 is read.
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                AppState.setSearch(queryKey, queryArgs[0]);
                queryItems(queryKey, queryArgs);
                ((MainActivity)context).runOnUiThread(updateListRunnable);
            }
        };

        try {
            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day. For example,
            // 15:42 on some day becomes 00:00 of that day.
            today = dateFormat.parse(dateFormat.format(today));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // The context must be a MainActivity. This cast and the ones in loadRunnable and setQuery
        // would throw ClassCastException otherwise.
        imageLoader = ((MainActivity)context).getLayoutContainer().getVolleyManager().getImageLoader();

        // Category "14" is loaded only when both search selection and text are set; otherwise it stays
        // empty. The host is bound four times, so the path must be a where clause that takes four
        // arguments.
        if(categoryId.equals("14")) {
            if(AppState.getSearchSelection() != null && AppState.getSearchText() != null) {
                // The same search text fills all four placeholders of the stored selection.
                setQuery(AppState.getSearchSelection(),
                        new String[]{AppState.getSearchText(), AppState.getSearchText(), AppState.getSearchText(),
                                AppState.getSearchText()});
            }
        }
        else
            queryItems("aiid=?", new String[]{categoryId});
    }

    /**
     * Has two modes, chosen by categoryId. For "14", it gathers the distinct ids from column 1 and
     * looks each one up again by webid to fill the staging lists. For any other category, it
     * writes straight into the display lists at indexes 0 to count-1. Column layout of main: 1 id,
     * 3 count, 4 default title, 5 zh-TW title, 6 zh-CN title, 7 ja title, 9 picture. An
     * SQLException is printed and swallowed, which leaves the lists as far as they got.
     */
    private void queryItems(String params, String[] args) {

        // Language and country choose the title column. For example, "zh" with "TW" reads column
        // 5, "zh" with "CN" reads column 6, and "zh" with any other country, or any language
        // besides "ja", reads column 4.
        String language = AppState.getLocaleLanguage();
        String country = AppState.getLocaleCountry();
        Cursor cursor = null;

        try {
            cursor = DbOperations.queryWhere("main", params, args);

            // The row count is read once, and both loops step the cursor exactly that many times.
            int count = cursor.getCount();

            if (cursor.moveToFirst()) {

                if(categoryId.equals("14")) {

                    // uniqueIds is a field, so it is cleared here to keep ids from an earlier
                    // search out of this one.
                    uniqueIds.clear();

                    for (int j = 0; j < count; j++) {
                        // Ids repeated across matching rows collapse. For example, rows with ids
                        // A, B, A leave a set of two.
                        uniqueIds.add(cursor.getString(1));
                        cursor.moveToNext();
                    }

                    newIds.clear();
                    newIds.addAll(uniqueIds);
                    newPictureUrls.clear();
                    newCounts.clear();
                    newTitles.clear();

                    int size = newIds.size();

                    for(int i = 0; i < size; i++) {
                        // Each id is looked up again by webid. An id with no row stays in newIds
                        // but adds nothing to the other staging lists, so those can end up shorter
                        // than newIds. The previous cursor is closed before this one replaces it;
                        // finally closes the last.
                        cursor.close();
                        cursor = DbOperations.queryWhere("main", "webid=?", new String[]{newIds.get(i)});

                        if(cursor != null && cursor.moveToFirst()) {
                            newPictureUrls.add(cursor.getString(9));
                            newCounts.add(cursor.getString(3));

                            switch (language) {
                                case "ja":
                                    newTitles.add(cursor.getString(7));
                                    break;
                                case "zh":
                                    switch (country) {
                                        case "TW":
                                            newTitles.add(cursor.getString(5));
                                            break;
                                        case "CN":
                                            newTitles.add(cursor.getString(6));
                                            break;
                                        default:
                                            newTitles.add(cursor.getString(4));
                                            break;
                                    }
                                    break;
                                default:
                                    newTitles.add(cursor.getString(4));
                                    break;
                            }
                        }
                    }

                }
                else {
                    for (int i = 0; i < count; i++) {
                        // add(i, …) with i counting up from 0 acts as an append only while the
                        // lists start empty. The constructor is the only caller on this path, so
                        // no notify call is needed.
                        itemIds.add(i, cursor.getString(1));
                        pictureUrls.add(i, cursor.getString(9));
                        itemCounts.add(i, cursor.getString(3));

                        switch (language) {
                            case "ja":
                                itemTitles.add(i, cursor.getString(7));
                                break;
                            case "zh":
                                switch (country) {
                                    case "TW":
                                        itemTitles.add(i, cursor.getString(5));
                                        break;
                                    case "CN":
                                        itemTitles.add(i, cursor.getString(6));
                                        break;
                                    default:
                                        itemTitles.add(i, cursor.getString(4));
                                        break;
                                }
                                break;
                            default:
                                itemTitles.add(i, cursor.getString(4));
                                break;
                        }
                        cursor.moveToNext();
                    }
                }
            }
            else {
                // No match clears the staging lists, so the following updateListRunnable removes
                // every shown row and inserts none.
                newIds.clear();
                newTitles.clear();
                newPictureUrls.clear();
                newCounts.clear();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            // Closes whichever cursor is current: the first query's, or the last per-id lookup's
            // on the search path.
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    public int getItemCount() {
        // The item count comes from itemIds, while binding is guarded by the size of pictureUrls.
        return itemIds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChannelViewHolder) holder, position);
    }

    public void bindItem(ChannelViewHolder holder, int position) {
        // Positions past the end of pictureUrls are left unbound. An exception thrown by a shorter
        // parallel list is printed, not propagated.
        if (pictureUrls.size() > position) {
            try {
                // NetworkImageView fetches the URL through the shared Volley ImageLoader.
                holder.bigImage.setImageUrl(pictureUrls.get(position), imageLoader);
                holder.titleView.setText(itemTitles.get(position));
                holder.countView.setText(itemCounts.get(position));

                // The heart shows whether AppState's single-channel webids hold this row's id.
                if (AppState.getSingleChannelWebIds().contains(itemIds.get(position)))
                    holder.favoriteIcon.setImageResource(R.drawable.love_on_2x);
                else
                    holder.favoriteIcon.setImageResource(R.drawable.love_off_2x);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key and args are stored in fields that loadRunnable reads only when it runs. If setQuery
     * is called twice before a run, both runs use the later values.
     */
    public void setQuery(String key, String[] args) {
        queryKey = key;
        queryArgs = args;
        ((MainActivity)context).getHandler().post(loadRunnable);
    }

    public ChannelViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_g_n_layout, parent, false));
    }

    /**
     * Taps on the big picture and on the heart both go to onClick, which tells them apart by view
     * id.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private NetworkImageView bigImage;
        private ImageView favoriteIcon;
        private TextView titleView, countView;

        public ChannelViewHolder(View v) {

            super(v);

            bigImage = (NetworkImageView) v.findViewById(R.id.imgvBigInGN);
            favoriteIcon = (ImageView) v.findViewById(R.id.imgvFavoriteInGN);
            titleView = (TextView) v.findViewById(R.id.txtTitleInGN);
            countView = (TextView) v.findViewById(R.id.txtCountsInGN);

            // Forces the title to fill the card width, whatever the layout file says.
            titleView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Shown when the image URL fails to load.
            bigImage.setErrorImageResId(R.drawable.nopicture_v1_2);
            bigImage.setOnClickListener(this);
            favoriteIcon.setOnClickListener(this);
        }

        /**
         * Reads the expiry string for slot index position from AppState.getRatings().
         * toggleFavorite passes a slot index here, not an adapter position. The string is parsed
         * with the date-time or the date-only pattern, and null is returned when parsing fails.
         */
        Date parseItemDate(int position, boolean hasTime) {
            Date date = null;
            String expiry = AppState.getRatings().get(position);

            try {
                if(hasTime)
                    date = dateTimeFormat.parse(expiry);
                else
                    date = dateFormat.parse(expiry);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            return date;
        }

        /**
         * Uses the row title as the playlist title and opens the row id at navigator index 1.
         */
        void openItem() {
            // The progress dialog is shown before the navigator starts loading the selected row's
            // tracks.
            AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
            AppState.getProgressDialog(context).show();
            AppState.setPlaylistTitle(itemTitles.get(selectedPosition));
            navigator.loadTracks(1, itemIds.get(selectedPosition), selectedPosition);
        }

        /**
         * Adding example: with slot capacities 5 and 20 and a row count of 12, slot 0 is too small
         * (full becomes true) and slot 1 takes the item. A row already in singleChannelWebIds goes to
         * navigator.deselectWebId instead.
         */
        void toggleFavorite() {
            // count is the card-slot index the loop walks. ready marks a successful add, and full
            // records that at least one valid slot was too small.
            int capacity = AppState.getEmptyCards().size(), count = 0;
            boolean ready = false, full = false;

            // An id already in the favorites skips the slot search and goes straight to removal in
            // the else branch.
            if (!AppState.getSingleChannelWebIds().contains(itemIds.get(selectedPosition))) {
                // use the first enabled, still valid slot whose capacity is large enough
                do {
                    // The body runs once before the loop tests the size, so the index is
                    // checked here too: with no cards nothing is usable. Capacity comes from
                    // getCardCapacities and the row count from itemCounts; a non-numeric value throws
                    // NumberFormatException.
                    if(count < AppState.getEmptyCards().size() && AppState.getEmptyCards().get(count) && today.before(parseItemDate(count, true))) {
                        ready = false;
                        capacity = Integer.parseInt(AppState.getCardCapacities().get(count));

                        // A slot fits when its capacity is at least the row's count. For example,
                        // capacity 20 against count 12 fits, and capacity 5 does not.
                        if(capacity >= Integer.parseInt(itemCounts.get(selectedPosition))){
                            navigator.addItem(count, itemIds.get(selectedPosition));
                            favoriteIcon.setImageResource(R.drawable.love_on_2x);
                            AppState.showToast(context, R.string.menu_add_channel);
                            ready = true;
                        }
                        else
                            full = true;
                    }

                    // The index moves on whether or not the slot was usable, so each slot is tried
                    // at most once.
                    count++;
                }
                while(!ready && count < AppState.getEmptyCards().size());

                // No slot took the item. If some valid slot was only too small, a plain message is
                // shown. If no slot was usable at all, the upgrade dialog is shown, and its
                // positive button moves the navigator to position 2.
                if(!ready){
                    if(full) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.menu_add_channel_value)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                                .create().show();
                    }
                    else {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.menu_add_channel_fail)
                                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        navigator.setPosition(2);
                                    }
                                }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                }).create().show();
                    }
                }
            }
            else {
                // Removal goes through the navigator by id, and the heart and toast are updated
                // right away.
                navigator.deselectWebId(itemIds.get(selectedPosition));
                favoriteIcon.setImageResource(R.drawable.love_off_2x);
                AppState.showToast(context, R.string.menu_remove_channel);
            }
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition is negative when the holder has no current position, such as
            // during removal, so the tap is ignored.
            if(getAdapterPosition() >= 0) {

                selectedPosition = getAdapterPosition();

                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNet = conn.getActiveNetworkInfo();

                // No active network shows a non-cancelable notice, and neither action runs.
                if (activeNet == null) {
                    new android.app.AlertDialog.Builder(context)
                            .setMessage(R.string.caution_net_connect)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .setCancelable(false).create().show();
                }
                else {
                    switch(v.getId()) {
                        case R.id.imgvBigInGN:
                            openItem();
                            break;

                        case R.id.imgvFavoriteInGN:

                            // Until "isproof" is set, a heart tap shows the email dialog instead
                            // of toggling the favorite.
                            if(!AppContext.getBooleanPref("isproof")) {
                                String saveTime = AppContext.getStringPref("savetime");

                                try {
                                    // The resend lock ends ten minutes after "savetime". For
                                    // example, if it was saved at 10:00:00, expiryDate becomes
                                    // 10:10:00; a tap at 10:05 stays locked and a tap at 10:11 may
                                    // resend. When parsing fails, the fields keep whatever an
                                    // earlier tap left.
                                    expiryDate = dateTimeFormat.parse(saveTime);
                                    Calendar calendar = Calendar.getInstance();
                                    currentDate = calendar.getTime();

                                    calendar.setTime(expiryDate);
                                    calendar.add(Calendar.MINUTE, 10);
                                    expiryDate = calendar.getTime();
                                }
                                catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // The message joins the string resource with the stored user
                                // email.
                                builder.setMessage(context.getResources().getString(R.string.menu_check_email) + "\nEmail: " +
                                                AppContext.getStringPref("useremail"))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // setting the private mShowing flag controls whether the dialog is dismissed
                                                try {
                                                    Field field = dialog.getClass().getSuperclass()
                                                            .getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    field.set(dialog, true);
                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.menu_resend_email, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Resending is allowed when nothing was saved yet or
                                                // the ten-minute window has passed.
                                                if (saveTime.isEmpty() || currentDate.after(expiryDate)) {
                                                    RequestParams.buildAccountIdParams(AppContext.getStringPref("useremail"));

                                                    ((MainActivity)context).getLayoutContainer().getVolleyManager().post("resend",
                                                            "https://api.example/mobile_app/SendNewVerifyToMember_v1.php",
                                                            new ApiCallback() {
                                                                @Override
                                                                public void onSuccess(String tag, String message) {
                                                                    try {
                                                                        JSONObject result = new JSONObject(message);

                                                                        // renew equal to 1 stores the current time as
                                                                        // "savetime", which starts a new ten-minute lock. A
                                                                        // missing key throws JSONException, which is caught
                                                                        // below.
                                                                        if (result.getInt("renew") == 1) {
                                                                            AppContext.putStringPref("savetime", dateTimeFormat.format(Calendar.getInstance().getTime()));
                                                                            new AlertDialog.Builder(context)
                                                                                    .setMessage(R.string.menu_confirmation_email)
                                                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) { }
                                                                                    })
                                                                                    .create().show();
                                                                        }
                                                                    }
                                                                    catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                // Network errors are ignored, and "savetime" is left
                                                                // unchanged.
                                                                @Override
                                                                public void onError(String tag, VolleyError error) { }
                                                            });
                                                } else {
                                                    // resending is locked for now, so keep the dialog open
                                                    try {
                                                        Field field = dialog.getClass().getSuperclass()
                                                                .getDeclaredField("mShowing");
                                                        field.setAccessible(true);
                                                        field.set(dialog, false);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });

                                final AlertDialog alertDialog = builder.create();

                                // While the lock is active, the negative button's text is greyed
                                // on show. This uses the same condition that blocks resending in
                                // its click handler.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        if (!saveTime.isEmpty() && currentDate.before(expiryDate)) {
                                            AlertDialog alert = (AlertDialog) dialog;
                                            Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                            button.setTextColor(Color.parseColor("#8A8A8A"));
                                        }
                                    }
                                });

                                alertDialog.show();
                            }
                            else
                                toggleFavorite();

                            break;
                    }
                }
            }
        }
    }
}
