/*
 * Shows one grid row per card from the shared AppState lists, plus one upgrade row at the end, and
 * turns taps on those rows into dialogs and listener calls. Binding reads each card's name,
 * counts, flags and expiry by adapter position, so every AppState list must stay index-aligned
 * with getCardIds. The card's expiry string is compared against today's date at midnight to dim
 * expired rows, block edits on them and show billing reminders in the last week before expiry.
 * Taps only act when the "isproof" preference is set and a network is active; otherwise a dialog
 * offers to resend a verification email, with a 10-minute cooldown. The clicked position is stored
 * in the adapter-wide selectedPosition, which every dialog callback reads later.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;
import com.milatra.www.mrchemistry.controller.CardListView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CardListAdapter extends RecyclerView.Adapter {
    private Context context;

    /**
     * Last holder built by createCardHolder, not the one that was tapped; editCurrentCard only
     * uses it as a way to call showEditDialog, which works on selectedPosition.
     */
    private CardViewHolder currentHolder;
    private CardListView listener;

    /**
     * Both formats use the default locale and are shared by binding, click handling and the resend
     * callback. The date-only one also parses the leading "yyyy-MM-dd" of a full date-time string,
     * because DateFormat.parse(String) ignores trailing text.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Starts as the current instant and is cut to local midnight in the constructor. It is never
     * refreshed, so an adapter kept past midnight keeps comparing against the day it was created.
     */
    private Date today = calendar.getTime();

    /**
     * Adapter-wide, not per holder: set on each accepted tap and read afterwards by every dialog
     * button, the edit dialog and the delayed track load.
     */
    private int selectedPosition;

    /**
     * Set in the unverified branch of onClick: checkTime is the tap time and expiryTime is the
     * stored send time plus 10 minutes. Both are read later by the resend button and the dialog's
     * show listener.
     */
    private Date expiryTime, checkTime;

    /**
     * The context must be a MainActivity, because the constructor casts it to reach the layout
     * container and load the cards.
     */
    public CardListAdapter(Context context, CardListView listener, String displayDate) {
        this.context = context;
        this.listener = listener;

        // Drop the time of day from today's date.
        try {
            // Formatting and reparsing with the date-only pattern drops hours, minutes and
            // seconds. today then equals the midnight values from getDateDaysBefore, which the
            // exact compareTo checks in handleCardTap depend on. If parsing fails, today keeps the
            // full current time.
            today = dateFormat.parse(dateFormat.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ((MainActivity) context).getLayoutContainer().loadCards();
    }

    @Override
    public int getItemCount() {
        // With n cards the list has n + 1 rows, and the last one is the upgrade row. With no cards
        // it returns 0, so the upgrade row is not shown on its own.
        return (AppState.getCardIds().size() == 0) ? 0 : AppState.getCardIds().size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    /**
     * Holders are recycled, so each branch sets visibility explicitly rather than relying on the
     * inflated defaults.
     */
    public void bindCard(CardViewHolder holder, int position) {
        // The last position is the upgrade row. All per-position lists below must line up with
        // getCardIds by index, or get(position) reads the wrong card.
        if (getItemCount() - 1 == position) {
            holder.titleText.setText(R.string.menu_upgrade);

            holder.favoriteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setVisibility(View.INVISIBLE);

        } else {
            // The favorite button is made visible here and then overridden just below by the
            // single-channel flag, so that flag alone decides whether it shows.
            holder.favoriteButton.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.VISIBLE);

            holder.titleText.setText(AppState.getCardNames().get(position));
            holder.countsText.setText(AppState.getCardSongCounts().get(position)
                    + "/" + AppState.getCardCapacities().get(position));
            /*********************************Favorite Button*****************************************/
            if (AppState.getSingleChannelCards().get(position)) {
                holder.favoriteButton.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteButton.setVisibility(View.INVISIBLE);
            }
            /*********************************Shadow View*********************************************/
            if (today.after(holder.parseCardDate(position, true))) {
                // The shadow marks an expired card: today's midnight is later than the card's full
                // date-time. A card that expires at any time today therefore stays undimmed for
                // the whole day.
                holder.shadowView.setVisibility(View.VISIBLE);
            } else {
                holder.shadowView.setVisibility(View.GONE);
            }
            /***********************************Text View*********************************************/
            if (AppState.getSelectedIds().contains(position)) {
                // For a position in selectedIds, which showEditDialog adds to on save, the title
                // and counts are swapped for longingText.
                holder.titleText.setVisibility(View.INVISIBLE);
                holder.countsText.setVisibility(View.INVISIBLE);

                holder.longingText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.countsText.setVisibility(View.VISIBLE);

                holder.longingText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every holder inflates the same layout; viewType is not used to pick a layout, which matches
     * the upgrade row being handled in bindCard.
     */
    public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {
        currentHolder = new CardViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_l_f_layout, parent, false));

        return currentHolder;
    }

    /**
     * Opens the edit dialog for whichever position was last stored in selectedPosition, using the
     * most recently created holder only to make the call.
     */
    public void editCurrentCard() {
        currentHolder.showEditDialog();
    }

    /**
     * Binds the row's views once and routes clicks on edit, favorite, title and counts through a
     * single onClick. The stored position is shared through the outer adapter.
     */
    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView editButton;
        private ImageView favoriteButton;
        private TextView countsText;
        private TextView titleText;
        private TextView longingText;
        private View shadowView;

        public CardViewHolder(View itemView) {
            super(itemView);

            editButton = (ImageView) itemView.findViewById(R.id.imgvEditInLF);
            favoriteButton = (ImageView) itemView.findViewById(R.id.imgvFavoriteInLF);
            countsText = (TextView) itemView.findViewById(R.id.txtCountsInLF);
            titleText = (TextView) itemView.findViewById(R.id.txtTitleInLF);
            longingText = (TextView) itemView.findViewById(R.id.txtLongingInLF);
            shadowView = itemView.findViewById(R.id.vShadowInLF);

            // Only these four views get the click listener; longingText and shadowView do not
            // respond to taps.
            editButton.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
            titleText.setOnClickListener(this);
            countsText.setOnClickListener(this);
        }

        /**
         * Asks for confirmation and then saves the card under its current name with false as the
         * last argument. showEditDialog uses true for that argument.
         */
        void confirmClean() {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.menu_clean_card)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // selectedPosition is read when OK is pressed, not when the dialog
                            // opened, so a tap on another row in between would change which card
                            // is saved.
                            listener.saveCard(selectedPosition,
                                    AppState.getCardNames().get(selectedPosition), false);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }

        /**
         * Reads the card's expiry string from getRatings at the same index as the other card
         * lists. On a parse failure it returns null after printing the stack trace.
         */
        Date parseCardDate(int position, boolean isDateTime) {
            String dateString = AppState.getRatings().get(position);
            Date date = null;
            try {
                if (isDateTime) {
                    // The full format is used for the expired check against today's midnight.
                    date = dateTimeFormat.parse(dateString);
                } else {
                    // The date-only format keeps just the leading day of the string, giving
                    // midnight of the expiry day.
                    date = dateFormat.parse(dateString);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return date;
        }

        /**
         * Returns midnight of the card's expiry day minus the given number of days. For example,
         * with expiry on day 20 and days = 5, it returns midnight of day 15.
         */
        Date getDateDaysBefore(int position, int days) {
            Calendar tempCalendar = Calendar.getInstance();
            Date cardDate = parseCardDate(position, false);
            tempCalendar.setTime(cardDate);
            tempCalendar.add(Calendar.DATE, -days);

            return tempCalendar.getTime();
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is negative (NO_POSITION) while the row is being removed or a
            // layout is pending, so such taps are ignored.
            if (getAdapterPosition() >= 0) {
                // Card actions only run when the "isproof" preference is true; otherwise the
                // verification-email dialog below is shown.
                if (AppContext.getBooleanPref("isproof")) {
                    selectedPosition = getAdapterPosition();
                    // Check Internet connection.
                    ConnectivityManager connMgr = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // No active network returns null here, and only an OK-only, non-cancelable
                    // notice is shown, so no action runs offline.
                    if (networkInfo == null){
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.caution_net_connect)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    } else {
                        switch(v.getId()) {
                            case R.id.imgvEditInLF:
                                // Edit and favorite do nothing on an expired card, using the same
                                // test that shows the shadow in bindCard.
                                if (!today.after(parseCardDate(selectedPosition, true))) {
                                    showEditDialog();
                                }
                                break;

                            case R.id.imgvFavoriteInLF:
                                if (!today.after(parseCardDate(selectedPosition, true))) {
                                    confirmClean();
                                }
                                break;

                            // Taps on title and counts behave the same.
                            case R.id.txtTitleInLF:
                                handleCardTap();
                                break;

                            case R.id.txtCountsInLF:
                                handleCardTap();
                                break;
                        }
                    }
                }
                else {
                    // The send time is stored with the full date-time pattern. An empty or
                    // unparsable value throws ParseException, which is caught, and expiryTime and
                    // checkTime then keep whatever they held before.
                    final String savedTime = AppContext.getStringPref("savetime");
                    try {
                        expiryTime = dateTimeFormat.parse(savedTime);
                        Calendar c = Calendar.getInstance();
                        checkTime = c.getTime();

                        c.setTime(expiryTime);

                        // The cooldown is 10 minutes from the stored send time. For example, a
                        // send at 12:00:00 gives an expiryTime of 12:10:00.
                        c.add(Calendar.MINUTE, 10);
                        expiryTime = c.getTime();

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.menu_check_email)
                            + "\nEmail: " + AppContext.getStringPref("useremail"))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close Dialog
                                    try {
                                        // Dialog.dismiss returns early while the private mShowing
                                        // field of Dialog (the superclass of AlertDialog) is
                                        // false. Setting it back to true here lets the button's
                                        // automatic dismiss close the dialog, even if an earlier
                                        // resend tap had cleared it.
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        // Let the dialog be dismissed
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.menu_resend_email, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resend is allowed when no send time is stored or the tap
                                    // came after the cooldown. The isEmpty check runs first, so
                                    // checkTime and expiryTime are not touched in that case.
                                    // checkTime is the time of the row tap, not the time this
                                    // button was pressed.
                                    if (savedTime.isEmpty() || checkTime.after(expiryTime)) {
                                        // Resend the verification email.
                                        RequestParams.buildAccountIdParams(
                                                AppContext.getStringPref("useremail"));
                                        ((MainActivity) context).getLayoutContainer().getVolleyManager()
                                                .post("resend", "https://api.service.example/mobile/SendNewVerifyToMember_v1.php", new ApiCallback() {


                                                    @Override
                                                    public void onError(String requestName, VolleyError error) {

                                                    }

                                                    @Override
                                                    public void onSuccess(String requestName, String response) {
                                                        try {
                                                            JSONObject mData = new JSONObject(response);
                                                            // Only a renew value of 1 restarts the cooldown by
                                                            // storing the current time and confirms to the user.
                                                            // A missing key throws JSONException, which is
                                                            // caught, and errors from the request are ignored.
                                                            if (mData.getInt("renew") == 1) {
                                                                AppContext.putStringPref("savetime",
                                                                        dateTimeFormat.format(Calendar.getInstance().getTime()));

                                                                new AlertDialog.Builder(context)
                                                                        .setMessage(R.string.menu_confirmation_email)
                                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {

                                                                            }
                                                                        }).create().show();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Keep the dialog open
                                        try {
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            // Clearing mShowing makes the automatic dismiss that
                                            // follows this click a no-op, so the dialog stays open
                                            // during the cooldown.
                                            field.set(dialog, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    final AlertDialog dlgInActive = builder.create();
                    dlgInActive.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            // During the cooldown the resend button is greyed out, but it stays
                            // enabled; the check in its click handler is what blocks the request.
                            if (!savedTime.isEmpty() && checkTime.before(expiryTime)) {
                                dlgInActive.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#8A8A8A"));
                            }
                        }
                    });
                    dlgInActive.show();
                }
            }
        }
        /**
         * Show Edit Dialog
         */
        void showEditDialog() {
            // The open flag is set before the dialog appears, and both buttons clear it. The
            // dialog is not cancelable, so back cannot close it and leave the flag set.
            AppState.setCardEditDialogOpen(true);

            View pagerLayout = LayoutInflater.from(context)
                    .inflate(R.layout.view_pager_layout, null);

            // Counts view of the edited item, in the dialog; the holder's countsText stays the
            // row's.
            TextView editCounts = (TextView) pagerLayout.findViewById(R.id.txtCardCounts);

            // Title input of the edited item.
            final EditText titleInput = (EditText) pagerLayout.findViewById(R.id.edtCardTitle);
            titleInput.setText(AppState.getCardNames().get(selectedPosition));

            RecyclerView recyclerLetter = (RecyclerView) pagerLayout.findViewById(R.id.recyclerInViewPage);
            recyclerLetter.setLayoutManager(new GridLayoutManager(context, 2));
            // The dialog's own counts view is handed to CardEditAdapter, so edits update the count
            // inside the dialog rather than the row's countsText.
            recyclerLetter.setAdapter(new CardEditAdapter(context, listener, selectedPosition, editCounts));

            // Create AlertDialog.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.card_edit_title).setView(pagerLayout).setCancelable(false)
                    .setPositiveButton(R.string.merge_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Add selectedIds int list after close AlertDialog.
                            AppState.getSelectedIds().add(selectedPosition);
                            AppState.setCardEditDialogOpen(false);
                            // selectedPosition is added to selectedIds before saving, so the next
                            // bind of that row shows longingText instead of the title and counts.
                            listener.saveCard(selectedPosition, titleInput.getText().toString(), true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel clears the open flag and the listener's selection without saving.
                    AppState.setCardEditDialogOpen(false);
                    listener.clearSelection();
                }
            }).create().show();

        }

        void handleCardTap() {
            // The upgrade row (the last position) skips all card handling and calls setPosition(2)
            // on the listener.
            if (selectedPosition != getItemCount() - 1) {
                // An expired card, checked with the same full date-time test as bindCard, only
                // offers the purchase alert for its SKU and order id.
                if(today.after(parseCardDate(selectedPosition, true))) {
                    new AlertDialog.Builder(context).setMessage(R.string.billing_expired)
                        .setPositiveButton(R.string.billing_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppState.showAlert(context,
                                        listener.findSkuByType(AppState.getDescriptions().get(selectedPosition)),
                                            AppState.getCardOrderIds().get(selectedPosition));
                            }
                        }).setNegativeButton(R.string.billing_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                } else if (today.after(getDateDaysBefore(selectedPosition, 8))) {
                    // This branch covers today from 7 days before the expiry day up to the expiry
                    // day itself, because "after" excludes the day exactly 8 days before. For
                    // whole-day values one of the eight checks below then matches; for example,
                    // expiry on day 20 and today on day 17 gives a message with " 3 ".
                    String billingMessage = null;
                    // compareTo == 0 needs exact equality, which works because today and
                    // getDateDaysBefore both hold local midnight.
                    if (today.compareTo(getDateDaysBefore(selectedPosition, 7)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 7 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 6)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 6 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 5)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 5 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 4)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 4 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 3)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 3 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 2)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 2 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 1)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_1st) + " 1 " +
                                context.getString(R.string.billing_due_2nd);
                    } else if (today.compareTo(getDateDaysBefore(selectedPosition, 0)) == 0) {
                        billingMessage = context.getString(R.string.billing_due_today);
                    }

                    // OK goes to the purchase flow with a callback and the position. Cancel falls
                    // through to the normal open-or-edit behaviour, the same as a card outside the
                    // reminder window.
                    new AlertDialog.Builder(context).setMessage(billingMessage)
                            .setPositiveButton(R.string.billing_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppState.showDialogWithCallback(context, listener.findSkuByType(AppState.getDescriptions().get(selectedPosition)),
                                            AppState.getCardOrderIds().get(selectedPosition), listener, selectedPosition);
                                }
                            }).setNegativeButton(R.string.billing_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A card with content loads its tracks; an empty card opens the
                                // edit dialog instead.
                                if (!AppState.getEmptyCards().get(selectedPosition)) {
                                    // The load runs 400 ms later on the main thread. It reads
                                    // selectedPosition when it runs, so the title, progress dialog
                                    // and loadTracks call all use the position current at that
                                    // moment.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppState.setPlaylistTitle(AppState.getCardNames().get(selectedPosition));
                                            AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                                            AppState.getProgressDialog(context).show();

                                            listener.loadTracks(2, AppState.getCardIds().get(selectedPosition), selectedPosition);
                                        }
                                    }, 400);
                                } else {
                                    showEditDialog();
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    }).setCancelable(false).create().show();

                } else {
                    // Same open-or-edit behaviour as the reminder's cancel button, for a card more
                    // than 7 days from expiry.
                    if (!AppState.getEmptyCards().get(selectedPosition)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppState.setPlaylistTitle(AppState.getCardNames().get(selectedPosition));
                                AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                                AppState.getProgressDialog(context).show();

                                listener.loadTracks(2, AppState.getCardIds().get(selectedPosition), selectedPosition);
                            }
                        }, 400);
                    } else {
                        showEditDialog();
                    }
                }
            } else {
                // setPosition(2) is the only action for the upgrade row; it needs neither a card
                // date nor list lookups.
                listener.setPosition(2);
            }
        }
    }
}
