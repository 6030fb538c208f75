/*
 * Forwards each change in a compound button's checked state to the share activity's provider.
 */
package com.lorrazo.share;

import android.widget.CompoundButton;

final class ShareCheckListener implements CompoundButton.OnCheckedChangeListener {

	final ShareActivity activity;

	ShareCheckListener(ShareActivity activity){
		this.activity = activity;
	}
	
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.activity.provider.setChecked( isChecked );
	}

}
