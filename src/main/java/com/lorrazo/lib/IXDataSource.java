package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.util.XException;

import java.util.List;

/**
 * 
 * 
 * 数据源接口
 * 
 */

public interface IXDataSource {
	
	/**
	 * 读取数据
	 * @param data 数据
	 * @param connection 连接
	 * @return 读取到的数据集合
	 */
	public List<IXData> loadData(XPSData data,XConnection connection) throws XException;
	
	/**
	 * 停止接口
	 */
	public void stop();
	/**
	 * 数据存储前的数据后续分析
	 * @param data 数据
	 * @param connection 连接
	 */
	public void beforeStore(XPSData data,XConnection connection);
	
	/**
	 * 数据存储后的数据后续分析
	 * @param data 数据
	 * @param connection 连接
	 */
	public void afterStore(XPSData data,XConnection connection);
}
