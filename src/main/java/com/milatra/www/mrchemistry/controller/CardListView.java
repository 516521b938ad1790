/*
 * Declares card-list operations: refreshing, saving and editing a card, adding an item by URL,
 * loading tracks, toggling webId selection and looking up a SKU by type.
 */
package com.milatra.www.mrchemistry.controller;

public interface CardListView {

	void refreshCard(int position);
	void addItem(int position, String url);
	void loadTracks(int mode, String webId, int index);
	void saveCard(int position, String cardName, boolean isEdit);
	void deselectWebId(String webId);
	void setChecked(String webId, boolean isChecked);
	String findSkuByType(String type);
	void clearSelection();
	void editCurrentCard();
	void setPosition(int position);

}
