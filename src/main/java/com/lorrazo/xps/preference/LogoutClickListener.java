/*
 * Click handler that passes every tap straight to the login preference's doLogout, whatever view
 * was clicked.
 */
package com.lorrazo.xps.preference;

import android.view.View;

final class LogoutClickListener implements View.OnClickListener {
	final LoginPreference preference;
	
	LogoutClickListener(LoginPreference preference) {
		this.preference = preference;
	}
	
	@Override
	public final void onClick(View v) {
		preference.doLogout();
	}
	
}
