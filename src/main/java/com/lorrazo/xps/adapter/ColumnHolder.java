/*
 * Gathers a row layout's TextViews whose ids are named tvColumn0, tvColumn1 and so on, and keeps a
 * matching list of per-column keys. setConvertView fills both lists together and must run before
 * the accessors.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public final class ColumnHolder extends XpsItemViewHolder {
	ArrayList<TextView> columnViews;
	ArrayList<String> columnKeys;
	
	public ColumnHolder() {
		columnViews = new ArrayList<TextView>(4);
		columnKeys = new ArrayList<String>(4);
	}
	
	@Override
	public final void setConvertView(View convertView) {
		super.setConvertView(convertView);
		
		Context ctx = convertView.getContext();
		int index = 0;
		while (true) {
			TextView tvColumn;			
			// Ids are resolved by name in ascending order, and the scan ends at the first missing
			// one, so a gap hides every later column.
			int tvId = ctx.getResources().getIdentifier("tvColumn" + index++, "id", ctx.getPackageName());
			if (tvId == 0 || null == (tvColumn = (TextView) convertView.findViewById(tvId))) {
				return;
			}
			columnViews.add(tvColumn);
			// A null key is added for each view so keys stay index-aligned with views.
			columnKeys.add(null);
		}
	}		
	
	public final int getColumnCount() {
		return this.columnViews.size();
	}
	
	public final void setColumnKey(int index, String key) {
		// An index at or past the column count is ignored rather than throwing.
		if (this.columnKeys.size() > index) {
			this.columnKeys.set(index, key);
		}
	}	
	
	public final String getColumnKey(int index) {
		return this.columnKeys.size() > index ? this.columnKeys.get(index) : null;
	}
	
	public final TextView getColumnView(int index) {
		// Unlike the key accessors, this has no bounds check.
		return this.columnViews.get(index);
	}
}
