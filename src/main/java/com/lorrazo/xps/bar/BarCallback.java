/*
 * Two string notifications: a selected item's value and a changed filter.
 */
package com.lorrazo.xps.bar;

public interface BarCallback {
	void onItemSelected(String itemValue);
	void onItemChanged(String filter);
}
