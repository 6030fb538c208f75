/*
 * Check-box preference that, after the framework binds its row view, hands that view to a
 * PreferenceStyler for skin colours and fonts.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class XCheckBoxPreference extends CheckBoxPreference{
	private PreferenceStyler styler = null;
	public XCheckBoxPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
	}
	
	public XCheckBoxPreference(Context context, AttributeSet attrs, int defStyle){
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
