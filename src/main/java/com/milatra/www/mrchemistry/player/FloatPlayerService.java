/*
 * Runs as a foreground service that shows the video player as a floating overlay window, plus a
 * small drop target for closing it. onCreate measures the screen once and derives the normal and
 * mini window rectangles, and every later layout change reuses those stored numbers. Clients reach
 * the instance through the binder, then call showPlayer with the activity context and addKillView.
 * After that, the panel's touch handler calls back through the PlayerControls methods to drag,
 * resize, share or close. Layout and playback flags are shared with the rest of the app through
 * AppState, and many methods cast the stored context to MainActivity.
 */
package com.milatra.www.mrchemistry.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.DimensionListener;
import com.milatra.www.mrchemistry.controller.PlayerControls;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.lang.reflect.Field;

public class FloatPlayerService extends Service implements PlayerControls {
    private CountDownTimer countdownTimer;
    private PlayerPanel playerView;
    private FloatKillView killView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams playerParams;
    private WindowManager.LayoutParams killParams;
    /**
     * Set by showPlayer and null before it runs; the methods that cast it to MainActivity need it
     * to be that activity.
     */
    private Context context;
    private DisplayMetrics displayMetrics;
    private DimensionListener timeListener;
    private Notification.Builder notificationBuilder;
    private Notification notification;

    /**
     * Status bar height in pixels, read in onCreate; it stays 0 if the reflective lookup fails.
     */
    private int statusBarHeight;
    /**
     * Display size in pixels, measured once in onCreate; full screen and landscape code reads the
     * two values swapped.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Normal and mini window sizes and positions, all derived in onCreate from the screen size and
     * density.
     */
    private int normalWidth;
    private int normalHeight;
    private int miniWidth;
    private int miniHeight;
    private int normalY;
    private int normalX;
    private int miniY;
    private int miniX;

    /**
     * Type "A" opens the link as a page, in the app when its package is found and in the browser
     * otherwise. Any other type stores name and id in AppState as the web page title and URL, then
     * switches MainActivity to tab 9.
     */
    private void openBeatEntry(String type, String name, String link, String id) {
        String uriString;
        if(type.equals("A")) {
            try {
                // getPackageInfo throws when the package is absent, which is how the catch ends up
                // choosing the web URL.
                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                uriString = "fb://page/" + link;
            } catch (Exception e) {
                //noinspection SpellCheckingInspection
                uriString = "http://www.facebook.com/pages/1/" + link;
            }
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            context.startActivity(fbIntent);
        } else {
            AppState.setWebPageType(5);
            AppState.setWebPageTitle(name);
            AppState.setWebPageUrl(id);
            ((MainActivity) context).getLayoutContainer().setTab(9);
        }
    }

    @Override
    public void closeIfOverKillView() {
        // On a drop inside the kill zone, a stopped activity is finished; otherwise the player is
        // hidden and paused through setPlayerVisible(false).
        if(isOverKillZone()) {
            if (AppState.isActivityStopped())
                ((MainActivity) context).finish();
            else {
                setPlayerVisible(false);
            }
        }
    }

    @Override
    public void moveMiniPlayerTo(int xPos, int yPos) {
        // xPos and yPos are the wanted centre of the mini window. They are clamped so the window
        // stays on screen, then shifted by half its size to get the top-left corner. With
        // screenWidth 1080 and miniWidth 600, maxX is 780, so xPos 900 becomes 780 and params.x is
        // 480, flush with the right edge.
        final int maxX;
        final int maxY;
        // In full screen or landscape the stored sizes are read swapped, because they were
        // measured only once in onCreate.
        if(AppState.isFullScreen() || AppState.isLandscape()) {
            maxX = screenHeight - miniWidth / 2;
            maxY = screenWidth - miniHeight / 2;
        }else {
            maxX = screenWidth - miniWidth / 2;
            maxY = screenHeight - miniHeight / 2;
        }
        if (xPos <= miniWidth / 2) xPos = miniWidth / 2;
        if (xPos >= maxX) xPos = maxX;
        if (yPos <= miniHeight / 2) yPos = miniHeight / 2;
        if (yPos >= maxY) yPos = maxY;
        playerParams.x = xPos - miniWidth / 2;
        playerParams.y = yPos - miniHeight / 2;
        windowManager.updateViewLayout(playerView, playerParams);
    }

    /**
     * Ticks once a second. The listener gets the remaining hours and minutes only while
     * AppState.isTimerPageShown() is true. When the timer finishes, a shown player pauses.
     */
    public void startCountdown(long time) {
        countdownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 5,400,000 ms left gives hh 1, and the 1,800,000 ms remainder gives mm
                // 30.
                final int hh = (int) millisUntilFinished / 60/60/1000;
                final int mm = ((int) millisUntilFinished % (3600000)) / 60/1000;
                // timeListener must be set through setTimeListener before a tick arrives while the
                // timer page is shown.
                if (AppState.isTimerPageShown()) {
                    timeListener.onTimeLeft(hh,mm);
                }
            }

            public void onFinish() {
                if (AppState.isPlayerShown()) playerView.pause();
            }
        }.start();

    }

    public void showPlayer(Context context) {
        // The stored context is what the MainActivity casts elsewhere use, so callers pass the
        // activity here.
        this.context = context;
        // The panel and its params are made once and reused on later calls.
        if(playerView == null) {
            playerView = new PlayerPanel(context, null, this);
        }
        if(playerParams == null) {
            playerParams = new WindowManager.LayoutParams();
            playerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            playerParams.format = PixelFormat.RGBA_8888;
            // Not focusable and not touch modal, so touches outside the window reach what lies
            // beneath, and key input stays with the activity.
            playerParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Top-start gravity makes x and y absolute offsets from the top-left corner, which all
            // the position math in this class relies on.
            playerParams.gravity = Gravity.START | Gravity.TOP;
            playerParams.width = normalWidth;
            playerParams.height = normalHeight;
        }
        windowManager.addView(playerView, playerParams);
        // x and y are set after addView and applied with updateViewLayout, so the window opens at
        // the normal slot below the screen middle.
        playerParams.x = normalX;
        playerParams.y = normalY;
        windowManager.updateViewLayout(playerView, playerParams);

        AppState.setPlayerShown(true);
    }

    public void setTimeListener(DimensionListener timeListener) {
        this.timeListener = timeListener;
    }

    @Override
    public void setTitle(String title) {
        // Rebuilds the notification with the new text and reposts it under the id used by
        // startForeground, which replaces the one already shown.
        notificationBuilder.setContentText(title);
        notification = notificationBuilder.build();

        NotificationManager notificationManager = ((MainActivity) context).getNotificationManager();
        notificationManager.notify(11111, notification);
    }

    /**
     * Moves the kill view to bottom center before showing or hiding it. killParams must already
     * exist, so addKillView() has to run first.
     */
    @Override
    public void setKillViewVisible(boolean visible) {
        if(AppState.isFullScreen()) {
            // Full screen uses the swapped screen dimensions and drops the 10 dp bottom
            // margin.
            killParams.x = (screenHeight / 2 - killParams.width / 2);
            killParams.y = (screenWidth - statusBarHeight - killParams.height);
        }
        else{
            killParams.x = (screenWidth / 2 - killParams.width / 2);
            killParams.y = (screenHeight - statusBarHeight - killParams.height - (int) (10 * displayMetrics.density));
        }
        windowManager.updateViewLayout(killView, killParams);
        if (visible)
            killView.setVisibility(View.VISIBLE);
        else
            killView.setVisibility(View.GONE);
    }

    @Override
    public void showBeatDialog() {
        // The player shrinks to the mini window before the dialog opens; the Cancel button
        // restores the normal layout.
        applyMiniLayout();
        String loc = "";
        // Maps the device locale to the lang value of the rows. zh with TW gives "tw", zh with CN
        // gives "ch" and ja gives "jp"; every other case, other zh countries included, gives "en".
        switch (AppState.getLocaleLanguage()) {
            case "zh":
                if(AppState.getLocaleCountry().equals("TW")) {
                    loc = "tw";
                }
                else if(AppState.getLocaleCountry().equals("CN")) {
                    loc = "ch";
                }
                else {
                    loc = "en";
                }
                break;
            case "ja":
                loc = "jp";
                break;
            default:
                loc = "en";
                break;
        }
        final String location = loc;
        Cursor cursor = null;
        final String[] types = new String[3];
        final String[] names = new String[3];
        final String[] links = new String[3];
        // found counts the filled slots so the list shows only real rows; with two rows found is 2
        // and the third slot stays null.
        int found = 0;
        try {
            cursor = DbOperations.queryColumnsWhere("bdata",
                    new String[] {"astype",
                            "asname","asurl"},
                    "lang=?",
                    new String[]{location});
            // If the query fails or returns no rows, the dialog still opens with no entries.
            if (cursor != null && cursor.moveToFirst()) {
                // At most three rows are read, in cursor order, into parallel arrays indexed by
                // list position.
                for(int i = 0; i < 3 && !cursor.isAfterLast(); i++) {
                    types[i] = cursor.getString(0);
                    names[i] = cursor.getString(1);
                    links[i] = cursor.getString(2);
                    found = i + 1;
                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException s) {
            s.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released both on success and after an SQLite
            // error.
            if (cursor != null) cursor.close();
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(java.util.Arrays.copyOf(names, found), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openBeatEntry(types[which], names[which], links[which], links[which]);
                                break;
                            case 1:
                                openBeatEntry(types[which], names[which], links[0], links[which]);
                                break;
                            case 2:
                                openBeatEntry(types[which], names[which], links[0], links[which]);
                                break;
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(AppState.isDebug())
                            setPlayerVisible(true);
                        applyNormalLayout();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * activityStopped brings MainActivity back, either reordered to front or as a cleared single top.
     * Otherwise it only adjusts the page container, by the menu page, unsaved songs and edit dialog
     * flags.
     */
    @Override
    public void openFromMiniPlayer(boolean activityStopped) {
        // The stopped flag is cleared first, before the activity is brought back or its pages are
        // changed.
        AppState.setActivityStopped(false);
        if(activityStopped) {
            Intent intent = new Intent(context, MainActivity.class);
            // When paused, the existing activity is reordered to the front; otherwise CLEAR_TOP
            // with SINGLE_TOP drops anything above it and reuses it, with NEW_TASK added.
            if(AppState.isPaused())
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            else
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // After a language change, the process is ended right after the start request.
            if(AppState.hasLanguageChanged()) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                onDestroy();
            }
        }
        else {
            // With the activity still running, only its page container changes. Pending menu
            // changes are committed and the tab position saved first. Then it goes back if songs
            // are unsaved, or switches to tab 1 unless a card edit dialog is open.
            if(AppState.isMenuPageShown()) {
                ((MainActivity) context).getLayoutContainer().commitMenuChanges();
                ((MainActivity) context).getLayoutContainer().saveTopTabPosition();
            }
            if(AppState.isUnsavedSongs())
                ((MainActivity) context).getLayoutContainer().handleBack();
            else if(!AppState.isCardEditDialogOpen())
                ((MainActivity) context).getLayoutContainer().setTab(1);
        }
    }

    @Override
    public void shareTrack() {
        // Shrinks to the mini window first so the chooser appears over a small player.
        applyMiniLayout();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The shared text is a link built from the entry in AppState.getStids() at index
        // getTrackIndex().
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + AppState.getStids().get(AppState.getTrackIndex()));
        // A null title lets the system chooser use its default heading.
        context.startActivity(Intent.createChooser(shareIntent, null));
    }

    @Override
    public void setPlayIcon(boolean playing) {
        ((MainActivity) context).getLayoutContainer().setPlayIcon(playing);
    }

    @Override
    public void refreshPlaylistPage() {
        ((MainActivity) context).getLayoutContainer().refreshPlaylistPage();
    }

    public void setNormalSize(boolean normal) {
        if (normal) {
            applyNormalLayout();
        } else {
            // Stretches the window to fill the whole screen while keeping its current x and y.
            playerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            playerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.updateViewLayout(playerView, playerParams);
        }
    }

    /**
     * Builds the kill view's params once, 50 dp square and 10 dp above the bottom edge. It adds
     * the view hidden, and setKillViewVisible makes it visible during a drag.
     */
    public void addKillView() {
        // Params are built once; later calls reuse them, including any position set by
        // setKillViewVisible.
        if(killParams == null) {
            killParams = new WindowManager.LayoutParams();
            killParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            killParams.format = PixelFormat.RGBA_8888;
            killParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            killParams.gravity = Gravity.START | Gravity.TOP;
            // 50 dp square. At density 3.0 that is 150 px, centred horizontally at 540 - 75 = 465
            // on a 1080 px wide screen.
            killParams.width = (int) (50 * displayMetrics.density);
            killParams.height = (int) (50 * displayMetrics.density);
            killParams.x = (screenWidth / 2 - killParams.width / 2);
            killParams.y = (screenHeight - statusBarHeight - killParams.height - (int) (10 * displayMetrics.density));
        }
        windowManager.addView(killView, killParams);
        killView.setVisibility(View.GONE);
    }

    /**
     * Turning on moves the player to the mini spot only on the playlist or songs list page. Turning off
     * hides the player, marks the songs unsaved and pauses it.
     */
    public void setPlayerVisible(boolean visible) {
        // Showing clears the unsaved flag that hiding sets.
        if (visible) {
            AppState.setUnsavedSongs(false);
            if(AppState.isPlaylistPageShown() || AppState.isSongsListPageShown()) {
                playerParams.x = miniX;
                playerParams.y = miniY;
                windowManager.updateViewLayout(playerView, playerParams);
            }
            playerView.setVisibility(View.VISIBLE);
        } else {
            playerView.setVisibility(View.INVISIBLE);
            AppState.setUnsavedSongs(true);
            AppState.setPlaying(false);
            playerView.pause();
            // The playlist page is refreshed so its play state matches the stopped player.
            if(AppState.isPlaylistPageShown())
                ((MainActivity)context).getLayoutContainer().refreshPlaylistPage();
        }
    }

    public void cancelCountdown() {
        // The null check lets this run before any countdown was started, as it does from
        // onDestroy.
        if(countdownTimer != null) countdownTimer.cancel();
    }

    /**
     * The player's x plus half its width must pass the kill view's x minus half its width, and its
     * x must lie left of the kill view's x plus half its width. Then the player's top plus half
     * the mini height must be below the kill view's top. Example: with the kill view at x 465 and
     * width 150, a player at x 300 and width 600 gives 600 > 390 and 300 < 540, so only the
     * vertical test decides.
     */
    public boolean isOverKillZone() {
        if(playerParams.x + playerParams.width / 2 > killParams.x - killParams.width / 2 && playerParams.x < killParams.x + killParams.width / 2) {
            return (playerParams.y + miniHeight / 2) > killParams.y;
        }
        return false;
    }

    /**
     * Does nothing before showPlayer has created the params. Along with the size, it sets the premium,
     * tutorial and mini-layout flags that the touch handler reads to tell mini mode from normal
     * mode.
     */
    public void applyMiniLayout() {
        if(playerParams != null) {
            AppState.setPremium(true);
            AppState.setTutorialSeen(true);
            playerParams.width = miniWidth;
            playerParams.height = miniHeight;
            if(AppState.isFullScreen()) {
                // In full screen the mini player sits 10 dp from the right and 70 dp from the
                // top of the swapped dimensions.
                playerParams.x = screenHeight - miniWidth - (int) (10 * displayMetrics.density);
                playerParams.y = (int) (70 * displayMetrics.density);
            } else {
                playerParams.x = miniX;
                playerParams.y = miniY;
            }
            windowManager.updateViewLayout(playerView, playerParams);
            AppState.setMiniLayout(true);
        }
    }

    /**
     * Clears the mini-layout flag, so touches on the panel toggle controls instead of dragging.
     */
    public void applyNormalLayout() {
        if(playerParams != null) {
            playerParams.width = normalWidth;
            playerParams.height = normalHeight;
            playerParams.x = normalX;
            playerParams.y = normalY;
            windowManager.updateViewLayout(playerView, playerParams);
            AppState.setMiniLayout(false);
            // Also clears the unsaved-songs flag that hiding the player sets.
            AppState.setUnsavedSongs(false);
        }
    }

    /**
     * Removes every view that is attached to the window, hidden ones too.
     */
    public void removeViews() {
        if(playerView != null) {
            // removeView throws for a view that is not attached, so each view is checked first.
            if(playerView.isAttachedToWindow())
                windowManager.removeView(playerView);
        }
        if(killView != null) {
            if(killView.isAttachedToWindow())
                windowManager.removeView(killView);
        }
    }

    public PlayerPanel getPlayerPanel() { return playerView; }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder hands back this same service instance.
        return new FloatPlayerBinder();
    }

    public class FloatPlayerBinder extends Binder {
        public FloatPlayerService getService(){
            return FloatPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //initialize Notification
        notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.playlist_title));
        notification = notificationBuilder.build();

        //Start in foreground
        startForeground(11111, notification);

        // Both the window manager and the kill view come from the application context, not from
        // the activity later passed to showPlayer.
        if(windowManager == null) windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if(killView == null) killView = new FloatKillView(getApplicationContext());
        // Status bar height from the internal dimension resource
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            // If any step here throws, statusBarHeight stays 0 and the layouts below leave no room
            // for the status bar.
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(obj);
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing in this class measures the display again after this point.
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        normalWidth = screenWidth;
        // At 1080 x 1920 px, with a 72 px status bar and density 3.0, normalHeight is (1920 - 72)
        // / 2 - 120 = 804 and normalY is 960 + 36 + 120 = 1116. The normal window therefore ends
        // exactly at the 1920 px bottom.
        normalHeight = (screenHeight - statusBarHeight) / 2 - (int) (40 * displayMetrics.density);
        normalX = 0;
        normalY = screenHeight / 2 + statusBarHeight / 2 + (int) (40 * displayMetrics.density);
        // In the same example miniWidth is 600 and miniHeight 330. miniX is 1080 - 615 = 465,
        // which leaves a 15 px right margin, and miniY is 960 - 36 = 924.
        miniX = screenWidth - (int) (205 * displayMetrics.density);
        miniY = screenHeight / 2 - statusBarHeight / 2;
        miniWidth = (int) (200 * displayMetrics.density);
        miniHeight = (int) (110 * displayMetrics.density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled even when no player was ever shown.
        cancelCountdown();
        // playerView exists only after showPlayer, so a service destroyed before then skips cleanup.
        if(playerView != null) {
            // Playback is paused before the windows are removed and the panel released.
            playerView.pause();
            removeViews();
            playerView.release();
        }
    }
}
