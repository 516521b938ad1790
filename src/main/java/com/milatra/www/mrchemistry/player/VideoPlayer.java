/*
 * Declares the callbacks a player's controls receive. PlayerView calls onPrepared,
 * onPlayerStateChanged, setDuration, updateProgress, setTitle and onError; it calls none of the
 * others.
 */
package com.milatra.www.mrchemistry.player;

/**
 * Holds the callbacks a player's controls receive. PlayerView reports the page's events to them.
 */
public interface VideoPlayer {

    interface PlayerListener {
        void onPrepared();
        void onBuffered(double percent);
        void updateProgress(float progress);
        void onPlayerStateChanged(int status);
        void onError(String message);
        void onCompletion();
        void setTitle(String title);
        void setDuration(float duration);
        void onSeekComplete(int i);
        void onBufferingUpdate(int i);
        void onInfo(String info);
    }
}
