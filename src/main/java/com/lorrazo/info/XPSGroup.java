/*
 * Groups other XPSData items; it has no title and reports type "global".
 */
package com.lorrazo.info;

/**
 * 该类用于对各类XPSData进行归类。
 **/

public class XPSGroup extends XPSData {

	private static final long serialVersionUID = 1L;

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDataType() {
		return "global";
	}
}
