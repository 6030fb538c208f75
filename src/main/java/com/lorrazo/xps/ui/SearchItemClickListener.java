/*
 * Maps a tapped row to an item and sends it as the owning search dialog's result before dismissing
 * the dialog.
 */
package com.lorrazo.xps.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.xlib.data.XItem;

final class SearchItemClickListener implements AdapterView.OnItemClickListener {

	final ItemSearchDialog owner;
    SearchItemClickListener(ItemSearchDialog owner){
		this.owner = owner;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		XItem item = null;
		// A non-empty filtered list means the rows show filtered items; when it is null or empty,
		// positions index the full list.
		if(owner.filteredItems!=null && owner.filteredItems.size()>0){
			item = owner.filteredItems.get(position);
		}else{
			item = owner.items.get(position);
		}
		owner.sendResult(item);
		owner.dismiss();
	}
}
