package com.lorrazo.xps.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xps.ViewIds;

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
		titleText = (TextView) view.findViewById(ViewIds.title);
		summaryText = (TextView) view.findViewById(ViewIds.summary);
		dateText = (TextView) view.findViewById(ViewIds.date);
		iconImage = (ImageView) view.findViewById(ViewIds.icon);
		downloadIconImage = (ImageView) view.findViewById(ViewIds.downloadIcon);
		badgeImage = (ImageView) view.findViewById(ViewIds.badge);
		statusImage = (ImageView) view.findViewById(ViewIds.status);
	}
}
