/*
 * Clears the search bar's text field on a click, hiding the clear button and showing the search
 * button when each exists.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {
    final SearchBar searchBar;

    ClearClickListener(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

	@Override
	public void onClick(View v) {
		searchBar.editText.setText(null);
        if (searchBar.clearButton != null) searchBar.clearButton.setVisibility(View.INVISIBLE);
        if (searchBar.searchButton != null) searchBar.searchButton.setVisibility(View.VISIBLE);
        if (searchBar.clearButton != null && searchBar.listener != null) {
            // Mode 1 reports a null selection to the listener; any other mode reports a null
            // change.
            if (1 == searchBar.mode) {
                searchBar.listener.onItemSelected(null);
            } else {
                searchBar.listener.onItemChanged(null);
            }
        }
	}
}
