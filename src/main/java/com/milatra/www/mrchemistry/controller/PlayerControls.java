package com.milatra.www.mrchemistry.controller;

/**
 * What the player's controls ask of the floating player service.
 */
public interface PlayerControls {
	void closeIfOverKillView();
	void setTitle(String title);
	void setKillViewVisible(boolean visible);
	void moveMiniPlayerTo(int x, int y);
	void showBeatDialog();
	void openFromMiniPlayer(boolean activityStopped);
	void shareTrack();
	void setPlayIcon(boolean playing);
	void refreshPlaylistPage();
}
