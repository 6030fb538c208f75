/*
 * Posted by ShareActivity 50 ms after setup, it moves focus to the send button and then makes the
 * content text focusable again, by key and by touch.
 */
package com.lorrazo.share;

import android.view.View;

import com.lorrazo.xps.R;

final class FocusRunnable implements Runnable {

	final ShareActivity activity;
	
	FocusRunnable(ShareActivity activity){
		this.activity = activity;
	}
	
	public final void run() {
		final View vcontent = this.activity.findViewById(R.id.content);
		vcontent.findViewById(R.id.sendButton).requestFocus(); 
		vcontent.findViewById(R.id.contentText).setFocusable(true);
		vcontent.findViewById(R.id.contentText).setFocusableInTouchMode(true); 
	}
}
