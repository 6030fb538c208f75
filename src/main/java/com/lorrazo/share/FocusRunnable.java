package com.lorrazo.share;

import android.view.View;

import com.lorrazo.xps.ViewIds;

final class FocusRunnable implements Runnable {

	final ShareActivity activity;
	
	FocusRunnable(ShareActivity activity){
		this.activity = activity;
	}
	
	public final void run() {
		final View vcontent = this.activity.findViewById(ViewIds.content);
		vcontent.findViewById(ViewIds.sendButton).requestFocus(); 
		vcontent.findViewById(ViewIds.contentText).setFocusable(true);
		vcontent.findViewById(ViewIds.contentText).setFocusableInTouchMode(true); 
	}
}
