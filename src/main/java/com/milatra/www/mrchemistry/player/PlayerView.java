/*
 * Runs a web page from the app's assets as a video player and links it both ways. Java drives the
 * page by evaluating script calls such as load and player.pauseVideo. The page calls back through
 * the object registered as "bridge", and each callback becomes a numbered event in dispatch. That
 * event is delivered on the main thread to the PlayerListener given to initialize and to the
 * controller given to setController. Both must be set before the page can report anything, because
 * dispatch calls them without checks.
 */
package com.milatra.www.mrchemistry.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Scanner;

/**
 * Runs the YouTube IFrame player in the page assets/player.html. The page reports its events
 * through the methods marked @JavascriptInterface (object "bridge"); they are handed on to both
 * listeners on the main thread. Times are in seconds.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlayerView extends WebView {
    /**
     * Bound to the main looper whatever thread builds the view, so posted events always reach the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private VideoPlayer.PlayerListener controller;

    public interface PlayerListener {
        void onReady();
        void onData(String data);
        void onStateChange(int playerState);
        void onIdle();
        void onTitleChange(String videoNameOrStid);
        void onMessage(String message);
        void onCurrentTime(float time);
        void onPlaybackChange(int playback);
        void onPosition(double position);
        void onProgress(float progress);
        void onPlaybackError(int playback);
    }

    public PlayerView(Context context) {
        super(context);
        // The page needs JavaScript. Turning off the gesture requirement lets a load start playing
        // without a tap.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Only the methods marked @JavascriptInterface are reachable from the page through this
        // object.
        addJavascriptInterface(this, "bridge");
    }

    public void setController(VideoPlayer.PlayerListener controller) {
        this.controller = controller;
    }

    /**
     * Loads the page; its onReady then reaches the listener.
     */
    public void initialize(PlayerListener listener) {
        this.listener = listener;
        try {
            // The \A delimiter makes the whole asset a single token, so next() reads the full
            // file.
            String page = new Scanner(getContext().getAssets().open("player.html"), "UTF-8").useDelimiter("\\A").next();
            // The page is loaded as a string, so the base URL supplies its origin and the root for
            // its relative links.
            loadDataWithBaseURL("https://www.youtube.com", page, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadVideo(String id, float pos) {
        // For example, loadVideo("abc", 12.5f) runs load('abc',12.5).
        evaluateJavascript("load('" + id + "'," + pos + ")", null);
    }

    public void pause() {
        evaluateJavascript("player.pauseVideo()", null);
    }

    public void resume() {
        evaluateJavascript("player.playVideo()", null);
    }

    public void seekTo(int pos) {
        // The second argument true lets the player seek to a point it has not loaded yet.
        evaluateJavascript("player.seekTo(" + pos + ",true)", null);
    }

    // The page calls these on a background thread, so each event is run on the main thread.
    private void dispatch(final int event, final String text, final float value) {
        // value carries the player state, the seconds or the error code, and int events are cast
        // back from float. Events 2 and 4 use text or value alone. Duration (2) reaches only the
        // controller, and on errors (5) the controller hears first.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 0:
                        listener.onReady();
                        controller.onPrepared();
                        break;
                    case 1:
                        listener.onStateChange((int) value);
                        controller.onPlayerStateChanged((int) value);
                        break;
                    case 2:
                        controller.setDuration(value);
                        break;
                    case 3:
                        listener.onCurrentTime(value);
                        controller.updateProgress(value);
                        break;
                    case 4:
                        listener.onTitleChange(text);
                        controller.setTitle(text);
                        break;
                    case 5:
                        controller.onError(String.valueOf((int) value));
                        listener.onPlaybackError((int) value);
                        break;
                }
            }
        };
        // A call already on the main thread runs at once; others are posted. Posting keeps the
        // events in the order they arrived.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    @JavascriptInterface
    public void onReady() {
        dispatch(0, null, 0);
    }

    /**
     * YouTube states: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued.
     */
    @JavascriptInterface
    public void onStateChange(int state) {
        dispatch(1, null, state);
    }

    @JavascriptInterface
    public void onDuration(float seconds) {
        dispatch(2, null, seconds);
    }

    @JavascriptInterface
    public void onCurrentTime(float seconds) {
        dispatch(3, null, seconds);
    }

    @JavascriptInterface
    public void onTitle(String title) {
        dispatch(4, title, 0);
    }

    /**
     * 2: video not found, 3: not playable embedded, 1: bad id, 0: other.
     */
    @JavascriptInterface
    public void onError(int code) {
        dispatch(5, null, code);
    }
}
