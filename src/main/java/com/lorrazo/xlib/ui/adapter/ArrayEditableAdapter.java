/*
 * Adds an edit mode to ArrayAdapter: enableEdit supplies the delete handler and creates an
 * EditClickListener, and subclasses call setEditListener and showEdit while binding rows to wire
 * and show each row's edit, delete and drag views. The row with an open delete button is held in
 * editingHolder, which EditClickListener sets, and cancelEditing closes it on every
 * notifyDataSetChanged. dropItem moves an item for drag reordering and sets orderChanged, which
 * entering edit mode clears.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;

import com.lorrazo.xlib.ui.Res;

public abstract class ArrayEditableAdapter extends ArrayAdapter {
	protected boolean mEditMode = false;
	private View.OnClickListener deleteClickListener;
	private View.OnClickListener editClickListener;
	BaseViewHolder editingHolder;
	private boolean orderChanged = false;
	/**
	 * Only checked against null, to decide whether drag handles are shown.
	 */
	Object dragListener = null;
	
	@Override
	public void notifyDataSetChanged() {
		cancelEditing();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Passing null turns editing off, making canEdit false.
	 */
	public void enableEdit(View.OnClickListener delClickListener) {
		deleteClickListener = delClickListener;
		if (delClickListener!=null) {
			editClickListener = new EditClickListener(this);
		} else {
			editClickListener = null;
		}
	}
	public boolean canEdit() {
		return editClickListener!=null;
	}
	public boolean isEditMode() {
		return mEditMode;
	}
	public void setEditMode(boolean edit) {
		if (edit) { 
			orderChanged = false;
		}
		this.mEditMode = edit;
		if (editingHolder != null) {
			cancelEditing();
		}
		notifyDataSetChanged();
	}
	
	public void setEditListener(BaseViewHolder holder) {
		if(holder.btnEdit!=null) {
			holder.btnEdit.setTag(holder);
			holder.btnEdit.setOnClickListener(editClickListener);
		}
		if(holder.btnDelete!=null) {
			holder.btnDelete.setOnClickListener(deleteClickListener);
		}
	}
	
	/**
	 * When the row has an edit button, the delete button stays as it is until the edit button is
	 * clicked; the delete button's tag always gets the row data so the delete handler can tell
	 * which item was hit.
	 */
	public void showEdit(BaseViewHolder holder,int position) {
		if (canEdit()) {
			if (holder.btnEdit!=null) {
				holder.btnEdit.setVisibility(mEditMode?View.VISIBLE:View.GONE);
				holder.btnDelete.setTag(getItemData(position));
			} else if (holder.btnDelete!=null) {
				holder.btnDelete.setVisibility(mEditMode?View.VISIBLE:View.GONE);
				holder.btnDelete.setTag(getItemData(position));
			}
			
			if (holder.ivDrag!=null) {
				holder.ivDrag.setVisibility(mEditMode&&dragListener!=null?View.VISIBLE:View.GONE);
			}
		}
	}
	public void cancelEditing() {
		if (editingHolder != null) {
			if (editingHolder.ivDrag!=null && mEditMode) {
				editingHolder.ivDrag.setVisibility(View.VISIBLE);
			}
			editingHolder.btnDelete.setVisibility(View.GONE);
			editingHolder.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_1);
		}
	}
	
	public boolean isOrderChanged() {
		return orderChanged;
	}
	
	/**
	 * A target past the end is moved to the last index: with 5 items, dropping to 9 moves the item
	 * to 4. The item is removed before it is reinserted.
	 */
	public void dropItem(int position, int toPosition) {
		if (position>=0 && toPosition>=0 && position!=toPosition) {
			if (toPosition>=items.size()) {
				toPosition = items.size()-1;
			}
			orderChanged = true;
			Item item = items.get(position);
			items.remove(position);
			items.add(toPosition, item);
			
			notifyDataSetChanged();
		}
	}
}
