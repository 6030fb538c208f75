package com.lorrazo.xps.bar;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrazo.xlib.data.XItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is complex single-choice menu that resembles to Android Spinner.
 * This menu is bound to a view and shown as its context menu.
 */
public final class SelectionMenu {
	private View anchor = null;
	private int selectedIndex = 0;
	private List<XItem> items;
	private int firstMenuId = 0;
	private int lastMenuId = 0;
	private String menuTitle;
	private String defaultValue;

	public SelectionMenu(View anchor) {
		this.anchor = anchor;
	}

	public final void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public final void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public final String getDefaultValue() {
		String res = this.defaultValue;

		if (-1 == selectedIndex) {
			res = null;
		}
		return res;
	}

	public final void setItems(List<HashMap<String, String>> dataItems) {
		if (dataItems != null && dataItems.size() > 0) {
			items = new ArrayList<XItem>(dataItems.size());
			for (HashMap<String, String> col : dataItems) {
				if (col.containsKey("name")) {
					XItem item = new XItem();
					item.Name = col.get("name");
					if (col.containsKey("value")) {
						item.Value = col.get("value");
					} else {
						item.Value = item.Name;
					}
					items.add(item);
				} else if (1 == col.size()) {
					XItem item = new XItem();
					item.Name = col.keySet().iterator().next();
					item.Value = col.get(item.Name);
					items.add(item);
				}
			}
		} else {
			this.items = null;
		}
	}

	/**
	 * Call this to add the title and all items to a context menu,
	 * if the menu is created for the anchor view.
	 * @param menu Menu to which items will be added.
	 * @param view View for which the menu is created.
	 */
	public final void addMenuItems(ContextMenu menu, View view) {
		if (anchor == view) {
			firstMenuId = view.getId(); 
			menu.add(Menu.NONE, firstMenuId, Menu.NONE, menuTitle);
			if (items != null) {
				int count = items.size();
				lastMenuId = firstMenuId + count + 1;
				for (int i = 1; i <= count; i++) {
					menu.add(Menu.NONE, firstMenuId+i, i, items.get(i - 1).Name);
				}
			}
		}
	}

	/**
	 * When user has selected any item, call this method.
	 * @param item The item selected.
	 * @return Returns true if this selection is for this object.
	 */
	public final boolean onMenuItemSelected(MenuItem item) {
		boolean ret = false;
		int itemId = item.getItemId();
		if ((itemId >= firstMenuId) && (itemId <= lastMenuId)) {
			this.selectedIndex = item.getItemId() - firstMenuId - 1;
			ret = true;
		}
		return ret;
	}

	/**
	 * A value will be returned, being available only when user has selected any item through the menu.
	 * @return Null will return if nothing was selected, otherwise, the selected item will be returned.
	 */
	public final String getSelectedValue() {
		String res = null;
		if ((items != null) && (-1 != selectedIndex)) {
			res = items.get(selectedIndex).Value;
		}
		
		return res;
	}

	/**
	 * Get the current value of the menu.
	 * If an item is selected, its value will be returned.
	 * If nothing is selected, the menu title will be returned instead.
	 * @return Null if there are no items, otherwise the value or title described above.
	 */
	public final String getCurrentValue() {
		String title = null;
		if (items == null) {
			title = null;
		} else if (-1 == selectedIndex) {
			title = menuTitle;
		} else {
			title = items.get(selectedIndex).Value;
		}
		
		return title;
	}
	
	/**
	 * Select one item by its value
	 * @param value If the value matches one in the menu, such item will be selected.
	 * 		If it equals the menu title, nothing is selected.
	 * 		Otherwise the first item will be selected.
	 */
	public final void selectValue(String value) {
		if (value != null) {
			selectedIndex = -1;
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (value.equals(items.get(i).Value)) {
						selectedIndex = i;
						break;
					}
				}
				if (-1 == selectedIndex) {
					if (!value.equals(menuTitle)) {
						selectedIndex = 0;
					}
				}
			}
		}
	}
}
