package com.lorrazo.xps.base;

/**
 * Provide a convenient way to process results.
 * 提供操作结果
 */
public interface ResultCallback {
	/**
	 * 得到操作的结果。
	 * @param requestCode 请求码
	 * @param resultCode 操作的结果码
	 * @param result 返回的结果
	 */
	void onResult(int requestCode, int resultCode, Object result);
}
