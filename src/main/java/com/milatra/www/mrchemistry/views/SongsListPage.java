/*
 * Songs list screen that shows the card's songs in a RecyclerView and offers save, play-all and
 * shuffle-play actions. Both play actions read the data table, keep rows whose is_del is "0", put
 * their stids and x/y cells in AppState and load the first track into the player. Saving walks the
 * adapter's selected positions one request at a time. saveSongs sends the first, onSuccess sends
 * each next one, playIndex and songCount track the progress, and onError stops the chain. Each
 * item sent also writes its is_del flag into the local data row with the same stid.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.adapter.SongsListAdapter;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.util.ArrayList;
import java.util.Random;

public class SongsListPage extends ConstraintLayout implements View.OnClickListener, ApiCallback {

    private SongsListAdapter adapter;

    /**
     * Parallel lists: entry i of xValues, yValues and songIds describes one song, and the shuffle
     * swaps all three at the same positions.
     */
    ArrayList<Integer> xValues = new ArrayList<>();
    ArrayList<Integer> yValues = new ArrayList<>();
    private ArrayList<String> songIds = new ArrayList<>();

    /**
     * Shared by both play actions and closed in their finally blocks.
     */
    private Cursor cursor;
    /**
     * Holds the count of kept rows while playback is set up, and the selection count during a save
     * chain. onSuccess compares playIndex against it to know when to stop.
     */
    private int songCount = 0;
    /**
     * Position in adapter.getSelectedIds() of the item being saved. It is reset to 0 when a chain
     * ends, whether by success or by error.
     */
    private int playIndex = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerInSong);
        TextView txtBack = (TextView) findViewById(R.id.txtBackInSong);
        TextView txtSave = (TextView) findViewById(R.id.txtSave);
        ImageView imgvPlayAll = (ImageView) findViewById(R.id.imgvPlayAll);
        ImageView imgvPlayRandom = (ImageView) findViewById(R.id.imgvPlayRandom);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SongsListAdapter(getContext());
        recyclerView.setAdapter(adapter);

        txtBack.setOnClickListener(this);
        txtSave.setOnClickListener(this);
        imgvPlayAll.setOnClickListener(this);
        imgvPlayRandom.setOnClickListener(this);
    }

    public SongsListPage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtSave:
                saveSongs();
                break;
            case R.id.txtBackInSong:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;
            case R.id.imgvPlayRandom: {
                Random random = new Random();

                songIds.clear();
                xValues.clear();
                yValues.clear();
                AppState.setSelectedIndex(0);

                try {
                    // Rows come back ordered by stid ascending; the column positions 0 to 3 read
                    // below follow the order of this array.
                    cursor = DbOperations.queryColumnsOrdered("data", new String[]{"stid", "xx", "yy", "is_del"}, "stid ASC");

                    if (cursor != null && cursor.moveToFirst()) {
                        // getCount includes deleted rows. The loop advances the cursor once per
                        // row and keeps only rows whose is_del column is "0".
                        songCount = cursor.getCount();
                        for (int i = 0; i < songCount; i++) {
                            if (cursor.getString(3).equals("0")) {
                                songIds.add(cursor.getString(0));
                                xValues.add(Integer.parseInt(cursor.getString(1)));
                                yValues.add(Integer.parseInt(cursor.getString(2)));
                            }

                            cursor.moveToNext();
                        }
                    }

                    // Shuffle by swapping random pairs, keeping the three lists aligned
                    songCount = songIds.size();
                    // songCount random swaps are made, and a swap may pick the same index twice,
                    // which leaves the lists unchanged for that step. For example, with songs [a,
                    // b, c], the picks (0, 2) give [c, b, a].
                    for (int i = 0; i < songCount; i++) {
                        String name1;
                        String name2;
                        int id1;
                        int id2;
                        int index1;
                        int index2;
                        int playCount1;
                        int playCount2;

                        // nextInt throws for a bound of 0, but with no kept songs the loop body
                        // never runs.
                        index1 = random.nextInt(songCount);
                        index2 = random.nextInt(songCount);

                        name1 = songIds.get(index1);
                        name2 = songIds.get(index2);

                        id1 = xValues.get(index1);
                        id2 = xValues.get(index2);

                        playCount1 = yValues.get(index1);
                        playCount2 = yValues.get(index2);

                        songIds.set(index1, name2);
                        songIds.set(index2, name1);

                        xValues.set(index1, id2);
                        xValues.set(index2, id1);

                        yValues.set(index1, playCount2);
                        yValues.set(index2, playCount1);
                    }

                    // With no song kept, the playing list stays as it is.
                    if (songIds.isEmpty()) break;
                    AppState.setStids(songIds);
                    AppState.setTrackCells(xValues, yValues);
                    // Playback starts from entry 0, which after the shuffle is a random song.
                    AppState.setTrackIndex(0);

                    // In debug mode the player is made visible before the track loads.
                    if (AppState.isDebug()) {
                        ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().setPlayerVisible(true);
                    }

                    ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().loadTrack(songIds.get(AppState.getTrackIndex()), 0.0F);

                } catch (SQLiteException e) {
                    // A database error is printed and no track is loaded; the finally block still
                    // closes the cursor.
                    e.printStackTrace();
                } finally {
                    // The finally block also runs when the empty-list break leaves the try, so the
                    // cursor is closed on that path as well.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case R.id.imgvPlayAll:
                // Same steps as shuffle play without the swap loop, so the tracks play in
                // ascending stid order.
                songIds.clear();
                xValues.clear();
                yValues.clear();
                AppState.setSelectedIndex(0);

                try {
                    cursor = DbOperations.queryColumnsOrdered("data", new String[]{"stid", "xx", "yy", "is_del"}, "stid ASC");

                    if (cursor != null && cursor.moveToFirst()) {
                        songCount = cursor.getCount();
                        for (int i = 0; i < songCount; i++) {
                            if (cursor.getString(3).equals("0")) {
                                songIds.add(cursor.getString(0));
                                xValues.add(Integer.parseInt(cursor.getString(1)));
                                yValues.add(Integer.parseInt(cursor.getString(2)));
                            }

                            cursor.moveToNext();
                        }
                    }

                    if (songIds.isEmpty()) break;
                    AppState.setStids(songIds);
                    AppState.setTrackCells(xValues, yValues);
                    AppState.setTrackIndex(0);

                    if (AppState.isDebug()) {
                        ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().setPlayerVisible(true);
                    }

                    ((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().loadTrack(songIds.get(AppState.getTrackIndex()), 0.0F);

                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a save with the first selected item; onSuccess sends the rest. Selected ids are
     * positions in the adapter's lists, so "4" picks getIds().get(4), getWebIds().get(4) and
     * getDeletedFlags().get(4).
     */
    public void saveSongs() {
        // songCount becomes the number of selected items; onSuccess stops the chain when playIndex
        // reaches this number.
        songCount = adapter.getSelectedIds().size();

        if (songCount > 0) {
            // The progress dialog stays open for the whole chain. It is dismissed on error, or
            // when the success dialog's OK is pressed.
            AppState.getProgressDialog(getContext()).setMessage(getContext().getString(R.string.save));
            AppState.getProgressDialog(getContext()).show();

            // The parameters are built before postAndRefresh, which sends the request under the
            // type "canplay" and passes this page as the callback for the reply.
            RequestParams.buildFourPairParams(
                    AppContext.getStringPref("username"), "cid",
                    AppState.getCardId(), "stid",
                    adapter.getIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))), "webid",
                    adapter.getWebIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))), "parameter",
                    adapter.getDeletedFlags().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex)))
            );

            ((MainActivity) getContext()).getLayoutContainer().getVolleyManager().postAndRefresh("canplay", "https://www.app.example/mobile/SendYoutubeToCardList_v1.php", SongsListPage.this);

            // The local row is updated in the same call as the post, not in onSuccess, so it does
            // not wait for the server's reply.
            ContentValues values = new ContentValues();
            values.put("is_del", adapter.getDeletedFlags().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))));
            DbOperations.updateRows("data", values, "stid=?", new String[]{adapter.getIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex)))});
        } else {
            // With nothing selected, only the unsaved-songs flag is cleared, so the container's back
            // handler no longer asks for confirmation.
            AppState.setUnsavedSongs(false);
        }
    }

    // Sends the selected songs one after another, each on the previous success
    @Override
    public void onSuccess(String type, String response) {
        // Replies of any other type are ignored.
        if (type.equals("canplay")) {
            // With 3 items selected, saveSongs sends position 0. The first two replies raise
            // playIndex to 1 and 2, and each sends that item. The third reply makes it 3, which
            // equals songCount and ends the chain.
            playIndex++;

            if (playIndex < songCount) {
                RequestParams.buildFourPairParams(
                        AppContext.getStringPref("username"), "cid",
                        AppState.getCardId(), "stid",
                        adapter.getIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))), "webid",
                        adapter.getWebIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))), "parameter",
                        adapter.getDeletedFlags().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex)))
                );

                ((MainActivity) getContext()).getLayoutContainer().getVolleyManager().postAndRefresh("canplay", "https://www.app.example/mobile/SendYoutubeToCardList_v1.php", SongsListPage.this);


                ContentValues values = new ContentValues();
                values.put("is_del", adapter.getDeletedFlags().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex))));
                DbOperations.updateRows("data", values, "stid=?", new String[]{adapter.getIds().get(Integer.parseInt(adapter.getSelectedIds().get(playIndex)))});
            } else {
                // After the last reply, the unsaved-songs flag is cleared and playIndex is reset so the
                // next save starts at the first selected item.
                AppState.setUnsavedSongs(false);
                playIndex = 0;

                // The dialog cannot be cancelled, so the list refresh and the progress dismissal
                // run only through its OK button.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.refresh();
                                AppState.getProgressDialog(getContext()).dismiss();
                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onError(String type, VolleyError errorInfo) {
        // Every failed request shows the same message, whatever its type. The save chain stops
        // here, so the next save starts again at the first selected item.
        playIndex = 0;
        AppState.getProgressDialog(getContext()).dismiss();
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.fail)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }
}
