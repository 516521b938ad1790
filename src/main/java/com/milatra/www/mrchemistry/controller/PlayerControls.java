package com.milatra.www.mrchemistry.controller;

/**
 * Commands that a playback controller sends to its player.
 */
public interface PlayerControls {
	void stop();
	void setTitle(String title);
	void setPlaying(boolean playing);
	void seekTo(int progress, int duration);
	void pause();
	void setShuffle(boolean isShuffle);
	void next();
	void setRepeat(boolean isRepeat);
	void previous();
}
