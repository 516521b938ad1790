/*
 * Single-pane host that keeps the current page view at child 0, swaps it on each tab change and
 * serves as the ActivityView that MainActivity and the pages call. setTab sets AppState page
 * flags, replaces the child through setView and records a back code in currentPage; handleBack
 * later maps that code to the tab to return to. The page-specific hooks cast child 0 to the page
 * type they expect, so they fit only while that page is showing. The constructor creates one
 * ActivityBridge, one ApiClient and one LoadCardsTask, which are then handed out or started on
 * request.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.LoadCardsTask;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.manager.ActivityBridge;
import com.milatra.www.mrchemistry.controller.ActivityView;
import com.milatra.www.mrchemistry.network.ApiClient;

public class SinglePaneContainer extends ConstraintLayout implements ActivityView {
    
    /**
     * Back code read by handleBack; the starting value 0 leaves back presses to the caller until a
     * tab sets another code.
     */
    private int currentPage = 0;
    private ActivityBridge controller;
    private ApiClient volleyManager = null;
    private LoadCardsTask jsonLoader;

    public SinglePaneContainer(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        volleyManager = new ApiClient(ctx);
        jsonLoader = new LoadCardsTask(ctx);
        controller = new ActivityBridge(ctx);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The logo page becomes child 0 before any tab is set, so the first setView has a child to
        // remove.
        inflate(getContext(), R.layout.logo_page_layout, this);
    }

    /**
     * Each tab sets AppState flags, inflates its layout and stores a back code for handleBack.
     * Code 0 leaves back unconsumed, 1 releases the player and shows tab 0, 2 shows tab 1, 3 tab
     * 2, 4 tab 6, 5 tab 7, 6 tab 10 and 7 tab 0. Unknown ids change nothing.
     */
    @Override
    public void setTab(int id) {
        switch (id) {
            case 0:
                currentPage = 0;
                AppState.setMenuPageShown(true);
                AppState.setPlayerPageShown(false);
                setView(R.layout.menu_page_layout);
                break;
            case 1:
                currentPage = 1;
                AppState.setMenuPageShown(false);
                AppState.setPlayerPageShown(true);
                AppState.setPlaylistPageShown(false);
                AppState.setTimerPageShown(false);
                AppState.setSongsListPageShown(false);

                // In mini layout, the player is made visible and switched back to its normal
                // layout before the full player page is inflated.
                if (AppState.isMiniLayout()) {
                    getController().getPlayer().setPlayerVisible(true);
                    getController().getPlayer().applyNormalLayout();
                }

                setView(R.layout.player_page_layout);
                break;
            case 2:
                // Sign-in uses back code 0, so a back press there is not consumed and passes to
                // the caller.
                currentPage = 0;

                setView(R.layout.sign_in_page_layout);
                break;
            case 3:
                currentPage = 6;

                setView(R.layout.email_sign_up_page_layout);
                break;
            case 4:
                AppState.setPlaylistPageShown(true);
                currentPage = 2;
                AppState.setPlayerPageShown(false);

                setView(R.layout.playlist_page_layout);
                break;
            case 5:
                currentPage = 2;
                AppState.setPlayerPageShown(false);
                AppState.setSongsListPageShown(true);

                setView(R.layout.songs_list_page_layout);
                break;
            case 6:
                currentPage = 7;
                AppState.setMenuPageShown(false);
                AppState.setTimerPageShown(false);

                setView(R.layout.setting_page_layout);
                break;
            case 7:
                // The guide's back code depends on the first preference: 4 returns to settings
                // (tab 6), and 0 leaves back to the caller.
                if (AppContext.getBooleanPref("first")) {
                    currentPage = 4;
                } else {
                    currentPage = 0;
                }

                setView(R.layout.guide_page_layout);
                break;
            case 8:
                currentPage = 4;

                setView(R.layout.feedback_page_layout);
                break;
            case 9:
                AppState.setPlayerPageShown(false);

                // With first set, web type 4 gives code 5 (back to the guide, tab 7), type 5 gives
                // code 2 (back to the player, tab 1), and any other type, such as 1 to 3 from
                // settings, gives code 4 (back to settings). Without first set, the code is always
                // 5.
                if (AppContext.getBooleanPref("first")) {
                    if (AppState.getWebPageType() == 4) {
                        currentPage = 5;
                    } else if (AppState.getWebPageType() == 5) {
                        currentPage = 2;
                    } else {
                        currentPage = 4;
                    }
                } else {
                    currentPage = 5;
                }

                setView(R.layout.web_page_layout);
                break;
            case 10:
                currentPage = 3;

                setView(R.layout.email_sign_in_page_layout);
                break;
            case 11:
                currentPage = 4;
                AppState.setTimerPageShown(true);

                setView(R.layout.timer_layout);
                break;
            default:
                break;
        }
    }

    private void setView(int id) {
        // Relies on a child at index 0, the page being replaced, and appends the new layout so it
        // becomes the new child 0.
        this.removeViewAt(0);
        inflate(getContext(), id, this);
    }

    @Override
    public void setPlayIcon(boolean playing) {
        // The flag check keeps the PlayerPage cast to the times when the player page is child 0.
        if (AppState.isPlayerPageShown()) {
            ((PlayerPage) getChildAt(0)).setPlayIcon(playing);
        }
    }

    // Handles a back press; returns true when it was not consumed here
    @Override
    public boolean handleBack() {
        boolean isNeedBack = true;

        // The playlist flag is cleared on every back press, before any branch runs, including the
        // branches that consume the press.
        AppState.setPlaylistPageShown(false);

        // The positive button clears the unsaved-songs flag and runs this handler again, so the back
        // step happens only after the user confirms. Until then the press counts as consumed.
        if (AppState.isUnsavedSongs()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.song_not_save)
                    .setPositiveButton(R.string.song_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppState.setUnsavedSongs(false);
                            handleBack();
                        }
                    }).setNegativeButton(R.string.song_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
            isNeedBack = false;
        } else if (AppState.isFullScreen()) {
            ((MainActivity) getContext()).toggleOrientation();
            // In full screen, back toggles orientation instead of changing pages.
            isNeedBack = false;
        } else {
            // Each consumed case shows a tab that records a new code, so repeated presses walk
            // back step by step. With first set, the web page (code 5) goes to the guide, the
            // guide (code 4) to settings, and settings (code 7) to the menu, whose code 0 then
            // lets the press through.
            switch (currentPage) {
                case 0:
                    break;
                case 1:
                    // Leaving the player page switches the player to its mini layout before the
                    // menu page is shown.
                    controller.getPlayer().applyMiniLayout();
                    setTab(0);
                    isNeedBack = false;
                    break;
                case 2:
                    setTab(1);
                    isNeedBack = false;
                    break;
                case 3:
                    setTab(2);
                    isNeedBack = false;
                    break;
                case 4:
                    setTab(6);
                    isNeedBack = false;
                    break;
                case 5:
                    setTab(7);
                    isNeedBack = false;
                    break;
                case 6:
                    setTab(10);
                    isNeedBack = false;
                    break;
                case 7:
                    setTab(0);
                    isNeedBack = false;
                    break;
                default:
                    isNeedBack = false;
                    break;
            }
        }

        // True only when there is no unsaved-songs dialog, full screen is off and the back code is
        // 0.
        return isNeedBack;
    }

    /**
     * Uses getTrackIndex() as an index into both item lists, so both must be longer than that
     * index. PlayerPage must be child 0.
     */
    @Override
    public void showTrackCell() {
        ((PlayerPage) getChildAt(0)).setCell(AppState.getTrackColumns().get(AppState.getTrackIndex()), AppState.getTrackRows().get(AppState.getTrackIndex()));

        ((PlayerPage) getChildAt(0)).getNewPoint();
        ((PlayerPage) getChildAt(0)).updateBasePhoto();
    }

    /**
     * This and the following page hooks cast child 0 without checking its type. Callers must match
     * them to the showing page: MenuPage for the menu hooks, PlayListPage for the playlist hooks
     * and EmailSignUpPage for setPhoto.
     */
    @Override
    public void reloadMenuPage() {
        ((MenuPage) getChildAt(0)).resumeCurrentPage();
    }

    @Override
    public void refreshPlaylistPage() {
        ((PlayListPage) getChildAt(0)).refreshList();
    }

    @Override
    public void commitMenuChanges() {
        ((MenuPage) getChildAt(0)).commitPendingChanges();
    }

    @Override
    public void reloadPlaylistPage() {
        ((PlayListPage) getChildAt(0)).reloadList();
    }

    @Override
    public void saveTopTabPosition() {
        ((MenuPage) getChildAt(0)).saveTopTabPosition();
    }

    @Override
    public void setPhoto(Bitmap bitmap) {
        ((EmailSignUpPage) getChildAt(0)).setPhoto(bitmap);
    }

    @Override
    public ActivityBridge getController() {
        return controller;
    }

    @Override
    public void loadCards() {
        // loadCards and reloadData act on the same loader instance, created in the constructor.
        jsonLoader.start();
    }

    @Override
    public ApiClient getVolleyManager() {
        return volleyManager;
    }

    @Override
    public void reloadData() {
        jsonLoader.loadFromDatabase();
    }
}
