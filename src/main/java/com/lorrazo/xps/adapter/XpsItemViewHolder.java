/*
 * Looks up the standard row child views by id once, when a row view is attached, so later binds
 * can reuse them. A layout lacking an id leaves that field null. XpsDataBind's bind methods return
 * false for a null view.
 */
package com.lorrazo.xps.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xps.R;

public class XpsItemViewHolder extends BaseViewHolder {

	public View convertView;
	public TextView titleText;
	public TextView summaryText;
	public TextView dateText;
	public ImageView iconImage;
	public ImageView downloadIconImage;
	public ImageView badgeImage;
	public ImageView statusImage;

	@Override
	public void setConvertView(View view) {
		this.convertView = view;
		titleText = (TextView) view.findViewById(R.id.title);
		summaryText = (TextView) view.findViewById(R.id.summary);
		dateText = (TextView) view.findViewById(R.id.date);
		iconImage = (ImageView) view.findViewById(R.id.icon);
		downloadIconImage = (ImageView) view.findViewById(R.id.downloadIcon);
		badgeImage = (ImageView) view.findViewById(R.id.badge);
		statusImage = (ImageView) view.findViewById(R.id.status);
	}
}
