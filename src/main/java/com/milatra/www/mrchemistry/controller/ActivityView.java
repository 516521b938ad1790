package com.milatra.www.mrchemistry.controller;

import android.graphics.Bitmap;

import com.milatra.www.mrchemistry.manager.ActivityBridge;
import com.milatra.www.mrchemistry.network.ApiClient;

/**
 * Operations that the card manager and other classes call on the main screen.
 */
public interface ActivityView {

	void setTab(int position);
	void setLoading(boolean loading);
	boolean isLoggedIn();
	void refreshList();
	void showSearch();
	void hideSearch();
	void showMenu();
	void hideMenu();
	void showDialog();
	void reloadData();
	ActivityBridge getController();
	void getJson();
	ApiClient getVolleyManager();
	void setPhoto(Bitmap bitmap);

}
