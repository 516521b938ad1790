/*
 * Declares what the main screen exposes to its collaborators: tab and play-icon state, page
 * reloads and menu commits, back handling, photo display, and access to the activity bridge and
 * the network client.
 */
package com.milatra.www.mrchemistry.controller;

import android.graphics.Bitmap;

import com.milatra.www.mrchemistry.manager.ActivityBridge;
import com.milatra.www.mrchemistry.network.ApiClient;

public interface ActivityView {

	void setTab(int position);
	void setPlayIcon(boolean playing);
	boolean handleBack();
	void showTrackCell();
	void reloadMenuPage();
	void refreshPlaylistPage();
	void commitMenuChanges();
	void reloadPlaylistPage();
	void saveTopTabPosition();
	void reloadData();
	ActivityBridge getController();
	void loadCards();
	ApiClient getVolleyManager();
	void setPhoto(Bitmap bitmap);

}
