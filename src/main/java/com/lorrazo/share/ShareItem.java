/*
 * Plain data holder with public mutable fields describing one shared item.
 */
package com.lorrazo.share;

import java.util.Date;

/**
 * ShareService的listItems方法的参数
 */
public final class ShareItem {
	public String content;
	public int total;
	public int status;
	public Date time;
	public int id;
}
