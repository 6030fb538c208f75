/*
 * Shows a list of IXData items in a dialog and lets the user delete entries when the list is an
 * XPSDataArrayStore. The constructor decides whether editing is allowed. onCreate builds the nav
 * bar and list, and onStart pushes the current items into the adapter. Delete clicks come back to
 * onClick, which changes and saves the store and then redraws the list. EditToggleListener uses
 * the package-visible adapter field to switch edit mode.
 */
package com.lorrazo.xps.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.CellRenderer;
import com.lorrazo.xps.base.CallbackDialog;

import java.util.List;

public final class DataListActivity extends CallbackDialog implements View.OnClickListener {

	private CharSequence title;
	private List<? extends IXData> items;
	/**
	 * True only when items is an XPSDataArrayStore. In that case the nav bar offers an Edit button
	 * and onClick can cast items to that store.
	 */
	private boolean editable = false;
	
	CellRenderer adapter;
	
	public DataListActivity(Context context, CharSequence title, List<? extends IXData> items) {
		super(context);
		this.title = title;
		this.items = items;
		editable = items instanceof XPSDataArrayStore;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_list_dialog);
		
		resetNavBar();
		getNavBar().setTitle(title);
		if(editable){
			getNavBar().setRightButton(getContext().getString(R.string.edit), 0);
			getNavBar().setRightButtonListener(new EditToggleListener(this));
		}else{
			// Passing null clears the right button, so a list that is not a store shows no way
			// into edit mode.
			getNavBar().setRightButton(null, 0);
		}
		
		adapter = new CellRenderer(getContext());
		adapter.setItemLayout(R.layout.data_list_item);
		// The adapter receives this dialog through enableEdit. Delete-button clicks arrive in
		// onClick through that link.
		adapter.enableEdit(this);
		
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new ItemClickListener(this));
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Items are re-set on every start, not only at creation, so the list shows whatever the
		// list holds at that moment.
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(R.id.btnDelete == v.getId()){
			XPSDataArrayStore store = (XPSDataArrayStore)items;
			// The item to remove is the one stored as the tag on the clicked delete button. save()
			// then writes the changed store before the list is redrawn.
			store.remove(v.getTag());
			store.save();
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}
}
