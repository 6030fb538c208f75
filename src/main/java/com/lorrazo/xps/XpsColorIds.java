/*
 * Holds one fixed integer constant, colorId, for compile-time use.
 */
package com.lorrazo.xps;

public final class XpsColorIds {
	public static final int colorId = 0x7f050000;
}
