/*
 * Forwards a tapped row's data to the owning DataListActivity as its result, then calls the
 * owner's dismiss.
 */
package com.lorrazo.xps.ui;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	final DataListActivity owner;
    ItemClickListener(DataListActivity owner){
		this.owner = owner;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		owner.sendResult(owner.adapter.getItemData(position));
		owner.dismiss();
	}
}
