/*
 * Adapts a list of XItem entries for a Spinner or list. setItems fills the items list, getValue
 * maps a position to that entry's Value, and getView and getDropDownView both render through
 * bindView, which shows the entry's Name. A Spinner's closed view uses the platform spinner
 * layout; the drop-down and other parents use the single-choice list layout.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrazo.xlib.data.XItem;

import java.util.ArrayList;
import java.util.List;

public final class ItemSpinnerAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private int itemLayoutRes = android.R.layout.simple_list_item_single_choice;
	
	private ArrayList<XItem> items = null;
	
	public ItemSpinnerAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService("layout_inflater");
	}
	
	/**
	 * Reuses and clears the existing list. A String becomes an XItem whose Name and Value are both
	 * that string, an XItem is added as is, and nulls or other types are dropped, so ["a", null,
	 * 5] yields one entry.
	 */
	public void setItems(List<?> items) {
		if (this.items != null) {
			this.items.clear();
		} else {
			this.items = new ArrayList<XItem>(4);
		}
		
		if (items != null && items.size()> 0) {
			for (Object item : items) {
				if (item != null) {
					if (item instanceof String) {
						XItem xItem = new XItem();
						xItem.Name = item.toString();
						xItem.Value = xItem.Name;
						this.items.add(xItem);
					} else if (item instanceof XItem) {
						this.items.add((XItem)item);
					}
				}				
			}
		}	
	}
	
	/**
	 * Returns null for a negative or too-large index, or before any items are set.
	 */
	public String getValue(int selectIndex) {
		String val = null;
		if (selectIndex >= 0 && items != null && selectIndex <items.size())
			val = items.get(selectIndex).Value;
		return val;
	}
	
	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // If this is being called by a spinner
	    if (parent instanceof Spinner) 
	    	return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
	    else
	    	return bindView(position, convertView, parent, itemLayoutRes);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, itemLayoutRes);
	}

	private View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
		View view = convertView;
		if (view == null) {			
			view = inflater.inflate(layoutId, parent, false);
		}
		
		// Text is set only when the view is a TextView; an out-of-range position clears it to
		// null.
		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			String text = null;
			if (position >= 0 && items != null && position < items.size() )
				text = items.get(position).Name;			
			tv.setText(text);		
			tv.setTextColor(Color.BLACK);
		}
		
		return view;
	}
}
