/*
 * Preference category whose header row, once the framework binds it, is passed to a
 * PreferenceStyler for skin styling.
 */
package com.lorrazo.xps.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

public class XPreferenceCategory extends PreferenceCategory {
	private PreferenceStyler styler = null;
	public XPreferenceCategory(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public XPreferenceCategory(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		// With no styler the header keeps the platform's default look.
		if(styler != null)
			styler.applyStyle(view);
	}

}
