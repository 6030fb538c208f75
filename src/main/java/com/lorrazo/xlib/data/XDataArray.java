/*
 * A list of IXData items that can be looked up by GUID or by numeric data id, merged with a
 * freshly downloaded list, and reordered by seq. The merge in updateByGuid marks items with update
 * flags, records id mappings in the data service's store, and empties the caller's list. Lookups
 * are linear scans that return the first match.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.ArrayList;
import java.util.List;

/**
 * IXData列表,继承ArrayList.
 *
 * 增加了find方法.
 *
 * @param <E> IXData
 */

public class XDataArray<E extends IXData> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造.
	 */
	public XDataArray() {
		super();
	}

	/**
     * 构造.
	 * 
	 * @param capacity
	 *            初始大小
	 */
	public XDataArray(int capacity) {
		super(capacity);
	}

    /**
     * 根据GUID查找数据.
     *
     * @param guid GUID
     * @return 数据
     */
    public E findByGuid(String guid) {
        // A null GUID never matches, even when an element's GUID is null.
        if (guid != null) {
            int sz = size();
            for (int i = 0; i < sz; ++i) {
                if (guid.equals(get(i).getGuid())) {

                    return (E) get(i);
                }
            }
        }

        return null;
    }

    /**
     * 根据数据ID查找数据.
     *
     * @param id 数据ID
     * @return 数据
     */
	public E findById(int id) {
		int sz = size();
		for (int i = 0; i < sz; ++i) {
			if (id == get(i).getDataId()) {

				return get(i);
			}
		}

		return null;
	}

    /**
     * 根据GUID查找数据索引.
     *
     * @param guid GUID
     * @return 索引
     */
    public int indexByGuid(String guid) {
        if (guid != null) {
            int sz = size();
            for (int i = 0; i < sz; ++i) {
                if (guid.equals(get(i).getGuid())) {

                    return i;
                }
            }
        }

        return -1;
    }

	/**
	 * 根据数据ID查找数据索引.
	 * 
	 * @param id
	 *            数据ID
	 * @return 数据
	 */
	public int indexById(int id) {
		int sz = size();
		for (int i = 0; i < sz; ++i) {
			if (id == get(i).getDataId()) {

				return i;
			}
		}

		return -1;
	}

	/**
	 * 使用新下载的数据进行更新(GUID专用).
	 * 1.对比和newDatas中的数据(guid比较),如果数据相同,使用新数据更新当前数据.<br>
	 * 2.对于newDatas中没有找到对应的数据,设置为删除标记,无需从列表删除.<br>
	 * 3.对于2中剩下的数据,作为新增,加入到当前列表.<br>
	 * 4.清空newDatas,作为已处理使用.
	 * 
	 * @param newDatas
	 *            新数据列表
	 * @return 变更数量
	 */
	public int updateByGuid(List<? extends IXData> newDatas) {
		XStore store = XDataService.getInstance().getStore();

		int changedCount = 0;
		int updateFlag;

		// Items that receive no match are only flagged for deletion, never removed, so the list
		// size never shrinks here.
		for (E xd : this) {
			boolean noData = true;

			String guid = xd.getGuid();
			if (guid != null && newDatas != null && newDatas.size() > 0) {
				IXData newData;
				int sz = newDatas.size();
				// The search runs from the end so that the matched entry can be removed by index
				// without disturbing the indices still to be visited. Removing it also means each
				// new item is matched to at most one existing item.
				for (int i = sz - 1; i >= 0; --i) {
					newData = newDatas.get(i);
					if (guid.equals(newData.getGuid())) {
						noData = false;

						// The store is told that the existing item's id corresponds to the
						// downloaded item's id.
						store.setIdByTmpId(xd.getDataId(), newData.getDataId());

						updateFlag = xd.updateData(newData);
                        // Only an update that actually changes something is counted and flagged.
                        if (updateFlag != IXData.UPDATE_FLAG_NO) {
							++changedCount;
							xd.setUpdateFlag(updateFlag);
						}

						newDatas.remove(i);
						break;
					}
				}
			}

			// This case is also reached when the item's GUID is null or newDatas is null or empty,
			// so in those cases every existing item is marked for deletion.
			if (noData) {
				++changedCount;
				xd.setUpdateFlag(IXData.UPDATE_FLAG_DELETE);
			}
		}

		// Whatever was not matched above is new. For example, existing [A,B] merged with new
		// [B',C] flags A as deleted, updates B, and appends C, giving a count of 2 or 3 depending
		// on B's change.
		if (newDatas != null) {
			for (IXData newData : newDatas) {
				++changedCount;
				newData.setUpdateFlag(IXData.UPDATE_FLAG_NEW);

				add((E) newData);
			}
			// The caller's list is emptied to mark it as consumed.
			newDatas.clear();
		}

		return changedCount;
	}

	/**
	 * 添加数据.
	 * 
	 * @param data
	 *            数据
	 */
	public void addAllData(List<? extends IXData> data) {
		if (data != null) {
			for (IXData xd : data) {

				add((E) xd);
			}
		}
	}

    /**
     * 按seq排序.
     */
    public void sortBySeq() {
        // Insertion sort: seq tracks the largest seq appended so far. Items at or above it are
        // appended; smaller ones go before the first element with a strictly larger seq. For
        // example, 3,1,2 becomes [3], then [1,3], then [1,2,3], and items with equal seq keep
        // their input order.
        ArrayList<IXData> tmpList = new ArrayList<IXData>(this);
        clear();
        
        int seq = -999;
        for (IXData xd : tmpList) {
            if (-999 == seq) {

                add((E) xd);
                seq = xd.getSeq();
            } else {
                if (xd.getSeq() >= seq) {
                    
                    add((E) xd);
                    seq = xd.getSeq();
                } else {
                    int sz = size();
                    IXData xd2;
                    for (int i = 0; i < sz; ++i) {
                        xd2 = get(i);
                        if (xd.getSeq() < xd2.getSeq()) {

                            add(i, (E) xd);
                            break;
                        }
                    }
                }
            }
        }
    }
}
