/*
 * Holds a row's edit, delete and drag views, which setEdit looks up by fixed resource ids;
 * ArrayEditableAdapter and EditClickListener read these fields directly.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.Res;

public class BaseViewHolder {
	public View btnEdit;
	public View btnDelete;
	public ImageView ivDrag;
	public void setConvertView(View view) {
		
	}
	
	public void setEdit(View convertView) {
		btnEdit = convertView.findViewById(Res.id.btnEdit);
		btnDelete = convertView.findViewById(Res.id.btnDelete);
		ivDrag = (ImageView)convertView.findViewById(Res.id.ivDrag);
	}
}
