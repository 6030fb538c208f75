package com.lorrazo.lib;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.util.XException;

public interface IXDataProcess {

	/**
	 * 数据处理后的标志：不用更新
	 */
	public final static int FLAG_DEFAULT_NO=0;
	
	/**
	 * 数据处理后的标志：需要更新，在数据处理之前执行一次更新
	 */
	public final static int FLAG_DEFAULT_BEFORE=1;
	
	/**
	 * 数据处理后的标志：需要更新，在数据处理之后执行一次更新
	 */
	public final static int FLAG_DEFAULT_AFTER=2;
	
	/**
	 * 数据处理
	 * @param data
	 * @param thread
	 * @return 是否多数据做了替换，true需要，false 不需要
	 */
	public boolean processData(XPSData data,XPSDataThread thread) throws XException;
	/**
	 * 停止处理
	 */
	public void stop();
	
	/**数据处理的标志，需要更新还是不用更新*/
	public int getDataProcessFlag(XPSData data);
	
	public boolean needUpdate();
}
