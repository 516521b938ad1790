/*
 * A one-method contract for anything that can be told to refresh itself.
 */
package com.milatra.www.mrchemistry.controller;

public interface Refreshable {
	void refresh();
}
