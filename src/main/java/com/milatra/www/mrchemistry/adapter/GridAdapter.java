/*
 * Shows the rows of the mpdata table as a grid of image cards, each with a title picked by locale,
 * and on a tap picks a random matching row of the main table to start loading tracks. The
 * constructor calls loadData once, which fills three parallel lists indexed by adapter position,
 * and binding reads them by that same index. A tap stores its position in the adapter's
 * selectedIndex and checks for an active network, then play reads that index, queries main, stores
 * the chosen title and id in AppState, shows the progress dialog and calls the CardListView
 * listener. The cursor field is shared by loadData and play, and each of them opens and closes it.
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.util.ArrayList;
import java.util.Random;

public class GridAdapter extends RecyclerView.Adapter {
    private Context context;
    private CardListView listener;
    /**
     * Entry i of codes, imageUrls and localizedNames all comes from the same mpdata row, so the
     * three lists must stay the same length.
     */
    private ArrayList<String> codes;
    private ArrayList<String> localizedNames = new ArrayList<>();
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Holds the mpdata row count after loadData, then is overwritten by play with the row count of
     * its own main query.
     */
    private int rowCount;
    /**
     * Adapter position of the last tapped card, written by the click handler and read by play.
     */
    private int selectedIndex;
    /**
     * Id and detail text of the last row chosen by play; they persist across taps.
     */
    private String webId;
    private String detail;

    private ImageLoader imageLoader;
    private Cursor cursor;
    private Random random;

    /**
     * Read once in the constructor, so a later locale change does not change which columns are
     * used.
     */
    private String language;
    private String country;

    public GridAdapter(Context context, CardListView listener){
        this.context = context;
        this.listener = listener;
        // The context must be the MainActivity, because any other Context fails this cast with
        // ClassCastException.
        imageLoader = ((MainActivity)context).getLayoutContainer().getVolleyManager().getImageLoader();
        codes = new ArrayList<>();
        random = new Random();

        language = AppState.getLocaleLanguage();
        country = AppState.getLocaleCountry();

        // Loads synchronously on the calling thread, so getItemCount is already correct for the
        // first layout.
        loadData();
    }

    private void loadData() {
        try {
            // A null cursor or an empty table leaves all three lists empty, and the grid then
            // shows no cards.
            cursor = DbOperations.queryAll("mpdata");
            if (cursor != null) {
                if(cursor.moveToFirst()){
                    rowCount = cursor.getCount();
                    // Walks the rows with moveToNext after moveToFirst; column 1 holds the code
                    // and column 2 the image URL.
                    for (int i=0; i<rowCount; i++) {
                        codes.add(cursor.getString(1));
                        imageUrls.add(cursor.getString(2));

                        // Column 3 is the default name, 4 is for zh-TW, 5 for zh-CN and 6 for the
                        // "ja" language code; any other zh country uses column 3.
                        switch (language) {
                            case "zh":
                                switch (country){
                                    case "TW":
                                        localizedNames.add(cursor.getString(4));
                                        break;
                                    case "CN":
                                        localizedNames.add(cursor.getString(5));
                                        break;
                                    default:
                                        localizedNames.add(cursor.getString(3));
                                        break;
                                }
                                break;
                            case "ja":
                                localizedNames.add(cursor.getString(6));
                                break;
                            default:
                                localizedNames.add(cursor.getString(3));
                                break;
                        }

                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Closing here is fine because every needed value was copied into the lists, and play
            // opens its own cursor.
            if(cursor != null){
                cursor.close();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from codes alone, while bindItem reads imageUrls and localizedNames at
        // the same position and relies on them having equal length.
        return codes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGridViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GridViewHolder instances.
        bindItem((GridViewHolder) holder, position);
    }

    public void bindItem(GridViewHolder holder, int position) {
        // Position 0 always gets a fixed remote image instead of its stored URL, but its title
        // still comes from localizedNames; loading goes through the shared Volley ImageLoader.
        if (position == 0) {
            holder.image.setImageUrl("https://i.ytimg.com/vi/aJYrpLbVZa8/maxresdefault.jpg", imageLoader);
        } else {
            holder.image.setImageUrl(imageUrls.get(position), imageLoader);
        }

        // Line breaks in the stored name become spaces, so a name stored as "Acid\nBase" shows as
        // "Acid Base".
        holder.titleView.setText(localizedNames.get(position).replace("\n"," "));
    }

    public GridViewHolder createGridViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new GridViewHolder(LayoutInflater.from(context).inflate(R.layout.item_g_d_layout, parent, false));
    }


    class GridViewHolder extends RecyclerView.ViewHolder {
        private NetworkImageView image;
        private TextView titleView;

        public GridViewHolder(final View view) {
            super(view);
            image = (NetworkImageView) view.findViewById(R.id.imgvBigInGD);
            titleView = (TextView) view.findViewById(R.id.txtTitleInGD);

            // Forces the title to fill the cell width, whatever width the layout file gives it.
            titleView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Shown when the NetworkImageView fails to load its URL.
            image.setErrorImageResId(R.drawable.nopicture_v1_2);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns a negative NO_POSITION while the item is being
                    // removed or a layout is pending, so such taps are ignored.
                    if (getAdapterPosition() >= 0) {
                        selectedIndex = getAdapterPosition();

                        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

                        // Only a null active network blocks the tap; any non-null NetworkInfo goes
                        // on to play.
                        if(activeNetwork == null) {
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.caution_net_connect)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK only dismisses the dialog, and the tap does
                                            // nothing more.
                                            return;
                                        }
                                    })
                                    .setCancelable(false) //disable back button
                                    .create()
                                    .show();
                        }
                        else {
                            play();
                        }
                    }
                }
            });
        }

        void play() {
            try {
                // The card's code picks the query: "a" draws from all of main, "h" and "c" run no
                // query, and any other code draws from the rows whose aiid equals it.
                switch (codes.get(selectedIndex)) {
                    case "a":
                        cursor = DbOperations.queryAll("main");
                        if (cursor != null) {
                            rowCount = cursor.getCount();
                            // pick a random row
                            int moveTo = 0;
                            // Only the last of the 50 draws is kept, which gives an index from 0
                            // to rowCount-1; for example, 12 rows yield a position from 0 to 11.
                            // nextInt rejects a bound of 0, so main must not be empty.
                            for (int i=0; i<50; i++){
                                moveTo = random.nextInt(rowCount);
                            }
                            cursor.moveToPosition(moveTo);
                            // Column 1 is the id passed on to the listener and stored in AppState.
                            webId = cursor.getString(1);

                            // Detail columns are one higher than the name columns in loadData: 4
                            // default, 5 zh-TW, 6 zh-CN, 7 "ja".
                            switch (language){
                                case "zh":
                                    switch (country){
                                        case "TW":
                                            detail = cursor.getString(5);
                                            break;
                                        case "CN":
                                            detail = cursor.getString(6);
                                            break;
                                        default:
                                            detail = cursor.getString(4);
                                            break;
                                    }
                                    break;
                                case "ja":
                                    detail = cursor.getString(7);
                                    break;
                                default:
                                    detail = cursor.getString(4);
                                    break;
                            }
                        }
                        break;

                    // For these codes webId and detail are not set here, so the values from an
                    // earlier play are used, or null before any.
                    case "h":
                    case "c":
                        break;

                    default:
                        // Selects only the main rows tagged with this card's code.
                        cursor = DbOperations.queryWhere("main", "aiid=?", new String[]{codes.get(selectedIndex)});
                        if (cursor != null) {
                            rowCount = cursor.getCount();
                            // pick a random row
                            int moveTo = 0;
                            // Same random pick as for "a" but with 20 draws, where again only the
                            // last one counts and the query must return at least one row.
                            for (int i=0; i<20; i++){
                                moveTo = random.nextInt(rowCount);
                            }
                            cursor.moveToPosition(moveTo);
                            webId = cursor.getString(1);

                            switch (language){
                                case "zh":
                                    switch (country){
                                        case "TW":
                                            detail = cursor.getString(5);
                                            break;
                                        case "CN":
                                            detail = cursor.getString(6);
                                            break;
                                        default:
                                            detail = cursor.getString(4);
                                            break;
                                    }
                                    break;
                                case "ja":
                                    detail = cursor.getString(7);
                                    break;
                                default:
                                    detail = cursor.getString(4);
                                    break;
                            }
                        }
                        break;
                }

                // Detail and webId are stored before the listener is told, so anything reading
                // AppState after loadTracks sees the new values.
                AppState.setPlaylistTitle(detail);
                // Joins the card code and the web id with a comma and a space; for example, code
                // "b" with id "x1" gives "b, x1".
                AppState.setDeviceId(codes.get(selectedIndex) + ", " +webId);
                // The progress dialog is shown before loadTracks runs, and nothing in this class
                // hides it again.
                AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                AppState.getProgressDialog(context).show();
                listener.loadTracks(1, webId, selectedIndex);

            } catch (SQLiteException e) {
                // A database error skips the AppState updates, the dialog and loadTracks, so the
                // tap has no visible effect.
                e.printStackTrace();
            } finally {
                // Runs on every path, including after an exception, so the cursor from this call's
                // query is released.
                if(cursor != null){
                    cursor.close();
                }
            }
        }
    }
}
