package com.milatra.www.mrchemistry.controller;

/**
 * The list that CardSyncManager updates by card position.
 */
public interface CardListView {

	void removeItem(int position);
	void addItem(int position, String url);
	void addItemAt(int position, String urlTitle, int commS);
	void saveCard(int position, String cardName, boolean isEdit);
	void showMessage(String msg);
	void setChecked(String webId, boolean isChecked);
	String findWebId(String name);
	void refreshView();
	void clearItems();
	void setPosition(int position);

}
