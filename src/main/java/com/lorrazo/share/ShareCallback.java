package com.lorrazo.share;

import com.lorrazo.xlib.util.XException;

/**
 * 用于接收分享消息的事件回调
 * ShareActivity实现该接口
 */
public interface ShareCallback {
	/**
	 * 提交分享
	 */
	void onSubmit();
	
	/**
	 * 分享完成事件
	 */
	void onDone();
	
	/**
	 * 处理分享过程中的异常
	 */
	void onError(XException e);
}
