/*
 * Holds one fixed integer constant, styleId, for compile-time use.
 */
package com.lorrazo.xps;

public final class XpsStyleIds {
	public static final int styleId = 0x7f0c0000;
}
