/*
 * Lets the user choose which items belong to one card, picked by index from AppState's card lists,
 * without going over the card's capacity. The constructor builds lists that share one index: first
 * the webids already linked to the card in card_webid, marked selected, then other single-channel
 * webids with future dates, marked unselected. It then reads each one's count, image path and
 * localized title from main. total starts at the card's stored song count. Each checkbox tap adds
 * or subtracts that item's count, reports the change to the CardListView through setChecked, and
 * rewrites the "total/limit" label.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.android.volley.toolbox.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CardEditAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Receives setChecked for every selection change, so its checked state follows the selected
     * list.
     */
    private CardListView dataSource;
    /**
     * Reused for every query in the constructor; each earlier cursor is closed before the field is
     * reassigned, and the last one is closed in finally.
     */
    private Cursor cursor;
    private ImageLoader imageLoader;
    /**
     * limit is the card's capacity and total the sum of counts currently selected; total starts
     * from the stored song count rather than being summed from the linked rows.
     */
    private int limit = 0;
    private int total = 0;
    private List<String> webIds = new ArrayList<>();
    private List<String> imagePaths = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private List<String> counts = new ArrayList<>();
    /**
     * Index i holds the selection of webIds.get(i); the rows linked from card_webid start true and
     * the added ones start false.
     */
    private List<Boolean> selected = new ArrayList<>();
    private TextView countLabel;

    public CardEditAdapter(Context context, CardListView data, int index, TextView counter) {
        this.context = context;
        dataSource = data;
        // Formatting and then parsing drops the time of day, so 15:30 today becomes midnight today
        // and the date check below compares whole days.
        SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyy-MM-dd", Locale.getDefault () );
        Date currentDate = Calendar.getInstance ().getTime ();
        try {
            currentDate = dateFormat.parse ( dateFormat.format ( currentDate ) );
        } catch (ParseException parseError) {
            parseError.printStackTrace ();
        }
        countLabel = counter;
        // The same index picks the capacity, song count and id of one card; parseInt throws
        // NumberFormatException on text that is not a number.
        limit = Integer.parseInt ( AppState.getCardCapacities ().get ( index ) );
        total = Integer.parseInt ( AppState.getCardSongCounts ().get ( index ) );
        // The cast requires the context to be a MainActivity.
        imageLoader = ((MainActivity) context).getLayoutContainer ().getVolleyManager ().getImageLoader ();
        try {
            cursor = DbOperations.queryColumnsWhere ( "card_webid", new String[] { "webid" }, "cid = ?", new String[] { AppState.getCardIds ().get ( index ) } );
            if (cursor != null && cursor.moveToFirst ()) {
                int cursorCount = cursor.getCount ();
                // Loops by getCount with moveToNext, marking each linked webid checked in the
                // CardListView as well as in selected.
                for (int i = 0; i < cursorCount; i++) {
                    webIds.add ( cursor.getString ( 0 ) );
                    selected.add ( true );
                    data.setChecked ( cursor.getString ( 0 ), true );
                    cursor.moveToNext ();
                }
            }
            // Offer the unselected items whose date is still ahead
            int commentCount = AppState.getSingleChannelWebIds ().size ();
            if (commentCount > 0) {
                for (int i = 0; i < commentCount; i++) {
                    // webids already linked to the card are skipped, so these do not add
                    // duplicates of them.
                    if (!webIds.contains ( AppState.getSingleChannelWebIds ().get ( i ) )) {
                        try {
                            // getSingleChannelCardPositions().get(i) indexes getRatings(). Only dates
                            // strictly after today qualify, so today's date is excluded.
                            if (currentDate.before ( dateFormat.parse ( AppState.getRatings ().get ( Integer.parseInt ( AppState.getSingleChannelCardPositions ().get ( i ) ) ) ) )) {
                                webIds.add ( AppState.getSingleChannelWebIds ().get ( i ) );
                                selected.add ( false );
                            }
                        } catch (ParseException parseError) {
                            parseError.printStackTrace ();
                        }
                    }
                }
            }
            // zh falls back to wtitle unless the country is TW or CN. Japanese ("ja") reads
            // wtitle_jp.
            String columnName = "wtitle";
            switch (AppState.getLocaleLanguage ()) {
                case "zh":
                    switch (AppState.getLocaleCountry ()) {
                        case "TW":
                            columnName = "wtitle_tw";
                            break;
                        case "CN":
                            columnName = "wtitle_ch";
                            break;
                    }
                    break;
                case "ja":
                    columnName = "wtitle_jp";
                    break;
            }
            // counts, imagePaths and titles stay index-aligned with webIds: a webid with no row in
            // main gets a count of 0 and an empty picture and title.
            int size = webIds.size ();
            for (int i = 0; i < size; i++) {
                // On the first pass this closes the card_webid cursor.
                if (cursor != null) {
                    cursor.close ();
                }
                // One query per webid, in webIds order, so each result lands at that webid's
                // index.
                cursor = DbOperations.queryColumnsWhere ( "main", new String[] { "count", "path_img", columnName }, "webid=?", new String[] { webIds.get ( i ) } );
                if (cursor != null && cursor.moveToFirst ()) {
                    counts.add ( cursor.getString ( 0 ) );
                    imagePaths.add ( cursor.getString ( 1 ) );
                    titles.add ( cursor.getString ( 2 ) );
                } else {
                    counts.add ( "0" );
                    imagePaths.add ( "" );
                    titles.add ( "" );
                }
            }
        } catch (SQLiteException sqlError) {
            sqlError.printStackTrace ();
        } finally {
            if (cursor != null) {
                cursor.close ();
            }
        }
        notifyDataSetChanged ();
        // Example: a total of 12 and a limit of 30 show "12/30".
        countLabel.setText ( String.valueOf ( total + "/" + String.valueOf ( limit ) ) );
    }

    @Override
    public int getItemCount() {
        return webIds.size ();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder ( viewGroup, i );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem ( (CardEditViewHolder) viewHolder, i );
    }

    public void bindItem(CardEditViewHolder viewHolder, int i) {
        viewHolder.bigImage.setImageUrl ( imagePaths.get ( i ), imageLoader );
        viewHolder.titleView.setText ( titles.get ( i ) );
        viewHolder.countView.setText ( String.valueOf ( counts.get ( i ) ) );
        // The check image comes from selected, so recycled holders show the right state.
        if (selected.get ( i )) {
            viewHolder.checkBox.setImageResource ( R.drawable.select_on_v1_1 );
        } else {
            viewHolder.checkBox.setImageResource ( R.drawable.select_off_v1_1 );
        }
    }

    public CardEditViewHolder createHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from ( context ).inflate ( R.layout.item_edit_layout, parent, false );
        return new CardEditViewHolder ( view );
    }

    class CardEditViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView bigImage;
        ImageView checkBox;
        TextView titleView;
        TextView countView;

        public CardEditViewHolder(View view) {
            super ( view );
            bigImage = (NetworkImageView) view.findViewById ( R.id.imgvBigInEdit );
            checkBox = (ImageView) view.findViewById ( R.id.imgvCheckInEdit );
            titleView = (TextView) view.findViewById ( R.id.txtTitleInEdit );
            countView = (TextView) view.findViewById ( R.id.txtCountsInEdit );

            checkBox.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 while the list is being laid out, and the tap is
                    // then ignored.
                    if (getAdapterPosition() >= 0) {
                        if (selected.get ( getAdapterPosition() )) {
                            checkBox.setImageResource ( R.drawable.select_off_v1_1 );
                            // Example: with a total of 12, deselecting an item with a count of 5
                            // leaves 7.
                            total -= Integer.parseInt ( counts.get ( getAdapterPosition() ) );
                            dataSource.setChecked ( webIds.get ( getAdapterPosition() ), false );
                            selected.set ( getAdapterPosition(), false );
                        } else {
                            // Select only while the item still fits under the limit
                            if ((limit - total) > Integer.parseInt ( counts.get ( getAdapterPosition() ) )) {
                                total += Integer.parseInt ( counts.get ( getAdapterPosition() ) );
                                checkBox.setImageResource ( R.drawable.select_on_v1_1 );
                                dataSource.setChecked ( webIds.get ( getAdapterPosition() ), true );
                                selected.set ( getAdapterPosition(), true );
                            } else {
                                // The dialog only reports the refusal; its OK button just closes
                                // it.
                                AlertDialog alertDialog = new AlertDialog.Builder ( context ).setMessage ( R.string.menu_add_channel_value ).setPositiveButton ( R.string.ok, new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                } ).create ();
                                alertDialog.show ();
                            }
                        }
                        // Runs after either branch, including a refusal, where the label keeps the
                        // same numbers.
                        countLabel.setText ( String.valueOf ( total + "/" + String.valueOf ( limit ) ) );
                    }
                }
            } );
        }
    }
}
