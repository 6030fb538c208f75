/*
 * Switches the data list between normal and edit mode and relabels the nav bar's right button to
 * match.
 */
package com.lorrazo.xps.ui;

import android.view.View;

import com.lorrazo.xps.R;

final class EditToggleListener implements View.OnClickListener {

	final DataListActivity owner;
	EditToggleListener(DataListActivity owner){
		this.owner = owner;
	}
	@Override
	public void onClick(View v) {
		// Edit mode shows "done" and normal mode shows "edit", so the label always names the next
		// action.
		if(owner.adapter.isEditMode()){
			owner.adapter.setEditMode(false);
			owner.getNavBar().setRightButton(owner.getContext().getString(R.string.edit), 0);
		}else{
			owner.adapter.setEditMode(true);
			owner.getNavBar().setRightButton(owner.getContext().getString(R.string.done), 0);
		}
	}

}
