/*
 * Turns any click on the views using this listener into a search on its owning SearchBar.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class BarClickListener implements View.OnClickListener {
	final SearchBar owner;

	BarClickListener (SearchBar owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		// The clicked view is ignored.
		owner.performSearch();
	}
}
