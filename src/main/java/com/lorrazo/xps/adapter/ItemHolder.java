/*
 * Keeps direct references to the child views of one item cell, found by id in setConvertView. Any
 * reference is null when the layout lacks that id. ItemAdapter also sets title and updateStatus to
 * null to switch them off. owner links back to the creating adapter.
 */
package com.lorrazo.xps.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xps.R;

public final class ItemHolder extends BaseViewHolder
{
	public View itemView;
	public TextView title;
	public TextView desc;
	public TextView date;
	public ImageView icon;
	public ImageView updateStatus;
	public ImageView background;
	public ImageView frame;
	
	final ItemAdapter owner;
	public ItemHolder(ItemAdapter adapter) {
		this.owner = adapter;
	}

	/**
	 * Must run before the fields are read. Calling it again with another view replaces every
	 * reference.
	 */
	@Override
	public final void setConvertView(View convertView) {
		this.itemView = convertView;
		this.title = (TextView)convertView.findViewById(R.id.title);
		this.desc = (TextView)convertView.findViewById(R.id.summary);
		this.date = (TextView)convertView.findViewById(R.id.date);
		this.icon = (ImageView)convertView.findViewById(R.id.icon);
		this.updateStatus = (ImageView)convertView.findViewById(R.id.U);
		this.background = (ImageView)convertView.findViewById(R.id.aa);
		this.frame = (ImageView)convertView.findViewById(R.id.R);
	}
}
