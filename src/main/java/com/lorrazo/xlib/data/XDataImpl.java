/*
 * Base implementation of IXData that stores data and parent ids, update flags, paging info and a
 * bit set of data flags. Subclasses supply getGuid, getSeq and updateData. Attribute-map
 * conversion is delegated to XDataUtil, and temporary ids come from the data service's store.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * IXData实现.
 * 
 * 子类需实现: getGuid, getSeq, updateData
 */
public abstract class XDataImpl implements IXData, Serializable {
	private static final long serialVersionUID = 1L;

	int dataId = 0;
	int parentId = 0;

	public int getDataId() {
		return dataId;
	}

	public int getParentId() {
		return parentId;
	}

	/** 所属数据的GUID,默认无 */
	public String getParentGuid() {
		return null;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setDataId(int id) {
		// The TMP_DATA_ID sentinel is replaced by a fresh temporary id from the store, so
		// getDataId never returns the sentinel itself.
		if (TMP_DATA_ID == id) {
			dataId = XDataService.getInstance().getStore().genTmpId();
		} else {

			dataId = id;
		}
	}

	public void setParentId(int id) {
		this.parentId = id;
	}

	int updateFlag = IXData.UPDATE_FLAG_NO;

	public void setUpdateFlag(int flag) {
		updateFlag = flag;
	}

	int updatePage = 0;
	String updatePageId = null;
	String updateParams = null;

	public int getUpdatePage() {
		return updatePage;
	}

	public void setUpdatePage(int page) {

		updatePage = page;
	}

	public String getUpdatePageId() {
		return updatePageId;
	}

	public void setUpdatePageId(String pageId) {

		this.updatePageId = pageId;
	}

	public String getUpdateParams() {
		return updateParams;
	}

	public void setUpdateParams(String updateParams) {

		this.updateParams = updateParams;
	}

	public int mDataFlags = 0;

	public boolean getDataFlag(int dataFlag) {
		// True only when every bit of dataFlag is set. For example, flags 0b101 checked against
		// 0b011 gives false, and a mask of 0 is always true.
		return dataFlag == (mDataFlags & dataFlag);
	}

	public void setDataFlag(int dataFlag, boolean value) {

		if (value) {
			mDataFlags |= dataFlag;
		} else {
			mDataFlags &= ~dataFlag;
		}
	}

	public int getDataFlags() {
		return mDataFlags;
	}

	public void setDataFlags(int dataFlags) {
		this.mDataFlags = dataFlags;
	}

	public String getTableName() {
		return null;
	}

	/**
	 * Yields the text after the last dot of either the table name or the lowercased class name, so
	 * a class named pkg.MyItem yields "myitem" and a table name "db.items" yields "items".
	 */
	public String getDataType() {
		String type = getTableName();
		if (type == null) {
			// 未设置表名时使用类名,并去掉包名
			type = getClass().getName().toLowerCase();
		}

		int pos = type.lastIndexOf('.');
		// A dot at index 0 is kept, because pos must be greater than 0.
		if (pos > 0) {

			type = type.substring(pos + 1);
		}

		return type;
	}

	public void setAttributes(HashMap<String, String> params) {
		XDataUtil.getInstance().attributesToData(params, this);
	}

	public void getAttributes(HashMap<String, String> data) {
		XDataUtil.getInstance().dataToAttributes(this, data);
	}

	public boolean isEqualData(IXData data) {
		boolean equal = false;

		if (data != null && this.getClass() == data.getClass()) {
			// Items without a data id (0) are compared by GUID, and a null GUID never matches.
			// Items with an id are compared by id only, and in both cases the runtime classes must
			// be identical.
			if (getDataId() == 0) {
				if (getGuid() != null && getGuid().equals(data.getGuid())) {

					equal = true;
				}
			} else {
				if (getDataId() == data.getDataId()) {

					equal = true;
				}
			}
		}

		return equal;
	}

	public boolean searchText(String text, String content) {
		return false;
	}

	public boolean canRefresh() {
		return false;
	}
}
