/*
 * Turns a tapped channel button into a channel record and opens it with an XPSDataIntent, launched
 * for a result from the login preference's activity with request code 1.
 */
package com.lorrazo.xps.preference;

import android.view.View;
import android.widget.Button;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.activity.XPSDataIntent;

final class ChannelClickListener implements View.OnClickListener {
	final LoginPreference preference;
	
	ChannelClickListener(LoginPreference preference) {
		this.preference = preference;
	}
	
	@Override
	public final void onClick(View v) {
		// Untagged buttons do nothing; the tag's text becomes the channel link and the button
		// label its title.
		if(v.getTag() != null){
			XPSChannel channel = new XPSChannel();
			channel.title = ((Button)v).getText().toString();
			channel.uiType = 8;
			channel.link = v.getTag().toString();
			(new XPSDataIntent(preference.activity, channel)).launchForResult(preference.activity, 1);
		}
	}
	
}
