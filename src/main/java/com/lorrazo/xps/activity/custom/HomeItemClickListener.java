/*
 * Opens the channel data screen when a home-page picture is tapped.
 */
package com.lorrazo.xps.activity.custom;

import android.view.View;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.activity.XPSDataIntent;

/**
 *在首页做了图片跳转
 *
 */
final class HomeItemClickListener implements View.OnClickListener {
	
	final CcmhkHome home;
	
	HomeItemClickListener(final CcmhkHome parent) {
		home = parent;
	}

	public final void onClick(View view) {
		// The casts throw unless the view tag holds an Integer and the home's data is an
		// XPSChannel.
		new XPSDataIntent(home, (XPSChannel)home.getData(), 
				(Integer)view.getTag()).launch(home);
	}
}
