/*
 * Backs an Android list adapter with a flat list of Item wrappers, each holding a data object, an
 * optional group and a type tag. setItems rebuilds the list, optionally keeping only entries whose
 * searchText matches a field and filter and recording their original positions so getItemIndex can
 * map back. addItems appends; the grouped overload inserts a header row before its children and
 * gives each child type a view-type number. getItemViewType and getViewTypeCount report those
 * numbers to the list view, so setItemTypeCount must run before grouped addItems, because only it
 * creates the map.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ArrayAdapter extends BaseAdapter {
	public static final int TYPE_GROUP = 0;
	public static final int TYPE_DATA = 1;
	/**
	 * Stays null until the first set or add call; getCount reports 0 meanwhile.
	 */
	ArrayList<Item> items = null;
	
	private int viewTypeCount = 1;
	
	/**
	 * Maps a child type tag to view type 1, 2 and so on in order of first appearance; header rows
	 * are never added, so they fall back to view type 0.
	 */
	private HashMap<Integer, Integer> viewTypeMap;
	private ArrayList<Integer> filterPositions = null;
	
	protected class Item {
		final ArrayAdapter adapter;
		Integer type;
		IXData group;
		IXData data;
		Item(ArrayAdapter baseAdapter, int type, IXData data) {
			this.adapter = baseAdapter;
			this.type = type;
			this.data = data;
		}
		Item(ArrayAdapter baseAdapter, int type, IXData groupData, IXData data) {
			this.adapter = baseAdapter;
			this.type = type;
			this.group = groupData;
			this.data = data;
		}
	}
	
	public ArrayAdapter() {
		super();
		viewTypeCount = 1;
	}
	
	public void afterGetView(View view) {
		
	}
	
	/**
	 * One extra slot is reserved for view type 0: count 3 gives viewTypeCount 4, that is headers
	 * plus three child types. A count of zero or less is raised to 1, so the map is always created
	 * here.
	 */
	public void setItemTypeCount(int count) {
		if (count<=0) {
			count = 1;
		}
		viewTypeCount = count+1;
		if (count>0) {
			viewTypeMap = new HashMap<Integer, Integer>(count);
		}
	}
	
	
	/**
	 * Small or empty lists still get room for 8 items.
	 */
	private void allocItems(int size) {
		if (size>3) {
			items = new ArrayList<Item>(size);
		} else {
			items = new ArrayList<Item>(8);
		}
	}
	
	private void clearTypeState() {
		filterPositions = null;
		if (viewTypeMap!=null) {
			viewTypeMap.clear();
		}
	}
	
	/**
	 * Reuses the existing list if there is one; unlike setItems it leaves the filter positions and
	 * type map as they are.
	 */
	public void resetItems(List<? extends IXData> dataList) {
		int count = dataList!=null?dataList.size():0;
		if (items==null) {
			allocItems(count);
		} else {
			items.clear();
		}
		if (count>0) {
			for(IXData data:dataList) {
				items.add(new Item(this, TYPE_DATA, data));
			}
		}
	}

	/** 设置内容数据 **/
	public void setItems(List<? extends IXData> dataList) {
		clearTypeState();
        resetItems(dataList);
	}
	
	/** 设置内容数据 **/
	public void setItems(List<? extends IXData> dataList, String filter) {
		setItems(dataList, null, filter);
	}
	
	/** 过滤内容数据 **/
	public void setItems(List<? extends IXData> dataList, String field, String filter) {
		clearTypeState();
		if ((filter==null || filter.length()<=0) 
			&& (field==null || field.length()<=0)) {
			resetItems(dataList);
			return;
		}
		int size = dataList.size();
		filterPositions = new ArrayList<Integer>(size);
		XDataArray<IXData> filterList;
		if (size>0) {
			filterList = new XDataArray<IXData>(size);
		} else {
			filterList = new XDataArray<IXData>();
		}
		
		for(int i=0; i<size; i++) {
			IXData data = dataList.get(i);
			if (data.searchText(field, filter)) {
				filterList.add(data);
				filterPositions.add(new Integer(i));
			}
		}
		
		resetItems(filterList);
	}
	
	/**
	 * Appends after existing items without touching the filter or type state.
	 */
	public void addItems(List<? extends IXData> dataList) {
		int count = dataList!=null?dataList.size():0;
		if (items==null) {
			allocItems(count);
		}
		if (count>0) {
			for(IXData data:dataList) {
				items.add(new Item(this, TYPE_DATA, data));
			}
		}
	}
	
	/**
	 * Tag 0 is TYPE_GROUP, so a subType of 0 is turned into TYPE_DATA to keep children apart from
	 * headers.
	 */
	public void addItems(IXData group, int subType, List<? extends IXData> dataList) {
		int count = dataList!=null?dataList.size():0;
		if (items==null) {
			allocItems(count+1);
		}
		// The header's group object goes into data, not group, so getItemData returns it for the
		// header row while getItemGroup returns null.
		Item item = new Item(this, TYPE_GROUP, group);
		items.add(item);
		if (count>0) {
			if (subType==0) {
				subType = TYPE_DATA;
			}
			for(IXData data: dataList) {
				items.add(new Item(this, subType, group, data));
				if (!viewTypeMap.containsKey(subType)) {
					viewTypeMap.put(subType, viewTypeMap.size()+1);	
					// The type is still mapped; the size check only logs once the map reaches the
					// slots reserved by setItemTypeCount.
					if (viewTypeMap.size()>=viewTypeCount) {
						XLog.getLog().error("ArrayAdapter.addItems error: more item type " + viewTypeCount);
					}
				}
			}
		}
	}
	
	/**
	 * With freeArray true the list itself is dropped, and the next set or add allocates a new one.
	 */
	public void clearData(boolean freeArray) {
		filterPositions = null;
		if (viewTypeMap!=null) {
			viewTypeMap.clear();
		}
		if (items!=null) {
			items.clear();
		}
		if (freeArray) {
			items = null;
		}
	}
	
	public boolean removeItem(int index) {
		if (index>=0 && index<items.size()) {
			items.remove(index);
			return true;
		}
		return false;
	}
	
	/**
	 * Turns a row position into the index in the list last given to setItems; with filterPositions
	 * [0, 2], position 1 gives 2.
	 */
	public int getItemIndex(int position) {
		return filterPositions!=null?filterPositions.get(position):position;
	}
    
    @Override
    public int getItemViewType(int position) {
    	if (items!=null && position>=0 && items.size()>position && viewTypeMap!=null) {
    		Item item = items.get(position);
        	if (item!=null) {
        		Integer integer = viewTypeMap.get(item.type);
        		if (integer==null) {
        			return 0;
        		}
        		int i = integer.intValue();
        		// ListView type: 0~getItemViewType>=0
    			if (i>=viewTypeCount) {
    				XLog.getLog().error("Invaild item view type: " + i);
    			}
        		return i;
        	}
    	}
    	return super.getItemViewType(position);
    }
    
    /** 此处只返回ViewTypeCount的初始值，初始值至少应该包括全部的类别 */
    @Override
    public int getViewTypeCount() {
    	return viewTypeCount;
    }
    
    /**
     * Returns the raw type tag, not the view-type number; out-of-range positions give 0.
     */
    public int getItemGroupType(int position) {
    	if (items!=null && position>=0 && items.size()>position) {
    		Item item = items.get(position);
    		return item!=null?item.type:TYPE_DATA;
    	}
    	return 0;
    }
	
	@Override
	public int getCount() {
        return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items!=null && position>=0 && items.size()>position) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (items!=null && position>=0 && items.size()>position) {
			Item item = items.get(position);
			return item.data!=null?item.data.getDataId():-1;
		}
		return -1;
	}
	
	public IXData getItemData(int position) {
		if (items!=null && position>=0 && items.size()>position) {
			return items.get(position).data;
		}
		return null;
	}
	
	public IXData getItemGroup(int position) {
		if (items!=null && position>=0 && items.size()>position) {
			return items.get(position).group;
		}
		return null;
	}
	
	/**
	 * Checks identity first, then isEqualData, and returns the first matching row position, header
	 * rows included.
	 */
	public int findItem(IXData data) {
		if (items!=null) {
			int index = 0;
			for(Item item:items) {
				if (data==item.data || data.isEqualData(item.data)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	
	/**
	 * Header rows contribute their group object, so the result has the same length as getCount.
	 */
	public List<IXData> getItemDatas() {
		if (items!=null) {
			ArrayList<IXData> datas = new ArrayList<IXData>(items.size());
			for(Item item:items) {
				datas.add(item.data);
			}
			return datas;
		}
		return null;
	}
}
