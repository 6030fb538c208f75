/*
 * Toggles a row's delete button when its edit button is clicked, using the holder that
 * setEditListener stored as the button's tag. Only one row stays open at a time: clicking another
 * row closes the one in adapter.editingHolder and opens the new one, while clicking the open row
 * again closes it and clears editingHolder. Opening a row hides its drag handle and swaps the edit
 * button's background.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;

import com.lorrazo.xlib.ui.Res;

class EditClickListener implements View.OnClickListener {
	final ArrayEditableAdapter adapter;
	
	EditClickListener(ArrayEditableAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getTag()!=null) {
			BaseViewHolder holder =(BaseViewHolder)v.getTag();
			if (adapter.editingHolder == null) {// open delete btn
				adapter.editingHolder = holder;
				holder.btnDelete.setVisibility(View.VISIBLE);
				if(holder.ivDrag!=null) holder.ivDrag.setVisibility(View.GONE);
				holder.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_2);
			} else {// close delete btn
				// The drag handle is only restored when a drag listener is set, matching what
				// showEdit displays.
				if (adapter.editingHolder.ivDrag!=null && adapter.dragListener!=null) {
					adapter.editingHolder.ivDrag.setVisibility(View.VISIBLE);
				}
				adapter.editingHolder.btnDelete.setVisibility(View.GONE);
				adapter.editingHolder.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_1);
				if (holder != adapter.editingHolder) {
					adapter.editingHolder = holder;
					holder.btnDelete.setVisibility(View.VISIBLE);
					if(holder.ivDrag!=null) holder.ivDrag.setVisibility(View.GONE);
					holder.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_2);
				} else {
					adapter.editingHolder = null;
				}
			}
		}
	}
}
