/*
 * Keeps hand-built radio buttons mutually exclusive, and on each check copies the button's tag
 * into the login preference's userType, then rebuilds the form.
 */
package com.lorrazo.xps.preference;

import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import java.util.ArrayList;

final class RadioCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final LoginPreference preference;
	
	RadioCheckedListener(LoginPreference preference) {
		this.preference = preference;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// A RadioGroup already makes its buttons exclusive, so the search runs only for other
			// buttons: it climbs to the nearest TableLayout and reads the sibling list stored as
			// its tag.
			if(!(buttonView.getParent() instanceof RadioGroup)){//diy radio buttons
				ArrayList<CompoundButton> radios = null;
				ViewParent grp = buttonView.getParent();
				while(grp != null){
					if(grp instanceof TableLayout){
						radios = (ArrayList<CompoundButton>)((TableLayout)grp).getTag();
						break;
					}
					grp = grp.getParent();
				}
				if(radios != null){//not a single radio button
					for(CompoundButton rb : radios){
						if(rb.isChecked() && rb != buttonView)
							rb.setChecked(false);
					}
				}
			}
			
			// Only the checked event reaches here; the tag must be a String or the cast throws.
			preference.userType = (String)buttonView.getTag();
			preference.refreshForm(false);
		}
	}
	
}
