/*
 * Provides a translucent, title-less dialog that reports results through a ResultCallback, tagged
 * with a request code set beforehand. Callers set the code and callback, and sendResult then
 * delivers them; getNavBar creates one NavigationBar on first use and returns that same bar
 * afterwards.
 */
package com.lorrazo.xps.base;

import android.app.Dialog;
import android.content.Context;

import com.lorrazo.xps.bar.NavigationBar;

/**
 * {@link android.app.Dialog}派生类，通过{@link ResultCallback}回调结果。
 */
public class CallbackDialog extends Dialog {
	
	protected ResultCallback callback;

	/**
	 *在getNavBar()中首次创建的导航栏
	 */
	protected NavigationBar navBar;
	
	private int requestCode;

	/**
	 * 默认构造函数
	 */
	public CallbackDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	//设置请求码
	public final void setRequestCode(int code) {
		requestCode = code;
	}
	//设置结果回调
	public final void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * 得到导航栏，如果没有则新建一个
	 * 
	 * @return NavigationBar
	 */
	public final NavigationBar getNavBar() {
		if (navBar == null) {
			navBar = new NavigationBar(this);
		}
		return navBar;
	}

	/**
	 * 重置导航栏关联的导航路径
	 */
	public final void resetNavBar() {
		// Goes through getNavBar so a bar exists first, then attaches it to a null TabStack.
		getNavBar().attach((TabStack)null);
	}
	
	/**
	 * 设置回调结果
	 * @param result 要返回的结果
	 */
	public final void sendResult(Object result) {
		if (callback != null) {
			// The result code passed is always 1; with no callback set the result is dropped.
			callback.onResult(requestCode, 1, result);
		}
	}

}
