/*
 * Plain preference that, after the framework binds its row view, passes that view to a
 * PreferenceStyler for skinning.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class XPreference extends Preference{
	private PreferenceStyler styler = null;
	public XPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
	}
	
	public XPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		// With no styler the row keeps the platform's default look.
		if(styler != null)
			styler.applyStyle(view);
	}
	
	
}
