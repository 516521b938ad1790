package com.milatra.www.mrchemistry.controller;

/**
 * An interface for views that need to be given the dimensions of pages.
 */

public interface DimensionListener {
	/**
	 * Receives the single item width and the full page width.
	 */
	void onDimensionChanged(int itemWidth, int pageWidth);
}
