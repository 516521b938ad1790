package com.milatra.www.mrchemistry.controller;

/**
 * An interface for views that need to be given the dimensions of pages.
 */

public interface DimensionListener {
	/**
	 * Receives the hours and minutes left on the sleep timer.
	 */
	void onTimeLeft(int hours, int minutes);
}
