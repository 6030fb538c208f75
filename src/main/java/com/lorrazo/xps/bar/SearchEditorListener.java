/*
 * Runs the search bar's search when the keyboard's search action arrives and marks the bar
 * submitted; until then, an action id of 0 also triggers a search.
 */
package com.lorrazo.xps.bar;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchEditorListener implements TextView.OnEditorActionListener {
    final SearchBar searchBar;

    SearchEditorListener(SearchBar searchBar) {
        this.searchBar = searchBar;
    }
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			searchBar.submitted = true;
			searchBar.performSearch();
        } else if (!searchBar.submitted){
            if (actionId == 0){
            	searchBar.performSearch();
            }
        }
        // Returning false leaves the action unconsumed.
        return false;
	}
}
