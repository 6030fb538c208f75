package com.lorrazo.xlib.util;

/**
 * 异常基类
 */
public class XException extends Exception {
	private static final long serialVersionUID = 1L;

    // 常量
	/** 成功 */
	public static final int OK = 0;

	public static final int CANCEL = 0x10002;			// 取消
	public static final int SECRET = 0x10003;			// 权限校验失败
	
	/** XML异常 */
	public static final int XML = 0x10001;

	/** 服务器响应错误 */
	public final static int SERVER = 0x11000;
	/** 连接错误 */
	public final static int CONNECTION = 0x12000;
	/** 磁盘IO错误 */
	public final static int STORE = 0x13000;
	
	/** 无效页面地址 */
	public static final int URL_INVAILD = 0x10004;
	/** 旧版本 */
	public static final int OLD_VERSION = 0x10005;
	/** 无法解压缩 */
	public static final int UNZIP = 0x10006;
	/** 未授权 */
	public static final int UNAUTHORIZED = 0x10007;
	/** 未知错误 */
	public static final int UNKNOWN = 0x10008;
	/** 文件或目录错误 */
	public static final int FILE = 0x10009;
	/** 指定的数据已经存在 */
	public static final int DATA_REPEAT = 0x1000a;

	/** 用户身份无效 */
	public static final int AUTH_INVAILD = 0x110CA;
	/** 用户所属分组无效 */
	public static final int GROUP_INVAILD = 0x11068;
	
	public int Code = OK;

	/**
	 * 构造异常
	 * @param code  错误码
	 * @param msg    说明
	 */
	public XException(int code, String msg) {
		super(msg);
		this.Code = code;
	}
}
