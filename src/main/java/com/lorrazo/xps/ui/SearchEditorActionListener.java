/*
 * Runs the owning search dialog's filter when the keyboard sends the search action or an
 * unspecified action (0).
 */
package com.lorrazo.xps.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {

	final ItemSearchDialog owner;
    SearchEditorActionListener(ItemSearchDialog owner){
		this.owner = owner;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((EditorInfo.IME_ACTION_SEARCH == actionId) 
				|| (actionId == 0)) {
			owner.filterItems(false);
		}
		// Returning false leaves the event unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
