/*
 * Lets implementations fill a BaseViewHolder from an untyped item object.
 */
package com.lorrazo.xps.adapter;

import com.lorrazo.xlib.ui.adapter.BaseViewHolder;

public interface ItemBinder {
	public void bindViewHolder(BaseViewHolder viewHolder, Object item);
}
