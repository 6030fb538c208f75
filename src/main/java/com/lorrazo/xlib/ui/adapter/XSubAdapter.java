/*
 * Shows a window of another BaseAdapter, mapping each position p to offset+p in it; subAdapter
 * sets the window.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class XSubAdapter extends BaseAdapter {
	 BaseAdapter adapter;
	 int offset = 0;
	 int count = 0;
	 
	 public XSubAdapter(BaseAdapter adapter) {
		 this.adapter = adapter;
	 }
	 
	 public void subAdapter(int o, int c) {
		 offset = o;
		 // c is an exclusive end, so subAdapter(10, 25) gives count 15.
		 count = c-o;
	 }
	 
	@Override
	public int getCount() {
		// A window past the wrapped adapter's end is cut to what remains, not below zero: 12
		// items, offset 10 yields 2.
		if (offset+count>adapter.getCount()) {
			return Math.max(0, adapter.getCount()-offset);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(offset+position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(offset+position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(offset+position, convertView, parent);
	}
	
	public int getItemPosition(int position) {
		return offset+position;
	}

}
