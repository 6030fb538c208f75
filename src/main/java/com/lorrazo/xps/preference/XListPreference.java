/*
 * List preference that, after the framework binds its row view, hands it to a PreferenceStyler.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class XListPreference extends ListPreference{
	private PreferenceStyler styler = null;
	public XListPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		// With no styler the row keeps its default look.
		if(styler != null)
			styler.applyStyle(view);
	}
	
	
}
