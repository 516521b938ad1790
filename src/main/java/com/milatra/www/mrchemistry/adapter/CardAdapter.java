/*
 * Shows one row per card from AppState's parallel per-position lists, plus a trailing buy row, and
 * turns taps on a row into card actions. bindCard sets each row's look from per-position flags and
 * image lists. The inner holder's click handler stores the tapped row in the shared
 * selectedPosition and opens a clean, edit or billing dialog, or starts loading tracks. Expiry
 * checks compare the adapter's midnight-truncated today against each card's date string from
 * AppState.getRatings(), and dialog results go to the CardListView listener. When the "isproof"
 * preference is false, a tap instead opens an email-check dialog whose resend button is held back
 * for ten minutes after the stored send time.
 */
package com.milatra.www.mrchemistry.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.CardListView;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
    private Context context;
    private ImageLoader imageLoader;
    private CardViewHolder holder;
    /**
     * Row of the last accepted tap, set in onClick before any dialog opens. Every dialog callback
     * reads this field when its button is pressed, not when the dialog was built.
     */
    private int selectedPosition;
    private Calendar calendar = Calendar.getInstance();
    /**
     * DateFormat.parse(String) reads from the start of the text and ignores the rest, so this
     * date-only format also accepts a full date-time string and yields midnight of that day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Holds the construction time until the constructor truncates it to midnight. It is never
     * refreshed afterwards, so all expiry checks use the day the adapter was built.
     */
    private Date today = calendar.getTime();
    /**
     * Shared between onClick and the dialog callbacks it creates. They are assigned only when the
     * "savetime" preference parses, so on a parse failure they keep whatever an earlier tap left.
     */
    private Date emailResendTime = null, currentTime = null;
    private CardListView cardListener;

    public CardAdapter(Context context, CardListView listener, String url) {
        this.context = context;
        this.cardListener = listener;
        try {
            // Formatting and re-parsing drops the time of day. An adapter built at 14:35 gets
            // today at 00:00 of the same day, so card dates are compared against the start of the
            // current day.
            today = dateFormat.parse(dateFormat.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The context must be a MainActivity, or the cast throws ClassCastException. Image loading
        // for all NetworkImageViews goes through this shared Volley ImageLoader.
        imageLoader = ((MainActivity) context).getLayoutContainer().getVolleyManager().getImageLoader();
        ((MainActivity) context).getLayoutContainer().loadCards();
    }

    /**
     * INVISIBLE rather than GONE keeps the four thumbnails' space in the layout, so the row keeps
     * its size whether they show or not.
     */
    private void setImagesVisibility(boolean value, CardViewHolder cardHolder) {
        if (value) {
            cardHolder.smallImage1.setVisibility(View.VISIBLE);
            cardHolder.smallImage2.setVisibility(View.VISIBLE);
            cardHolder.smallImage3.setVisibility(View.VISIBLE);
            cardHolder.smallImage4.setVisibility(View.VISIBLE);
        } else {
            cardHolder.smallImage1.setVisibility(View.INVISIBLE);
            cardHolder.smallImage2.setVisibility(View.INVISIBLE);
            cardHolder.smallImage3.setVisibility(View.INVISIBLE);
            cardHolder.smallImage4.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row exists only when there is at least one card. With 3 card ids the count is
        // 4, and position 3 is the buy row; with no cards, not even the buy row is shown.
        return AppState.getCardIds().size() == 0 ? 0 : AppState.getCardIds().size() + 1;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCardHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        bindCard(cardViewHolder, i);
    }

    public void bindCard(final CardViewHolder cardHolder, final int position) {

        // The last row only shows the buy button
        if (getItemCount() - 1 == position) {
            cardHolder.buyImage.setVisibility(View.VISIBLE);
        } else {
            // For card rows every AppState list is indexed directly by position, so each list must
            // have at least as many entries as getCardIds().
            cardHolder.buyImage.setVisibility(View.GONE);

            cardHolder.title.setText(AppState.getCardNames().get(position));
            // Shows stored count over capacity, for example "3/10".
            cardHolder.counts.setText(AppState.getCardSongCounts().get(position) + "/" + AppState.getCardCapacities().get(position));
            // Reset on every bind because holders are recycled between rows; the branches below
            // then set the drawable they need.
            cardHolder.baseImage.setImageResource(R.drawable.none);

            // A card counts as expired only once today's midnight is after its full date-time. A
            // card that ends at 09:00 on day D gets no shadow on day D, because today is then D at
            // 00:00.
            if (today.after(cardHolder.getCardDate(position, true))) cardHolder.shadowView.setVisibility(View.VISIBLE);
            else cardHolder.shadowView.setVisibility(View.GONE);

            // An empty card shows the placeholder base drawable. Passing "" clears any image a
            // recycled holder still had in bigImage.
            if (AppState.getEmptyCards().get(position)) {
                cardHolder.baseImage.setImageResource(R.drawable.collec_card_v1_2);
                cardHolder.favoriteImage.setVisibility(View.INVISIBLE);
                setImagesVisibility(false, cardHolder);
                cardHolder.bigImage.setImageUrl("", imageLoader);
            } else {
                // A single-channel card shows one large image from getImagePaths() and the
                // favorite icon, with the thumbnails hidden.
                if (AppState.getSingleChannelCards().get(position)) {
                    setImagesVisibility(false, cardHolder);
                    cardHolder.favoriteImage.setVisibility(View.VISIBLE);
                    cardHolder.bigImage.setImageUrl(AppState.getImagePaths().get(position), imageLoader);
                } else {
                    cardHolder.baseImage.setImageResource(R.drawable.none);
                    cardHolder.favoriteImage.setVisibility(View.INVISIBLE);

                    // Any other card fills the four thumbnails from four different lists at the
                    // same position and clears the big image.
                    setImagesVisibility(true, cardHolder);
                    cardHolder.bigImage.setImageUrl("", imageLoader);
                    cardHolder.smallImage1.setImageUrl(AppState.getImagePaths().get(position), imageLoader);
                    cardHolder.smallImage2.setImageUrl(AppState.getThumbnails().get(position), imageLoader);
                    cardHolder.smallImage3.setImageUrl(AppState.getTags().get(position), imageLoader);
                    cardHolder.smallImage4.setImageUrl(AppState.getCategories().get(position), imageLoader);
                }
            }

            // The badge marks rows in getSelectedIds(). The same set makes onClick ignore taps on
            // those rows.
            if (AppState.getSelectedIds().contains(position)) cardHolder.longingBadge.setVisibility(View.VISIBLE);
            else cardHolder.longingBadge.setVisibility(View.GONE);
        }
    }

    public CardViewHolder createCardHolder(ViewGroup viewGroup, int i) {
        // Only the most recently created holder is kept, and editCurrentCard uses it. The dialog
        // it opens reads the adapter-wide selectedPosition, not that holder's row.
        holder = new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.item_g_f_layout, viewGroup, false));
        return holder;
    }

    public void editCurrentCard() {
        holder.showEditDialog();
    }

    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView favoriteImage, buyImage, editImage,baseImage;
        private TextView title, counts,longingBadge;
        private NetworkImageView bigImage, smallImage1, smallImage2, smallImage3, smallImage4;
        private View shadowView;

        /**
         * Binds the row's views and routes taps on the big image, favorite, edit and buy views to
         * this holder's onClick.
         */
        public CardViewHolder(View view) {
            super(view);
            this.baseImage = (ImageView) view.findViewById(R.id.imgvBaseInGF);
            this.favoriteImage = (ImageView) view.findViewById(R.id.imgvFavoriteInGF);
            this.editImage = (ImageView) view.findViewById(R.id.imgvEditInGF);
            this.buyImage = (ImageView) view.findViewById(R.id.imgvBuyInGF);
            this.bigImage = (NetworkImageView) view.findViewById(R.id.imgvBigInGF);
            this.smallImage1 = (NetworkImageView) view.findViewById(R.id.imgvSmall1InGF);
            this.smallImage2 = (NetworkImageView) view.findViewById(R.id.imgvSmall2InGF);
            this.smallImage3 = (NetworkImageView) view.findViewById(R.id.imgvSmall3InGF);
            this.smallImage4 = (NetworkImageView) view.findViewById(R.id.imgvSmall4InGF);
            this.title = (TextView) view.findViewById(R.id.txtTitleInGF);
            this.counts = (TextView) view.findViewById(R.id.txtCountsInGF);
            this.longingBadge = (TextView) view.findViewById(R.id.txtLongingInGF);
            this.shadowView = view.findViewById(R.id.vShadowInGF);

            // Shown by NetworkImageView when a load fails.
            this.bigImage.setErrorImageResId(R.drawable.nopicture_v1_2);
            this.smallImage1.setErrorImageResId(R.drawable.nopicture_v1_2);
            this.smallImage2.setErrorImageResId(R.drawable.nopicture_v1_2);
            this.smallImage3.setErrorImageResId((R.drawable.nopicture_v1_2));
            this.smallImage4.setErrorImageResId((R.drawable.nopicture_v1_2));

            this.bigImage.setOnClickListener(this);
            this.favoriteImage.setOnClickListener(this);
            this.editImage.setOnClickListener(this);
            this.buyImage.setOnClickListener(this);
            this.title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        /**
         * On OK, saves the row under its current unchanged name with false as the last argument.
         * The edit dialog passes the typed name and true.
         */
        void showCleanDialog() {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.menu_clean_card)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cardListener.saveCard(selectedPosition, AppState.getCardNames().get(selectedPosition), false);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .create().show();
        }

        /**
         * Starts from midnight of the card's day and goes back whole days. For a card ending on
         * day D at 15:00, days = 3 gives D−3 at 00:00, which can equal today exactly.
         */
        Date getDateDaysAgo(int position, int days) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getCardDate(position, false));
            calendar.add(Calendar.DAY_OF_MONTH, -days);
            return calendar.getTime();
        }

        /**
         * With timecheck true the whole "yyyy-MM-dd HH:mm:ss" string is parsed. With false only
         * the date part is used, giving midnight. If the string does not parse, the stack trace is
         * printed and null is returned.
         */
        Date getCardDate(int position, boolean timecheck) {
            Date get_date = null;
            String data = AppState.getRatings().get(position);
            try {
                if (timecheck) get_date = dateTimeFormat.parse(data);
                else get_date = dateFormat.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return get_date;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() returns -1 (NO_POSITION) while the row is not bound to an
            // adapter position, and such taps are dropped.
            if (getAdapterPosition() >= 0) {
                // Only with "isproof" set do taps reach the card actions; otherwise the
                // email-check dialog below is shown.
                if (AppContext.getBooleanPref("isproof")) {
                    selectedPosition = getAdapterPosition();

                    // Only the presence of an active network is checked. A null NetworkInfo means
                    // none, and the tap ends with a non-cancelable notice.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork == null) {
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
                        // Taps on rows already in getSelectedIds() do nothing, the buy row
                        // included if its position is in the set.
                        if (!AppState.getSelectedIds().contains(selectedPosition)) {
                            switch (v.getId()) {
                                case R.id.imgvBigInGF:
                                    showBillingDialog();
                                    break;
                                case R.id.imgvFavoriteInGF:
                                    // Favorite and edit act only on cards that are not expired by
                                    // the same test bindCard uses for the shadow.
                                    if (!today.after(getCardDate(selectedPosition, true))) showCleanDialog();
                                    break;
                                case R.id.imgvEditInGF:
                                    if (!today.after(getCardDate(selectedPosition, true))) showEditDialog();
                                    break;
                                case R.id.imgvBuyInGF:
                                    // Sends 2 to the listener for the buy row; control then falls
                                    // into default, which only breaks.
                                    cardListener.setPosition(2);
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // Time of the last successful resend, written by onSuccess below.
                    final String savedTime = AppContext.getStringPref("savetime");

                    try {
                        emailResendTime = dateTimeFormat.parse(savedTime);
                        Calendar resendCalendar = Calendar.getInstance();
                        currentTime = resendCalendar.getTime();
                        resendCalendar.setTime(emailResendTime);
                        resendCalendar.add(Calendar.MINUTE, 10);
                        emailResendTime = resendCalendar.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The message appends the stored user email so the user can see where the mail
                    // went.
                    String echeckmessage = context.getResources().getString(R.string.menu_check_email) + "\nEmail: " + AppContext.getStringPref("useremail");

                    builder.setMessage(echeckmessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // Let the dialog be dismissed again
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        // Restores the flag a too-early resend click may have
                                        // cleared, so OK closes the dialog even after such a
                                        // click.
                                        field.setAccessible(true);
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.menu_resend_email, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Resending is allowed when nothing was ever stored or the
                                    // window has passed. The isEmpty check short-circuits, so the
                                    // date fields are not read in that case.
                                    if (savedTime.isEmpty() || currentTime.after(emailResendTime)) {
                                        // Called with the stored email before the post, which is
                                        // sent with the tag "resend".
                                        RequestParams.buildAccountIdParams(AppContext.getStringPref("useremail"));
                                        ((MainActivity) context).getLayoutContainer().getVolleyManager().post("resend", "https://www.appserver.example/mobile_api/SendNewVerifyToMember_v1.php", new ApiCallback() {
                                            @Override
                                            public void onSuccess(String tag, String response) {
                                                try {
                                                    JSONObject jObj = new JSONObject(response);
                                                    // Only renew == 1 counts as success; other values do
                                                    // nothing. getInt throws JSONException when the key
                                                    // is missing, and that is only printed.
                                                    int resend = jObj.getInt("renew");
                                                    if (resend == 1) {
                                                        // Storing the current time restarts the ten-minute
                                                        // window for the next dialog.
                                                        AppContext.putStringPref("savetime", dateTimeFormat.format(Calendar.getInstance().getTime()));
                                                        new AlertDialog.Builder(context)
                                                                .setMessage(R.string.menu_confirmation_email)
                                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                                    }
                                                                })
                                                                .create().show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(String tag, VolleyError error) {

                                            }
                                        });
                                    } else {
                                        try {
                                            // Too soon to resend: keep the dialog open
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    final AlertDialog dialog = builder.create();
                    // Inside the window, only the text color of the resend button is greyed; the
                    // button stays enabled, and its click handler does the real check.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The same window test as the resend handler, inverted, so the grey
                            // color and the blocked click always agree.
                            if ((!savedTime.isEmpty()) && (currentTime.before(emailResendTime))) {
                                Button btnHelpBuy = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                                btnHelpBuy.setTextColor(Color.parseColor("#8A8A8A"));
                            }
                        }
                    });
                    dialog.show();
                }
            }
        }

        void showEditDialog() {
            // The edit-dialog flag stays true while this dialog is open. The dialog cannot be cancelled,
            // so one of the two buttons always resets it.
            AppState.setCardEditDialogOpen(true);
            // Inflated with a null parent because AlertDialog.setView attaches the view itself.
            View dialogView = LayoutInflater.from(context).inflate(R.layout.view_pager_layout,null);
            // The dialog's own counts view; the holder's counts stays the row's.
            TextView dialogCounts = (TextView) dialogView.findViewById(R.id.txtCardCounts);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edtCardTitle);
            editText.setText(AppState.getCardNames().get(selectedPosition));
            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerInViewPage);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
            // The nested grid gets the listener, the selected row and the dialog's counts view,
            // not the row's.
            recyclerView.setAdapter(new CardEditAdapter(context,cardListener,selectedPosition,dialogCounts));
            new AlertDialog.Builder(context)
                    .setTitle(R.string.card_edit_title)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.merge_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding the row to getSelectedIds() makes it show the badge when
                            // rebound and makes onClick ignore further taps on it.
                            AppState.getSelectedIds().add(selectedPosition);
                            AppState.setCardEditDialogOpen(false);
                            cardListener.saveCard(selectedPosition, editText.getText().toString(), true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppState.setCardEditDialogOpen(false);
                            // Cancel only resets the flag and asks the listener to clear its
                            // selection; the typed name is discarded.
                            cardListener.clearSelection();
                        }
                    }).create().show();
        }

        /**
         * Chooses between three cases by days left. Past the card's date-time, it offers renewal.
         * From 7 days before through the last day, it shows a reminder with the count. Earlier
         * than that, it opens the card directly.
         */
        void showBillingDialog() {
            if (today.after(getCardDate(selectedPosition, true))) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.billing_expired)
                        .setPositiveButton(R.string.billing_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The SKU is looked up from the row's description, and the row's
                                // order id is passed along.
                                AppState.showAlert(context, cardListener.findSkuByType(AppState.getDescriptions().get(selectedPosition)), AppState.getCardOrderIds().get(selectedPosition));
                            }
                        })
                        .setNegativeButton(R.string.billing_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create().show();

            } else if (today.after(getDateDaysAgo(selectedPosition, 8))) {
                // Reached only when today is after midnight eight days before the card's day and
                // not after its date-time, so today falls on one of D−7 … D at 00:00. Each test
                // below matches one of those midnights exactly.
                String msg = null;
                // Example: a card ending on day D at 15:00, tapped on day D−3, skips 7, 6, 5 and 4
                // and matches at 3.
                if (today.compareTo(getDateDaysAgo(selectedPosition, 7)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 7 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 6)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 6 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 5)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 5 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 4)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 4 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 3)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 3 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 2)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 2 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 1)) == 0) {
                    msg = context.getString(R.string.billing_due_1st) + " 1 " + context.getString(R.string.billing_due_2nd);
                } else if (today.compareTo(getDateDaysAgo(selectedPosition, 0)) == 0) {
                    // On the card's own day today equals D at 00:00, which is not after its
                    // date-time, so the days = 0 case applies.
                    msg = context.getString(R.string.billing_due_today);
                }

                // msg stays null if none of the eight exact comparisons matched.
                new AlertDialog.Builder(context)
                        .setMessage(msg)
                        .setPositiveButton(R.string.billing_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlike the expired case, this call also receives the listener
                                // and the row position.
                                AppState.showDialogWithCallback(context, cardListener.findSkuByType(AppState.getDescriptions().get(selectedPosition)), AppState.getCardOrderIds().get(selectedPosition), cardListener, selectedPosition);
                            }
                        }).setNegativeButton(R.string.billing_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Declining the reminder still opens the card as in the far-off case:
                            // tracks for a non-empty card, the edit dialog for an empty one.
                            if (!AppState.getEmptyCards().get(selectedPosition)) {
                                // Track loading starts 400 ms after the click.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppState.setPlaylistTitle(AppState.getCardNames().get(selectedPosition));
                                        AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                                        AppState.getProgressDialog(context).show();
                                        // The row's title becomes the playlist title, the progress
                                        // dialog is shown, and the listener loads the card's
                                        // tracks with 2 as the first argument.
                                        cardListener.loadTracks(2, AppState.getCardIds().get(selectedPosition), selectedPosition);
                                    }
                                }, 400);
                            } else showEditDialog();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }).setCancelable(false).create().show();
            } else {
                // More than seven days left, so no billing prompt; a non-empty card loads its
                // tracks after the same 400 ms delay, and an empty one goes straight to editing.
                if (!AppState.getEmptyCards().get(selectedPosition)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppState.setPlaylistTitle(AppState.getCardNames().get(selectedPosition));
                            AppState.getProgressDialog(context).setMessage(context.getString(R.string.load));
                            AppState.getProgressDialog(context).show();
                            cardListener.loadTracks(2, AppState.getCardIds().get(selectedPosition), selectedPosition);
                        }
                    }, 400);
                } else showEditDialog();
            }
        }
    }
}
