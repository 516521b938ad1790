/*
 * Lists the categories from the local "mpdata" table with titles in the user's language. When a
 * network is active, tapping one picks a random row of "main" and asks the navigator to load its
 * tracks at index 1. For id "a" the pick comes from all rows, and for other ids from rows whose
 * aiid matches. Categories are read once, in the constructor, and are not refreshed afterwards.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.util.ArrayList;
import java.util.Random;

public class HistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private CardListView navigator;
    /**
     * Parallel lists indexed by adapter position: category id from column 1 and the localized
     * title.
     */
    private ArrayList<String> titles = new ArrayList<>(), categoryIds = new ArrayList<>();
    private Random random;
    /**
     * language and country are captured at construction for openCategory. selectedId and
     * selectedName carry the chosen row's values into the loadTracks call.
     */
    private String language, country, selectedId, selectedName;
    /**
     * The cursor field is reused by each openCategory call, which closes it in its finally block.
     */
    private Cursor cursor;
    /**
     * count holds the size of the last query, and selectedPos holds the tapped position.
     */
    private int count, selectedPos;

    public HistoryAdapter(Context context, CardListView navigator) {

        this.context = context;
        this.navigator = navigator;
        random = new Random();
        language = AppState.getLocaleLanguage();
        country = AppState.getLocaleCountry();

        loadCategories();
    }

    /**
     * The title columns of mpdata sit one lower than those of main: 3 default, 4 zh-TW, 5 zh-CN, 6
     * ja. For example, language "ja" reads column 6. A SQLiteException is printed, and the cursor
     * is still closed.
     */
    private void loadCategories() {

        String language = AppState.getLocaleLanguage();
        String country = AppState.getLocaleCountry();
        Cursor cursor = DbOperations.queryAll("mpdata");

        try {
            // A null or empty cursor leaves both lists empty, so getItemCount returns 0.
            if(cursor != null && cursor.moveToFirst()) {
                int count = cursor.getCount();

                for(int i = 0; i < count; i++) {

                    categoryIds.add(cursor.getString(1));

                    switch (language) {
                        case "ja":
                            titles.add(cursor.getString(6));
                            break;
                        case "zh":
                            switch (country) {
                                case "TW":
                                    titles.add(cursor.getString(4));
                                    break;
                                case "CN":
                                    titles.add(cursor.getString(5));
                                    break;
                                default:
                                    titles.add(cursor.getString(3));
                                    break;
                            }
                            break;
                        default:
                            titles.add(cursor.getString(3));
                            break;
                    }

                    cursor.moveToNext();
                }
            }
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    public int getItemCount() {
        return categoryIds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    public void bindItem(HistoryViewHolder holder, int position) {
        // Newlines in stored titles become spaces, so "A\nB" is shown as "A B".
        holder.titleView.setText(titles.get(position).replace("\n", " "));
    }

    public HistoryViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_l_d_layout, parent, false));
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HistoryViewHolder(View v) {
            super(v);

            titleView = (TextView) v.findViewById(R.id.txtTitleInLD);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A negative adapter position means the holder has none at the moment, so the
                    // tap is ignored.
                    if(getAdapterPosition() >= 0) {

                        selectedPos = getAdapterPosition();

                        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNet = conn.getActiveNetworkInfo();

                        if (activeNet == null) {
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.caution_net_connect)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    })
                                    .setCancelable(false).create().show();
                        }
                        else
                            openCategory();
                    }
                }
            });
        }

        /**
         * The tapped category chooses the query. "c" and "h" query nothing, so they keep
         * selectedId and selectedName from the previous tap (null on the first) and still call
         * loadTracks.
         */
        void openCategory() {

            try {
                switch (categoryIds.get(selectedPos)) {

                    case "a": //ALL
                        cursor = DbOperations.queryAll("main");

                        if (cursor != null) {

                            count = cursor.getCount();
                            // random.nextInt(count) needs count above zero. Each of the 50 draws
                            // is uniform over 0 to count-1, and only the last one is kept.
                            int position = count;

                            for (int i = 0; i < 50; i++) {
                                position = random.nextInt(count);
                            }

                            // Columns follow the layout of main: 1 id, 4 default title, 5 zh-TW, 6
                            // zh-CN, 7 ja.
                            cursor.moveToPosition(position);

                            selectedId = cursor.getString(1);

                            switch (language) {
                                case "ja":
                                    selectedName = cursor.getString(7);
                                    break;
                                case "zh":
                                    switch (country) {
                                        case "TW":
                                            selectedName = cursor.getString(5);
                                            break;
                                        case "CN":
                                            selectedName = cursor.getString(6);
                                            break;
                                        default:
                                            selectedName = cursor.getString(4);
                                            break;
                                    }
                                    break;
                                default:
                                    selectedName = cursor.getString(4);
                                    break;
                            }
                        }
                        break;

                    case "c":
                    case "h":
                        break;

                    default:
                        // Only rows whose aiid equals the tapped category id are candidates.
                        cursor = DbOperations.queryWhere("main", "aiid=?",
                                new String[]{categoryIds.get(selectedPos)});

                        if (cursor != null) {

                            count = cursor.getCount();
                            int position = count;

                            // The same precondition as above applies: count must be positive. Only
                            // the last of the 20 draws is used.
                            for (int i = 0; i < 20; i++) {
                                position = random.nextInt(count);
                            }

                            cursor.moveToPosition(position);

                            selectedId = cursor.getString(1);

                            switch (language) {
                                case "ja":
                                    selectedName = cursor.getString(7);
                                    break;
                                case "zh":
                                    switch (country) {
                                        case "TW":
                                            selectedName = cursor.getString(5);
                                            break;
                                        case "CN":
                                            selectedName = cursor.getString(6);
                                            break;
                                        default:
                                            selectedName = cursor.getString(4);
                                            break;
                                    }
                                    break;
                                default:
                                    selectedName = cursor.getString(4);
                                    break;
                            }
                        }
                        break;
                }

                // The title is set and the progress dialog shown before the navigator loads the
                // chosen id's tracks.
                AppState.setPlaylistTitle(selectedName);
                AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                AppState.getProgressDialog(context).show();
                navigator.loadTracks(1, selectedId, selectedPos);
            }
            catch (SQLiteException e) {
                e.printStackTrace();
            }
            finally {
                // Closes the cursor used by this call, whichever branch it came from.
                if(cursor != null)
                    cursor.close();
            }
        }
    }
}
