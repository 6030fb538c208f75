/*
 * Applies skin colours and fonts to a bound preference row; while no skin is set, applyStyle
 * returns at once and leaves the row untouched.
 */
package com.lorrazo.xps.preference;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.xlib.ui.XUiSkin;

public final class PreferenceStyler {
	XUiSkin skin = null;
	protected final void applyStyle(View view){
		if(skin == null)return;
		if(skin.hasAttribute("cellBackgroundColor"))
			view.setBackgroundColor(skin.getColor("cellBackgroundColor"));

		// A row with a summary counts as a setting, with the summary in settingChoise and the
		// title in settingDesc; a row without a summary is styled as a group title.
		TextView sumary = (TextView)view.findViewById(android.R.id.summary);
		if(sumary != null){
			skin.setFont(sumary, "settingChoise", false);

			sumary = (TextView)view.findViewById(android.R.id.title);
			if(sumary != null)
				skin.setFont(sumary, "settingDesc", false);
		}else{
			sumary = (TextView)view.findViewById(android.R.id.title);
			if(sumary != null){
				skin.setFont(sumary, "groupTitle", false);
			}
		}
	}
	
}
