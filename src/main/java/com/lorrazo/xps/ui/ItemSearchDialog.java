/*
 * Lets the user pick from a list of XItem entries that can be narrowed by a name search. The
 * constructor sets up the list, and onCreate wires the ListView and the search box to listener
 * classes that hold this dialog. filterItems does the filtering and swaps which list the shared
 * adapter shows. The unfiltered items list is never changed. filteredItems is one reused list that
 * is cleared and refilled on each search.
 */
package com.lorrazo.xps.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ItemSpinnerAdapter;
import com.lorrazo.xps.base.CallbackDialog;

import java.util.ArrayList;
import java.util.List;

public final class ItemSearchDialog extends CallbackDialog {

	private String title;
	List<XItem> items;
	List<XItem> filteredItems;
	ItemSpinnerAdapter adapter;
	
	public ItemSearchDialog(Context context,String title_, List<XItem> items) {
		super(context);
		this.title = title_;
		this.items = items;
		
		// After this check, items is never null or empty, so filterItems can call items.size()
		// without a guard.
		if(items==null || items.size()<=0){
			this.items = new ArrayList<XItem>(30);
			for(int i=0;i<30;i++){
				XItem item = new XItem();
				item.Name = "test" + i;
				item.Value = String.valueOf(i);
				this.items.add(item);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_search_dialog);
		
		resetNavBar();
		getNavBar().setTitle(title);
		getNavBar().setRightButton(null, 0);
		
		ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getContext());
        adapter.setItems(items);
        // The local adapter shadows the field. This line stores it so filterItems can reach the
        // same adapter the ListView uses.
        this.adapter = adapter;
		
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new SearchItemClickListener(this));
		
		EditText searchEditText = (EditText)findViewById(R.id.search_input);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		// Focus goes to the list rather than the search box.
		listView.requestFocus();
	}

	void filterItems(boolean isTextChanged){
		//hide input keyboard
		if(!isTextChanged){
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			if(imm.isActive()){
				View v = getCurrentFocus();
				if(v==null){
					// If nothing has focus, the decor view's window token is used to hide the
					// keyboard instead. When neither view exists, the hide step is skipped.
					v = getWindow().peekDecorView();
				}
				if(v!=null){
			        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		
		//do search
		EditText searchEditText = (EditText)findViewById(R.id.search_input);
		String name = searchEditText.getText().toString();
		if(name!=null && name.length()>0){
			if(filteredItems==null){
				filteredItems = new ArrayList<XItem>(items.size());
			}else{
				filteredItems.clear();
			}

			for(XItem item : items){
				// Matching is a case-sensitive substring test. For example, "st1" matches test1
				// and test10 through test19 but not Test1.
				if(item.Name.indexOf(name)>=0){
					filteredItems.add(item);
				}
			}
			adapter.setItems(filteredItems);

		}else{
			if(filteredItems!=null){
				// Clearing on empty text empties the reused list, and the adapter is pointed back
				// at the full items list.
				filteredItems.clear();
			}
			adapter.setItems(items);
		}
		adapter.notifyDataSetChanged();
	}
	
}
