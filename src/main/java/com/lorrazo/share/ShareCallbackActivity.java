/*
 * Passes its launching intent to the default share provider, if one is set, then finishes at once.
 */
package com.lorrazo.share;

import android.app.Activity;
import android.os.Bundle;

public class ShareCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		ShareProvider impl = ShareManager.defaultHandler;
		if(impl!=null){
			impl.onNewIntent(this.getIntent());
		} 
		this.finish();
	}
}
