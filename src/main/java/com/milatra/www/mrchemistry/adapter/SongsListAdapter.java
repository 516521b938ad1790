/*
 * Reads id, localized name, is_del and webid from the "data" table into parallel string lists that
 * share one index per row, and shows the names in a RecyclerView. The constructor loads at once,
 * and refresh clears and reloads. In list type "3", tapping a name while a network is active
 * toggles that row's position in selectedIds and its in-memory deleted flag, then redraws every
 * row. Other classes read the results through the getters, which return the live lists.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.util.ArrayList;

/**
 * Lists rows of the "data" table by localized name. deletedFlags and webIdList are filled only
 * when the list type is "3", and bindHolder and onClick read deletedFlags only under that same
 * check.
 */
public class SongsListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Used only while loading and closed in loadData's finally block, so it is never open after
     * the constructor or refresh returns.
     */
    private Cursor cursor;
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> deletedFlags = new ArrayList<>();
    private ArrayList<String> idList = new ArrayList<>();
    private ArrayList<String> webIdList = new ArrayList<>();
    /**
     * Entries are adapter positions as strings, such as "2", not ids from the table.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();

    public SongsListAdapter(Context context) {
        this.context = context;
        // The query runs on the calling thread, so construction waits for the database.
        loadData();
    }

    private void loadData() {
        // For example, a "zh" locale with country "HK" falls to en_name, and "de" falls to the
        // default, also en_name.
        String queryKey;

        // zh-TW reads tw_name, zh-CN ch_name, "ja" jp_name, everything else en_name.
        switch (AppState.getLocaleLanguage()) {
            case "zh":
                if (AppState.getLocaleCountry().equals("TW")) {
                    queryKey = "tw_name";
                } else if (AppState.getLocaleCountry().equals("CN")) {
                    queryKey = "ch_name";
                } else {
                    queryKey = "en_name";
                }
                break;
            case "ja":
                queryKey = "jp_name";
                break;
            default:
                queryKey = "en_name";
                break;
        }

        try {
            // The column order fixes the indexes read below: 0 stid, 1 the localized name, 2
            // is_del, 3 webid.
            cursor = DbOperations.queryColumns("data", new String[]{"stid", queryKey, "is_del",
                    "webid"});
            int count = cursor.getCount();

            if (cursor != null && cursor.moveToFirst()) {
                // Walks exactly count rows with moveToNext, adding at index i, so row i of every
                // list comes from the same cursor row.
                for (int i = 0; i < count; i++) {
                    idList.add(i, cursor.getString(0));
                    nameList.add(i, cursor.getString(1));

                    // The list type is checked on every row, so deletedFlags and webIdList either
                    // match idList in size or stay empty.
                    if (AppState.getListType().equals("3")) {
                        deletedFlags.add(i, cursor.getString(2));
                        webIdList.add(i, cursor.getString(3));
                    }

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            // The exception is only logged; rows read before it stay in the lists.
            e.printStackTrace();
        } finally {
            // The cursor is closed even after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows idList, so a failed load shows an empty list rather than crashing.
        return idList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a PlaylistHolder.
        bindHolder((PlaylistHolder) holder, position);
    }

    public void bindHolder(PlaylistHolder holder, int position) {
        holder.nameView.setText(nameList.get(position));

        if (AppState.getListType().equals("3")) {
            // An "is_del" of "1" greys the name, any other value shows it white; other list types
            // leave the color untouched.
            if (deletedFlags.get(position).equals("1")) {
                holder.nameView.setTextColor(Color.GRAY);
            } else {
                holder.nameView.setTextColor(Color.WHITE);
            }
        }
    }

    public PlaylistHolder createHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new PlaylistHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.playlist_item_layout, parent, false)
        );
    }

    /**
     * These getters return the live lists, not copies; refresh() clears them in place and onClick
     * edits selectedIds and deletedFlags.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public ArrayList<String> getIds() {
        return idList;
    }

    public ArrayList<String> getWebIds() {
        return webIdList;
    }

    public ArrayList<String> getDeletedFlags() {
        return deletedFlags;
    }

    /**
     * Reloads from the table and drops all selections and in-memory flag toggles.
     */
    public void refresh() {
        // Clearing first matters: loadData adds at index i, so on lists that still held rows the
        // new rows would be inserted ahead of the old ones.
        idList.clear();
        nameList.clear();
        deletedFlags.clear();
        webIdList.clear();
        selectedIds.clear();
        loadData();

        notifyDataSetChanged();
    }

    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;

        public PlaylistHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txtPlaylistName);
            // The listener is on the name view rather than the whole row, so view.getId() in
            // onClick is txtPlaylistName.
            nameView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            // With no active network only the notice shows; nothing is toggled.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork == null) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.caution_net_connect)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // No action is needed; pressing the button closes the dialog, and
                            // setCancelable(false) leaves this button as the only way out.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // getAdapterPosition is negative while the row has no current position, for
                // example during a data change; such taps do nothing.
                if (getAdapterPosition() >= 0) {
                    switch (view.getId()) {
                        case R.id.txtPlaylistName:
                            if (AppState.getListType().equals("3")) {
                                // The unsaved flag is set on every toggle, even one that undoes an
                                // earlier tap.
                                AppState.setUnsavedSongs(true);

                                // Holds adapter positions as strings, not stid values.
                                // String.valueOf makes remove() take the Object overload, so the
                                // entry is removed rather than the element at that index.
                                if (selectedIds.contains(String.valueOf(getAdapterPosition()))) {
                                    selectedIds.remove(String.valueOf(getAdapterPosition()));
                                } else {
                                    selectedIds.add(String.valueOf(getAdapterPosition()));
                                }

                                // Flags change only in memory: "0" becomes "1" with the remove
                                // toast and back with the add toast; nothing is written to the
                                // table.
                                if (deletedFlags.get(getAdapterPosition()).equals("0")) {
                                    AppState.showToast(context, R.string.song_remove_song);
                                    deletedFlags.set(getAdapterPosition(), "1");
                                } else {
                                    AppState.showToast(context, R.string.song_add_song);
                                    deletedFlags.set(getAdapterPosition(), "0");
                                }

                                // Redraws every row so its color follows the new flag.
                                notifyDataSetChanged();
                            }
                            break;
                    }
                }
            }
        }
    }
}
