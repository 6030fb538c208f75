/*
 * Forwards the gallery's selection events to the listener stored on the CoverFlow. When an item is
 * selected while the CoverFlow's widthShrunk flag is set, it first clears the flag and requests a
 * layout pass.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.View;
import android.widget.AdapterView;

class CoverFlowItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final CoverFlow flow;
	
	CoverFlowItemSelectedListener(CoverFlow flow) {
		this.flow = flow;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (flow.widthShrunk) {
			flow.widthShrunk = false;
			flow.requestLayout();
		}
		if (null != flow.onItemSelectedListener) {
			flow.onItemSelectedListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (null != flow.onItemSelectedListener) {
			flow.onItemSelectedListener.onNothingSelected(parent);
		}
	}

}
