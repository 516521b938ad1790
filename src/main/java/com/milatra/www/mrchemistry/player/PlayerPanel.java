/*
 * Stacks a PlayerView under an inflated control overlay and drives playback through the track list
 * held in AppState, moving its index forward or backward and loading the matching stid. Player
 * callbacks set in playTrack react to state changes, pass titles to the PlayerControls listener,
 * and handle playback errors. On an error they report the stid to the server, then either skip in
 * the direction of the last move or build a fresh random selection. That selection is read from
 * the local "data" table, which maps stids to cells of a grid with xx and yy from 1 to 9. It is
 * published back to AppState as a stid list with parallel cell coordinates. The cursor field and
 * the selection collections are shared scratch state that fillSelection clears and refills on each
 * call.
 */
package com.milatra.www.mrchemistry.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.PlayerControls;
import com.milatra.www.mrchemistry.database.DbOperations;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class PlayerPanel extends FrameLayout {
    private final PlayerView playerView;
    private final PlayerControlsController controller;
    private PlayerControls listener;
    /**
     * Reused by every query helper; each helper closes it in its own finally block.
     */
    private Cursor currentCursor;
    /**
     * Direction of the last step: playPrevious sets it, playNext clears it, and the error handler
     * reads it so that it keeps skipping the same way past a track that fails.
     */
    private boolean movingBackward = false;
    /**
     * A set, so a stid found in overlapping cells or drawn twice is kept only once.
     */
    private Set<String> selectedStids = new HashSet<String>();
    /**
     * xValues, yValues and stidList are parallel lists: entry i of each belongs to the same stid,
     * and all three are handed to AppState after a selection is built.
     */
    private ArrayList<Integer> xValues = new ArrayList<Integer>();
    private ArrayList<Integer> yValues = new ArrayList<Integer>();
    private ArrayList<String> stidList = new ArrayList<String>();
    private Random random;


    public PlayerPanel(Context context, AttributeSet attrs, PlayerControls listener) {
        super(context, attrs);
        playerView = new PlayerView(context);
        this.listener = listener;
        // The player is added first, so the controller layout inflated into this FrameLayout next
        // is drawn on top of it.
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Inflating with this as root attaches the control layout to the panel and returns the
        // panel; the controller receives it along with the listener.
        controller = new PlayerControlsController(this, inflate(context, R.layout.youtube_player_controller_layout, this), listener, getContext());
        // Buttons start hidden, and the controller is then handed to the player view.
        controller.hideAllButtons();
        playerView.setController(controller);
        random = new Random();
    }

    // Collects stids around the grid cell (xx, yy), then stores them with their coordinates.
    private void fillSelection(int xx, int yy) {
        // Radius 0 searches only the cell, 1 adds its 8 neighbours, and 2 also adds the 16
        // cells beyond them.
        selectedStids.clear();
        switch (AppState.getRadius()) {
            case 0:
                addRandomStids(xx, yy);
                break;
            case 1:
                addRandomStids(xx, yy);
                addNearNeighbours(xx, yy);
                break;
            case 2:
                addRandomStids(xx, yy);
                addNearNeighbours(xx, yy);
                addFarNeighbours(xx, yy);
                break;
            default:
                break;
        }

        // The selection is empty when no cell yields a stid, and also for any radius other than 0,
        // 1 or 2. In that case randomize picks another cell and calls this method again.
        if (selectedStids.size() > 0) {
            stidList.clear();
            xValues.clear();
            yValues.clear();
            stidList.addAll(selectedStids);
            try {
                // stidList takes the set's iteration order. Each stid is looked up for the xx and
                // yy it was stored with, and those columns are read as strings and parsed to int.
                for (int i = 0, count = stidList.size(); i < count; i++) {
                    currentCursor = DbOperations.queryColumnsWhere(
                            "data",
                            new String[]{"xx", "yy"},
                            "stid=?",
                            new String[]{stidList.get(i)}
                    );
                    if (currentCursor != null && currentCursor.moveToFirst()) {
                        xValues.add(i, Integer.parseInt(currentCursor.getString(0)));
                        yValues.add(i, Integer.parseInt(currentCursor.getString(1)));
                    }
                    currentCursor.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (currentCursor != null) {
                    currentCursor.close();
                }
            }
            // AppState gets the stid list with its parallel coordinates. For example, a stid
            // stored at xx 4, yy 7 that sits at position 2 gives xValues[2] = 4 and yValues[2] =
            // 7.
            AppState.setStids(stidList);
            AppState.setTrackCells(xValues, yValues);
        } else {
            randomize();
        }
    }

    // Adds a random part of the stids stored for the cell (xx, yy).
    private void addRandomStids(int xx, int yy) {
        try {
            currentCursor = DbOperations.queryColumnsWhere(
                    "data",
                    new String[]{"stid"},
                    "xx=? and yy=?",
                    new String[]{String.valueOf(xx), String.valueOf(yy)}
            );
            ArrayList<String> helperList = new ArrayList<String>();
            // Every stid of the cell is copied into helperList first, so the random draw below
            // works on a list it can shrink.
            if (currentCursor != null && currentCursor.moveToFirst()) {
                do {
                    helperList.add(currentCursor.getString(0));
                } while (currentCursor.moveToNext());
                // The loop bound is re-read after each removal, so only part of the cell is taken.
                // With 4 stids, j 0 leaves 3, j 1 leaves 2, and the loop stops at j 2, so 2 stids
                // are added.
                for (int j = 0; j < helperList.size(); j++) {
                    int index = random.nextInt(helperList.size());
                    selectedStids.add(helperList.remove(index));
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (currentCursor != null) {
                currentCursor.close();
            }
        }
    }

    // Cells at distance 1 from (xx, yy) on the 1..9 grid.
    private void addNearNeighbours(int xx, int yy) {
        // Each coordinate is kept in 1..9, so at the corner (1,1) only (1,2), (2,1) and (2,2) are
        // searched.
        if (xx - 1 > 0) {
            if (yy - 1 > 0) {
                addRandomStids(xx - 1, yy - 1);
            }
            addRandomStids(xx - 1, yy);
            if (yy + 1 <= 9) {
                addRandomStids(xx - 1, yy + 1);
            }
        }
        if (yy - 1 > 0) {
            addRandomStids(xx, yy - 1);
        }
        if (yy + 1 <= 9) {
            addRandomStids(xx, yy + 1);
        }
        if (xx + 1 <= 9) {
            if (yy - 1 > 0) {
                addRandomStids(xx + 1, yy - 1);
            }
            addRandomStids(xx + 1, yy);
            if (yy + 1 <= 9) {
                addRandomStids(xx + 1, yy + 1);
            }
        }
    }

    // Cells at distance 2 from (xx, yy) on the 1..9 grid.
    private void addFarNeighbours(int xx, int yy) {
        // The bounds match the near ring, so at the corner (1,1) only (1,3), (2,3), (3,1), (3,2)
        // and (3,3) are searched.
        if (xx - 2 > 0) {
            if (yy - 2 > 0) {
                addRandomStids(xx - 2, yy - 2);
            }
            if (yy - 1 > 0) {
                addRandomStids(xx - 2, yy - 1);
            }
            addRandomStids(xx - 2, yy);
            if (yy + 1 <= 9) {
                addRandomStids(xx - 2, yy + 1);
            }
            if (yy + 2 <= 9) {
                addRandomStids(xx - 2, yy + 2);
            }
        }
        if (xx - 1 > 0) {
            if (yy - 2 > 0) {
                addRandomStids(xx - 1, yy - 2);
            }
            if (yy + 2 <= 9) {
                addRandomStids(xx - 1, yy + 2);
            }
        }
        if (yy - 2 > 0) {
            addRandomStids(xx, yy - 2);
        }
        if (yy + 2 <= 9) {
            addRandomStids(xx, yy + 2);
        }
        if (xx + 1 <= 9) {
            if (yy - 2 > 0) {
                addRandomStids(xx + 1, yy - 2);
            }
            if (yy + 2 <= 9) {
                addRandomStids(xx + 1, yy + 2);
            }
        }
        if (xx + 2 <= 9) {
            if (yy - 2 > 0) {
                addRandomStids(xx + 2, yy - 2);
            }
            if (yy - 1 > 0) {
                addRandomStids(xx + 2, yy - 1);
            }
            addRandomStids(xx + 2, yy);
            if (yy + 1 <= 9) {
                addRandomStids(xx + 2, yy + 1);
            }
            if (yy + 2 <= 9) {
                addRandomStids(xx + 2, yy + 2);
            }
        }
    }

    private void randomize() {
        // Each coordinate comes from nextInt(8) + 1, so it lies in 1..8.
        int xx = random.nextInt(8) + 1;
        int yy = random.nextInt(8) + 1;
        // fillSelection calls back here when the cell and its neighbours yield no stids, so the
        // two repeat with new cells until some stid is found.
        fillSelection(xx, yy);
    }

    public void pause() {
        playerView.pause();
    }

    public void seek(int pos) {
        playerView.seekTo(pos);
    }

    /**
     * Each call initializes the player view with a new listener, and the stid is loaded at pos
     * only once onReady fires.
     */
    public void playTrack(final String stid, final float pos) {
        playerView.initialize(new PlayerView.PlayerListener() {
            @Override
            public void onReady() {
                playerView.loadVideo(stid, pos);
            }

            @Override
            public void onData(String data) {
            }

            @Override
            public void onStateChange(int playerState) {
                // State 0 advances to the next track. State 1 dismisses the progress dialog and
                // marks the player ready, state 3 marks it not ready after a connectivity check,
                // and state 2 marks it ready.
                if (playerState == 0) {
                    playNext();
                } else if (playerState == 1) {
                    AppState.getProgressDialog(getContext()).dismiss();
                    AppState.setPlayerReady(true);
                    if (AppState.isCardsReloadPending()) {
                        if (!AppState.isMenuPageShown()) {
                            // The reload waits while the menu page is shown. The pending flag is
                            // cleared before posting, so later state-1 events don't queue the
                            // reload again.
                            AppState.setCardsReloadPending(false);
                            // The Handler binds to the looper of the thread running this callback,
                            // and the reload runs 5000 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The "notfirstin" preference is set to false before the cards
                                    // are reloaded through the main activity's layout container,
                                    // which requires the context to be a MainActivity.
                                    AppContext.putBooleanPref("notfirstin", false);
                                    ((MainActivity) getContext()).getLayoutContainer().loadCards();
                                }
                            }, 5000L);
                        }
                    }
                } else if (playerState == 3) {
                    // A null active network means no connection, and only then does the
                    // non-cancelable dialog appear; its OK button just closes it.
                    ConnectivityManager conMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork == null) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.caution_net_connect)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                    AppState.setPlayerReady(false);
                } else if (playerState == 2) {
                    AppState.setPlayerReady(true);
                }
            }

            @Override
            public void onIdle() {
            }

            @Override
            public void onTitleChange(String videoNameOrStid) {
                // Titles go straight to the PlayerControls listener given to the constructor.
                listener.setTitle(videoNameOrStid);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onCurrentTime(float time) {
            }

            @Override
            public void onPlaybackChange(int playback) {

            }

            @Override
            public void onPosition(double position) {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onPlaybackError(int playback) {
                // Only playback codes 2 and 3 are handled; any other code is ignored.
                if (playback == 2 || playback == 3) {
                    // The failing stid is the one at the current track index, or an empty string
                    // when AppState holds no stids. The report is posted under the "error" action,
                    // and its callbacks ignore both outcomes.
                    RequestParams.buildThreePairParams(
                            AppContext.getStringPref("username"),
                            "track",
                            AppState.getStids().size() > 0 ? AppState.getStids().get(AppState.getTrackIndex()) : "",
                            "stype",
                            "free",
                            "img",
                            ""
                    );
                    ((MainActivity) getContext()).getLayoutContainer().getVolleyManager().post(
                            "error",
                            "https://www.app.example/mobile/SendTrackToFailureNotification_v2.php",
                            new ApiCallback() {
                                @Override
                                public void onSuccess(String action, String response) {
                                }

                                @Override
                                public void onError(String action, VolleyError error) {
                                }
                            });
                    if (AppState.getStids().size() > 0) {
                        // For list type "3", the webid of the failing stid is read from the local
                        // table and stays null when no row matches. It is sent with the card id
                        // and stid under the "canplay" action.
                        if (AppState.getListType().equals("3")) {
                            String webId = null;
                            Cursor cursor = DbOperations.queryColumnsWhere("data",
                                    new String[]{"webid"},
                                    "stid=?",
                                    new String[]{AppState.getStids().get(AppState.getTrackIndex())}
                            );
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    webId = cursor.getString(0);
                                }
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            RequestParams.buildFourPairParams(
                                    AppContext.getStringPref("username"),
                                    "cid",
                                    AppState.getCardId(),
                                    "stid",
                                    AppState.getStids().get(AppState.getTrackIndex()),
                                    "webid",
                                    webId,
                                    "parameter",
                                    "1"
                            );
                            ((MainActivity) getContext()).getLayoutContainer().getVolleyManager().post(
                                    "canplay",
                                    "https://www.app.example/mobile/SendYoutubeToCardList_v1.php",
                                    new ApiCallback() {
                                        @Override
                                        public void onSuccess(String action, String response) {
                                        }

                                        @Override
                                        public void onError(String action, VolleyError error) {

                                        }
                                    });
                        }
                        // With a single stid there is nothing to skip to. A new random selection
                        // replaces the list, the index goes to 0, the playlist page is reloaded if
                        // shown, and the new first stid is loaded.
                        if (AppState.getStids().size() == 1) {
                            randomize();
                            AppState.setTrackIndex(0);
                            if (AppState.isPlaylistPageShown()) {
                                ((MainActivity) getContext()).getLayoutContainer().reloadPlaylistPage();
                            }
                            loadTrack(AppState.getStids().get(0), 0);
                        } else {
                            // With several stids, the failing one is skipped in the direction of
                            // the last move, so a failure after playPrevious steps back again.
                            if (PlayerPanel.this.movingBackward) {
                                PlayerPanel.this.playPrevious();
                            } else {
                                PlayerPanel.this.playNext();
                            }
                            // Cleared after the step, so the next failure moves forward unless
                            // playPrevious is called again.
                            PlayerPanel.this.movingBackward = false;
                            if (AppState.isPlaylistPageShown()) {
                                PlayerPanel.this.listener.refreshPlaylistPage();
                            }
                        }
                    } else {
                        // With no stids at all, the same random rebuild runs as for a single stid.
                        randomize();
                        AppState.setTrackIndex(0);
                        if (AppState.isPlaylistPageShown()) {
                            ((MainActivity) getContext()).getLayoutContainer().reloadPlaylistPage();
                        }
                        loadTrack(AppState.getStids().get(0), 0);
                    }
                }
            }
        });
    }

    public void resume() {
        playerView.resume();
    }

    public void loadTrack(String stid, float pos) {
        // The controller's progress is reset after each load; playNext, playPrevious and the error
        // handler all load through here.
        playerView.loadVideo(stid, pos);
        controller.resetProgress();
    }

    public void playNext() {
        movingBackward = false;
        // At the last entry playback wraps to the first: with 5 stids, index 4 goes to 0.
        if ((AppState.getTrackIndex() + 1) < AppState.getStids().size()) {
            AppState.setTrackIndex(AppState.getTrackIndex() + 1);
        } else {
            AppState.setTrackIndex(0);
        }

        loadTrack(AppState.getStids().get(AppState.getTrackIndex()), 0);
        // The mini layout and list type "0" get no list highlight, but the track is still loaded.
        if (AppState.isMiniLayout() || AppState.getListType().equals("0")) {
            return;
        }
        // The size check guards the index, since the track columns can be shorter than the stid list. A
        // column of 0 is not highlighted.
        if (AppState.getTrackColumns().size() > AppState.getTrackIndex()) {
            if (AppState.getTrackColumns().get(AppState.getTrackIndex()) != 0) {
                AppState.setSelectedIndex(AppState.getTrackIndex());
                ((MainActivity) getContext()).getLayoutContainer().showTrackCell();
            }
        }

    }

    public void playPrevious() {
        // Marks the backward direction, so a playback error on the track loaded here skips further
        // back.
        movingBackward = true;
        // At the first entry playback wraps to the last: with 5 stids, index 0 goes to 4.
        if ((AppState.getTrackIndex() - 1) < 0) {
            AppState.setTrackIndex(AppState.getStids().size() - 1);
        } else {
            AppState.setTrackIndex(AppState.getTrackIndex() - 1);
        }

        loadTrack(AppState.getStids().get(AppState.getTrackIndex()), 0);

        if (AppState.isMiniLayout() || AppState.getListType().equals("0")) {
            return;
        }

        // Unlike playNext, highlighting here also needs AppState.isUpdated(); without it the track
        // loads with no highlight.
        if (AppState.isUpdated()) {
            if (AppState.getTrackColumns().size() > AppState.getTrackIndex()) {
                if (AppState.getTrackColumns().get(AppState.getTrackIndex()) != 0) {
                    AppState.setSelectedIndex(AppState.getTrackIndex());
                    ((MainActivity) getContext()).getLayoutContainer().showTrackCell();
                }
            }

        }
    }

    public void release() {
        playerView.destroy();
    }

    public void fillParent() {
        // The layout params must already be set, since they are edited in place and then
        // reapplied.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
    }

    // A wrap-content height is measured as 16:9 of the width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a width of 1080 px gives 1080 * 9 / 16 = 607 after integer division, and
        // that value is passed as an exact height.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
