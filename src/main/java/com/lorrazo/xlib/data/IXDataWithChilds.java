package com.lorrazo.xlib.data;

/**
 * 数据中子数据列表.
 * 用于传入数据更新.
 */
public interface IXDataWithChilds {
    /**
     * 子数据列表.
     * @return 子数据列表
     */
	XDataArray<IXData> getChilds();

    /**
     * 已经在服务器上删除的子数据列表.
     * @return 删除子数据列表
     */
	XDataArray<IXData> getDeleteChilds();

    /**
     * 子数据数量.
     * @return 子数据数量
     */
    int getChildCount();
}
