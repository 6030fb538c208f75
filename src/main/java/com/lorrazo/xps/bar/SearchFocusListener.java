/*
 * Empties the text field when it gains focus on a bar with no listener; otherwise focus changes
 * leave the text as it is.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.widget.EditText;

final class SearchFocusListener implements View.OnFocusChangeListener {
    final SearchBar searchBar;

    SearchFocusListener(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (null == searchBar.listener && hasFocus) {
            ((EditText) v).setText("");
        }
	}
}
