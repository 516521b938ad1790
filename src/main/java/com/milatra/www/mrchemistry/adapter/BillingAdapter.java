/*
 * Lists purchasable products, one row per sku read from the goods_data table, and handles the buy
 * button on each row. The constructor reads the skus, then asks
 * AppState.getMainData(context).queryItems for their details. Its callback fills the title, price
 * and description lists and calls refreshCounts, which tallies "1" and "2" entries from
 * AppState.getDescriptions(). Binding shows rows 0 and 1 as buyable or turned off, depending on
 * whether their tally has reached 20. A buy tap takes one of two paths set by the "isproof" pref:
 * either AppState.showAlert with a one-second guard per row, or a check-email dialog whose resend
 * button is locked for ten minutes after the time stored in "savetime".
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.billing.BillingHelper;
import com.milatra.www.mrchemistry.billing.BillingResult;
import com.milatra.www.mrchemistry.billing.ProductResult;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingAdapter extends RecyclerView.Adapter {
    /**
     * Set on each non-proof buy tap to the stored "savetime" plus ten minutes; the resend button
     * stays locked until currentTime passes it.
     */
    private Date expiryTime;
    /**
     * Used both to parse "savetime" and to write it after a resend, so the stored text always
     * matches this pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
    private Context context;
    /**
     * titles, priceTexts and descriptions stay empty until the product query succeeds, while skus
     * is filled synchronously, so rows can exist before their texts do.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> priceTexts = new ArrayList<>();
    private ArrayList<String> descriptions = new ArrayList<>();
    private ArrayList<String> skus = new ArrayList<>();
    /**
     * Counts of "1" and "2" entries in AppState.getDescriptions(); a count of 20 or more turns row
     * 0 or row 1 off.
     */
    private int firstTypeCount = 0;
    private int secondTypeCount = 0;
    /**
     * Time of the latest non-proof buy tap, compared with expiryTime by the resend button and by
     * the dialog's show listener.
     */
    private Date currentTime;
    /**
     * Per-row tap guards: set when a proof-mode buy tap acts, and cleared by a Handler 1000 ms
     * later, so further taps within that second are ignored.
     */
    private boolean firstPending = false;
    private boolean secondPending = false;

    /**
     * loadItems runs at once, so getItemCount already reports the skus while the product details
     * are still being fetched.
     */
    public BillingAdapter(Context context) {
        this.context = context;
        loadItems ();
    }

    private void loadItems() {
        // Only the mg_sku column is read; the order of the cursor rows decides the order of the
        // rows on screen.
        Cursor cursor = DbOperations.queryColumns ( "goods_data", new String[] { "mg_sku" });
        try {
            // A null or empty cursor leaves skus empty, and queryItems is then called with an
            // empty list.
            if (cursor != null && cursor.moveToFirst ()) {
                do {
                    skus.add ( cursor.getString ( 0 ) );
                } while (cursor.moveToNext ());
            }
            // The callback fills titles, priceTexts and descriptions in sku order, so index i of every
            // list refers to skus.get(i). The cursor is closed in finally, which is fine because
            // the skus are already copied.
            AppState.getMainData ( context ).queryItems ( true, skus, new BillingHelper.DataCallback () {
                @Override
                public void onQueryFinished(BillingResult result, ProductResult productResult) {
                    // On a failed query the text lists stay empty, so bindBillingItem never fills
                    // any row and nothing retries.
                    if (!result.isFailure ()) {
                        int size = skus.size ();
                        for (int i = 0; i < size; i++) {
                            StringBuilder stringBuilder = new StringBuilder ( productResult.getDetails ( skus.get ( i ) ).getTitle () );
                            int length = stringBuilder.length ();
                            // Cut the product title down to its display length
                            if (i == 0) {
                                if (AppState.getLocaleLanguage ().equals ( "zh" )) {
                                    stringBuilder.delete ( 10, length );
                                } else {
                                    stringBuilder.delete ( 19, length );
                                }
                            } else {
                                if (AppState.getLocaleLanguage ().equals ( "zh" )) {
                                    stringBuilder.delete ( 10, length );
                                } else {
                                    stringBuilder.delete ( 18, length );
                                }
                            }
                            titles.add ( stringBuilder.toString () );
                            stringBuilder = new StringBuilder ( productResult.getDetails ( skus.get ( i ) ).getPrice () );
                            // Puts a line break after the first character, so a price such as
                            // "$1.99" shows the symbol above the amount; the price must not be
                            // empty, or insert(1) throws.
                            stringBuilder.insert ( 1, "\n" );
                            priceTexts.add ( stringBuilder.toString () );
                            descriptions.add ( productResult.getDetails ( skus.get ( i ) ).getDescription () );
                        }
                        // refreshCounts recounts the tallies and notifies the list, so the rows
                        // redraw with the new texts and their buy state.
                        refreshCounts ();
                        notifyDataSetChanged ();
                    }
                }
            } );
        } catch (SQLException sqlException) {
            // The exception is only printed; any skus read before it stay in the list.
            sqlException.printStackTrace ();
        } finally {
            if (cursor != null) {
                cursor.close ();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts skus rather than titles, which is why bindBillingItem has to check for empty
        // titles.
        return skus.size ();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder ( viewGroup, i );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindBillingItem ( (BillingViewHolder) viewHolder, i );
    }

    /**
     * Only positions 0 and 1 get their bar and images set; any other position receives only its
     * texts.
     */
    public void bindBillingItem(BillingViewHolder viewHolder, int i) {
        // Before the details arrive, the holder keeps the images and texts of its layout.
        if (titles.size () != 0) {
            viewHolder.titleView.setText ( titles.get ( i ) );
            viewHolder.priceView.setText ( priceTexts.get ( i ) );
            viewHolder.contentView.setText ( descriptions.get ( i ) );
            // Example: a firstTypeCount of 19 hides the bar and shows the buy images; 20 or more
            // shows the bar and the off images.
            if (i == 0 && firstTypeCount < 20) {
                viewHolder.barView.setVisibility ( View.INVISIBLE );
                viewHolder.photoView.setImageResource ( R.drawable.buy_60_v1_1 );
                viewHolder.buyButton.setImageResource ( R.drawable.buyit_v1_1 );
            } else if (i == 0 && firstTypeCount >= 20) {
                viewHolder.barView.setVisibility ( View.VISIBLE );
                viewHolder.buyButton.setImageResource ( R.drawable.buyit_off_v1_1 );
                viewHolder.photoView.setImageResource ( R.drawable.buy_off_v1_1 );
            }
            if (i == 1 && secondTypeCount < 20) {
                viewHolder.barView.setVisibility ( View.INVISIBLE );
                viewHolder.photoView.setImageResource ( R.drawable.buy_90_v1_1 );
                viewHolder.buyButton.setImageResource ( R.drawable.buyit_v1_1 );
            } else if (i == 1 && secondTypeCount >= 20) {
                viewHolder.barView.setVisibility ( View.VISIBLE );
                viewHolder.buyButton.setImageResource ( R.drawable.buyit_off_v1_1 );
                viewHolder.photoView.setImageResource ( R.drawable.buy_off_v1_1 );
            }
        }
    }

    public BillingViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the inflated row to the parent itself.
        View layoutView = LayoutInflater.from ( context ).inflate ( R.layout.billing_item_layout, viewGroup, false );
        return new BillingViewHolder ( layoutView );
    }

    /**
     * Resets both tallies before counting, so repeated calls do not add up. Example:
     * ["1","2","1","3"] gives first 2 and second 1, and "3" is ignored. Entries must be non-null,
     * since a switch on a null String throws.
     */
    public void refreshCounts() {
        firstTypeCount = 0;
        secondTypeCount = 0;
        List<String> types = AppState.getDescriptions ();
        int size = types.size ();
        for (int i = 0; i < size; i++) {
            switch (types.get ( i )) {
                case "1":
                    firstTypeCount++;
                    break;
                case "2":
                    secondTypeCount++;
                    break;
            }
        }
        notifyDataSetChanged ();
    }

    /**
     * Inner (non-static) class, so the click handler reads and writes the adapter's tallies,
     * pending flags, skus and context directly.
     */
    class BillingViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView priceView;
        private TextView contentView;
        private ImageView buyButton;
        private ImageView photoView;
        private View barView;

        public BillingViewHolder(View view) {
            super ( view );
            titleView = (TextView) view.findViewById ( R.id.txtItemTitleInBilling );
            priceView = (TextView) view.findViewById ( R.id.txtPriceInBilling );
            contentView = (TextView) view.findViewById ( R.id.txtContentInBilling );
            buyButton = (ImageView) view.findViewById ( R.id.imgvBuyInBilling );
            photoView = (ImageView) view.findViewById ( R.id.imgvItemPhotoInBilling );
            barView = view.findViewById ( R.id.vBarInBilling );
            buyButton.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick(View view) {
                    if (AppContext.getBooleanPref ( "isproof" )) {
                        // getAdapterPosition returns -1 while the list is being laid out; that
                        // matches neither case, so the tap does nothing.
                        switch (getAdapterPosition ()) {
                            case 0:
                                // Acts only while the row's tally is below 20 and no tap on this
                                // row has acted within the last second.
                                if (firstTypeCount < 20 && !firstPending) {
                                    firstPending = true;
                                    AppState.showAlert ( context, skus.get ( getAdapterPosition () ), "none" );
                                    // The Handler is created on the thread running the click, so
                                    // the flag reset runs on that same thread after 1000 ms.
                                    new Handler ().postDelayed ( new Runnable () {
                                        @Override
                                        public void run() {
                                            firstPending = false;
                                        }
                                    }, 1000 );
                                }
                                break;
                            case 1:
                                if (secondTypeCount < 20 && !secondPending) {
                                    secondPending = true;
                                    AppState.showAlert ( context, skus.get ( getAdapterPosition () ), "none" );
                                    new Handler ().postDelayed ( new Runnable () {
                                        @Override
                                        public void run() {
                                            secondPending = false;
                                        }
                                    }, 1000 );
                                }
                                break;
                        }
                    } else {
                        // "savetime" holds the time of the last successful resend, written in
                        // onSuccess below.
                        final String savedTime = AppContext.getStringPref ( "savetime" );
                        try {
                            // When savedTime is empty or cannot be parsed, the times keep their
                            // earlier values and may be null; the checks below test isEmpty first,
                            // so with an empty savedTime they never read those times.
                            expiryTime = dateFormat.parse ( savedTime );
                            Calendar calendar = Calendar.getInstance ();
                            currentTime = calendar.getTime ();
                            // Example: a savetime of 10:00:00 gives an expiryTime of 10:10:00, so
                            // a tap at 10:05 finds the resend locked and a tap at 10:11 finds it
                            // open.
                            calendar.setTime ( expiryTime );
                            calendar.add ( Calendar.MINUTE, 10 );
                            expiryTime = calendar.getTime ();
                        } catch (ParseException parseError) {
                            parseError.printStackTrace ();
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder ( context );
                        // The message is the check-email text followed by the stored user email.
                        builder.setMessage ( context.getResources ().getString ( R.string.menu_check_email )
                                + "\nEmail: " + AppContext.getStringPref ( "useremail" ) ).setPositiveButton (
                                R.string.ok, new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Setting the dialog's private showing flag lets the button close it
                                        try {
                                            Field field = dialog.getClass ().getSuperclass ().getDeclaredField (
                                                    "mShowing" );
                                            field.setAccessible ( true );
                                            field.set ( dialog, true );
                                        } catch (Exception reflectError) {
                                            reflectError.printStackTrace ();
                                        }
                                    }
                                } ).setNegativeButton ( R.string.menu_resend_email,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // currentTime was taken at the buy tap, not at this press,
                                        // so a dialog left open past the ten minutes still counts
                                        // as locked until it is reopened.
                                        if (savedTime.isEmpty () || currentTime.after ( expiryTime )) {
                                            RequestParams.buildAccountIdParams ( AppContext.getStringPref ( "useremail" ) );
                                            ((MainActivity) context).getLayoutContainer ().getVolleyManager ().post (
                                                    "resend", "https://www.app.example/mobile_api/SendNewVerifyToMember_v1.php", new ApiCallback () {
                                                        @Override
                                                        public void onError(String tag, VolleyError volleyError) {

                                                        }

                                                        @Override
                                                        public void onSuccess(String tag, String response) {
                                                            try {
                                                                JSONObject jsonResponse = new JSONObject ( response );
                                                                // getInt throws JSONException when "renew" is
                                                                // missing, which the catch below prints. Any value
                                                                // other than 1 does nothing.
                                                                int renewStatus = jsonResponse.getInt ( "renew" );
                                                                if (renewStatus == 1) {
                                                                    // Storing the current time starts a new ten-minute
                                                                    // lock on the next dialog.
                                                                    AppContext.putStringPref ( "savetime", dateFormat.format ( Calendar.getInstance ().getTime () ) );
                                                                    AlertDialog.Builder innerDialog = new AlertDialog.Builder ( context );
                                                                    innerDialog.setMessage ( R.string.menu_confirmation_email
                                                                    ).setPositiveButton ( R.string.ok, new DialogInterface.OnClickListener () {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                        }
                                                                    } );
                                                                    AlertDialog resendDialog = innerDialog.create ();
                                                                    resendDialog.show ();
                                                                }
                                                            } catch (JSONException jsonError) {
                                                                jsonError.printStackTrace ();
                                                            }
                                                        }
                                                    } );
                                        } else {
                                            // Clearing the private showing flag keeps the dialog open while the resend is locked
                                            try {
                                                Field field = dialog.getClass ().getSuperclass ().getDeclaredField (
                                                        "mShowing" );
                                                field.setAccessible ( true );
                                                field.set ( dialog, false );
                                            } catch (Exception reflectError) {
                                                reflectError.printStackTrace ();
                                            }
                                        }
                                    }
                                } );
                        final AlertDialog alertDialog = builder.create ();
                        // The dialog's buttons exist only once it is shown, so the colour change
                        // has to wait for onShow.
                        alertDialog.setOnShowListener ( new DialogInterface.OnShowListener () {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Greys the resend button only when a savetime exists and the tap
                                // came before expiryTime, which is the same case that keeps it
                                // locked.
                                if (!savedTime.isEmpty () && currentTime.before ( expiryTime )) {
                                    alertDialog.getButton ( AlertDialog.BUTTON_NEGATIVE ).setTextColor ( Color.parseColor ( "#8A8A8A" ) );
                                }
                            }
                        } );
                        alertDialog.show ();
                    }
                }
            } );
        }
    }
}
