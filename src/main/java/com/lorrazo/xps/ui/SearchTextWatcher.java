/*
 * Re-filters the owning search dialog's items with filterItems(true) after every edit of the
 * search text; the other two callbacks do nothing.
 */
package com.lorrazo.xps.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {

	final ItemSearchDialog owner;
    SearchTextWatcher(ItemSearchDialog owner){
		this.owner = owner;
	}

	@Override
	public void afterTextChanged(Editable s) {
		owner.filterItems(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
