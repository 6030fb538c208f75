/*
 * Data item with a type code, parented to a channel by that channel's data id.
 */
package com.lorrazo.info;

/** 广告: 广告频道的数据项 */
public class XPSAdvert extends XPSData {
	private static final long serialVersionUID = 1L;

	public int type;

	public void setChannel(XPSChannel channel) {
		setParentId(channel.getDataId());
	}
}
