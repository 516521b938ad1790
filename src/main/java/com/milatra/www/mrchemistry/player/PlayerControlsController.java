/*
 * Drives the player's on-screen controls. It wires the panel's buttons and touch area to one touch
 * handler and takes seek bar changes and player callbacks that update the play icon, seek bar,
 * times and loading state. Touches act by the AppState mini-layout flag. In normal layout a tap
 * toggles the controls; in mini layout touches drag the window or open the app, and the host does
 * the window work through PlayerControls. Controls fade out 2 seconds after being shown while
 * playing, timed by a main-thread handler. Playback state lives in AppState, so this class and the
 * host read the same flags.
 */
package com.milatra.www.mrchemistry.player;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.controller.PlayerControls;

public class PlayerControlsController implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, VideoPlayer.PlayerListener {
    /**
     * The main-looper handler makes the hide task run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single task instance, so removeCallbacks can cancel a pending hide.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            animateControls(0.0f);
        }
    };
    private PlayerControls host;
    private ConstraintLayout controlsLayout;
    private ImageView beatButton;
    private ImageView playButton;
    private ImageView secondaryIcon;
    private ImageView fullScreenButton;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView titleText;
    private ProgressBar progressSpinner;
    private SeekBar seekBar;
    private View touchPanel;
    private PlayerPanel panel;
    private Context context;
    private ImageView shareButton;
    private ImageView nextButton;
    private ImageView previousButton;
    /**
     * Raw screen coordinates of the DOWN event, used to detect when a mini drag starts.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * 0 until the finger moves more than 5 px from the start, then 1 for the rest of the gesture;
     * it is reset on each DOWN.
     */
    private int dragState;
    /**
     * True while the user holds the seek bar, so player progress reports do not move the thumb
     * under the finger.
     */
    private boolean seeking = false;
    /**
     * False until the player reports a ready state, and again while loading or after status -1;
     * animateControls does nothing while it is false.
     */
    private boolean controlsEnabled = false;
    private boolean controlsVisible = true;
    /**
     * The position just sought to, or -1 for none; updateProgress ignores reports until they match
     * it.
     */
    private int seekTarget = -1;

    PlayerControlsController(PlayerPanel panel, View v, PlayerControls host, Context context) {
        this.panel = panel;
        this.host = host;
        this.context = context;
        beatButton = (ImageView) v.findViewById(R.id.imgvBeat);
        fullScreenButton = (ImageView) v.findViewById(R.id.imgvFullScreen);
        playButton = (ImageView) v.findViewById(R.id.imgvPlayInPlayer);
        shareButton = (ImageView) v.findViewById(R.id.imgvShare);
        nextButton = (ImageView) v.findViewById(R.id.imgvNextInPlayer);
        previousButton = (ImageView) v.findViewById(R.id.imgvPreviousInPlayer);
        currentTimeText = (TextView) v.findViewById(R.id.txtVideoCurrentTime);
        durationText = (TextView) v.findViewById(R.id.txtViedoDurationTime);
        titleText = (TextView) v.findViewById(R.id.txtTitleInPlayer);
        progressSpinner = (ProgressBar) v.findViewById(R.id.progressBarInPlayer);
        controlsLayout = (ConstraintLayout) v.findViewById(R.id.layoutController);
        touchPanel = v.findViewById(R.id.vPanel);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        // Every button and the panel share this one touch listener, which tells them apart by the
        // view passed in.
        seekBar.setOnSeekBarChangeListener(this);
        touchPanel.setOnTouchListener(this);
        beatButton.setOnTouchListener(this);
        shareButton.setOnTouchListener(this);
        fullScreenButton.setOnTouchListener(this);
        playButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        previousButton.setOnTouchListener(this);

    }

    /**
     * The playing flag holds the play state. togglePlayback and the auto-hide checks read it
     * back.
     */
    private void setPlayState(boolean playing) {
        AppState.setPlaying(playing);
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_36dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_36dp);
        }
        // The host mirrors the icon on the page container.
        host.setPlayIcon(playing);
    }

    private void animateControls(final float alpha) {
        // Ignored while controls are disabled, so showing or hiding cannot start during loading.
        if(controlsEnabled) {
            // Any non-zero alpha counts as visible, which is what toggleControls reads the next
            // time.
            controlsVisible = alpha != 0.0f;
            // Only a full fade-in while playing arms the auto-hide; any other call cancels a
            // pending one.
            if (alpha == 1.0f && AppState.isPlaying()) {
                scheduleAutoHide();
            } else {
                uiHandler.removeCallbacks(hideControlsTask);
            }
            if(AppState.isFullScreen()) {
                fullScreenButton.setImageResource(R.drawable.smallscreen_1_1);
            }
            else {
                fullScreenButton.setImageResource(R.drawable.fullscreen_v1_1);
            }
            controlsLayout.animate().alpha(alpha).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The layout becomes visible at the start of a fade-in so it can be seen
                    // animating, and the button set is chosen then. In full screen, next and
                    // previous show and share hides; beat shows only outside full screen and when
                    // the list type is not "3".
                    if (alpha == 1.0f) {
                        controlsLayout.setVisibility(View.VISIBLE);
                        if (!AppState.getListType().equals("3") && !AppState.isFullScreen())
                            beatButton.setVisibility(View.VISIBLE);
                        else
                            beatButton.setVisibility(View.INVISIBLE);
                        if (AppState.isFullScreen()) {
                            shareButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            previousButton.setVisibility(View.VISIBLE);
                        } else {
                            shareButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.GONE);
                            previousButton.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE after a fade-out, so the hidden controls stop taking touches and space.
                    if (alpha == 0.0f) {
                        controlsLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        }
    }

    private void scheduleAutoHide() {
        // Removing first keeps only one hide pending, so each call restarts the full 2 seconds.
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.postDelayed(hideControlsTask, 2000);
    }

    private void toggleControls() {
        animateControls(controlsVisible ? 0.0f : 1.0f);
    }

    private void togglePlayback() {
        // The new state is stored first, then read back to choose resume or pause.
        setPlayState(!AppState.isPlaying());
        if(AppState.isPlaying())
            panel.resume();
        else
            panel.pause();
    }

    @Override
    public void onPrepared() {
    }

    @Override
    public void onBuffered(double percent) {
    }

    @Override
    public void updateProgress(float progress) {
        // Reports are dropped while the thumb is held, and after a seek until the reported time
        // formats the same as the target. A target of 0 or -1 lets every report through. Once a
        // report is accepted the target is cleared, so later reports move the bar again.
        if (!seeking && (seekTarget <= 0 || AppContext.formatTime(progress).equals(AppContext.formatTime(seekTarget)))) {
            seekTarget = -1;
            seekBar.setProgress((int) progress);
        }
    }

    @Override
    public void onPlayerStateChanged(int status) {
        // Any state change ends the wait for a seek target.
        seekTarget = -1;
        switch (status) {
            // Statuses 1, 2 and 5 enable the controls; only 1 counts as playing, which also arms
            // the auto-hide.
            case 1:
            case 2:
            case 5:
                touchPanel.setBackgroundColor(ContextCompat.getColor(AppContext.getInstance(), android.R.color.transparent));
                progressSpinner.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                if(!AppState.getListType().equals("3") && !AppState.isFullScreen()) beatButton.setVisibility(View.VISIBLE);
                if (!AppState.isFullScreen()) {
                    shareButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }
                else {
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
                controlsEnabled = true;
                setPlayState(status == 1);
                if (AppState.isPlaying())
                    scheduleAutoHide();
                else
                    uiHandler.removeCallbacks(hideControlsTask);

                break;
            // Status 3 swaps the play button for the spinner and disables the controls.
            case 3:
                playButton.setVisibility(View.INVISIBLE);
                progressSpinner.setVisibility(View.VISIBLE);
                controlsEnabled = false;
                break;
            // Status -1 blackens the panel and disables the controls but keeps the play button.
            // Any other value changes nothing but the seek target.
            case -1:
                touchPanel.setBackgroundColor(ContextCompat.getColor(AppContext.getInstance(), android.R.color.black));
                controlsEnabled = false;
                progressSpinner.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    @Override
    public void setDuration(float duration) {
        durationText.setText(AppContext.formatTime(duration));
        // The seek bar max is the duration truncated to an int, in the same units updateProgress
        // receives.
        seekBar.setMax((int) duration);
    }

    @Override
    public void onSeekComplete(int i) {
    }

    public void hideAllButtons() {
        playButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        beatButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBufferingUpdate(int i) {
    }

    @Override
    public void onInfo(String info) {
    }

    public void resetProgress() {
        // Max 0 with progress 0 leaves an empty bar until setDuration sets a new max.
        seekBar.setProgress(0);
        seekBar.setMax(0);
        // The text clears are posted to the views' queues, so they run on the UI thread after
        // anything already queued there.
        durationText.post(new Runnable() {
            public void run() {
                durationText.setText("");
            }
        });
        currentTimeText.post(new Runnable() {
            public void run() {
                currentTimeText.setText("");
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called both for user drags and for setProgress from updateProgress, so the time text
        // follows either one.
        currentTimeText.setText(AppContext.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is issued before seeking is cleared, and the target makes updateProgress ignore
        // reports of the old position until the new one is reported.
        seekTarget = seekBar.getProgress();
        panel.seek(seekBar.getProgress());
        seeking = false;
    }

    /**
     * Returns true for every event so this view keeps receiving MOVE and UP after DOWN.
     * isMiniLayout() is true only in mini layout, where touches drag the window.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                // The kill view appears and the start point is recorded only in mini layout;
                // dragState resets for every gesture.
                if (AppState.isMiniLayout()) {
                    host.setKillViewVisible(true);
                    touchStartX = (int) event.getRawX();
                    touchStartY = (int) event.getRawY();
                }
                dragState = 0;
                break;
            case (MotionEvent.ACTION_UP):
                if (v == touchPanel) {
                    // In normal layout a panel tap toggles the controls; in mini layout a drag
                    // ends here without any tap action.
                    if (!AppState.isMiniLayout() || dragState != 0) {
                        if (!AppState.isMiniLayout()) {
                            toggleControls();
                            if (AppState.isPlaying())
                                scheduleAutoHide();
                        }
                    } else {
                        // A tap without a drag in mini layout opens the app. applyMiniLayout sets
                        // the premium and tutorial flags, so the first tap takes this branch and
                        // clears premium. A later tap, before applyMiniLayout runs again, sends
                        // the app to the back first. With the tutorial flag false nothing opens.
                        if (AppState.isPremium() && AppState.isTutorialSeen()) {
                            AppState.setPremium(false);
                            AppState.setPaused(false);
                            host.openFromMiniPlayer(AppState.isActivityStopped());
                        } else if (!AppState.isPremium() && AppState.isTutorialSeen()) {
                            AppState.setPaused(true);
                            ((MainActivity) context).moveAppToBack();
                            host.openFromMiniPlayer(AppState.isActivityStopped());
                        }
                    }
                } else if (v == playButton) {
                    togglePlayback();
                } else if (v == beatButton) {
                    // Beat and share act only outside full screen, the same rule that hides those
                    // buttons.
                    if (!AppState.getListType().equals("3") && !AppState.isFullScreen())
                        host.showBeatDialog();
                } else if (v == shareButton) {
                    if (!AppState.isFullScreen())
                        host.shareTrack();
                } else if (v == fullScreenButton) {

                    // The icon is swapped at once; the orientation change itself is left to
                    // MainActivity.
                    if (AppState.isFullScreen()) {
                        fullScreenButton.setImageResource(R.drawable.fullscreen_v1_1);
                        ((MainActivity) context).toggleOrientation();
                    } else {
                        fullScreenButton.setImageResource(R.drawable.smallscreen_1_1);
                        ((MainActivity) context).toggleOrientation();
                    }
                } else if (v == nextButton) {
                    if (AppState.isFullScreen())
                        panel.playNext();
                } else if (v == previousButton) {
                    if (AppState.isFullScreen())
                        panel.playPrevious();
                } else if (v == secondaryIcon) {
                }
                // Every UP, from any view, checks the drop against the kill zone and hides the
                // kill view, even when it was never shown.
                host.closeIfOverKillView();
                host.setKillViewVisible(false);
                break;
            case (MotionEvent.ACTION_MOVE):
                if (AppState.isMiniLayout()) {
                    if (dragState == 0) {
                        // Example: DOWN at (100, 100) and MOVE to (104, 106) gives dy 6 > 5, so
                        // dragging starts. From then on the raw finger point is passed as the
                        // window centre.
                        if ((Math.abs(event.getRawX() - touchStartX) > 5.0f || Math.abs(event.getRawY() - touchStartY) > 5.0f))
                            dragState = 1;
                    }
                    if (dragState == 1) {
                        host.moveMiniPlayerTo((int) event.getRawX(), (int) event.getRawY());
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
