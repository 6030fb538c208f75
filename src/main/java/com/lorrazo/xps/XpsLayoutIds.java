/*
 * Holds one fixed integer constant, layoutId, for compile-time use.
 */
package com.lorrazo.xps;

public final class XpsLayoutIds {
	public static final int layoutId = 0x7f040004;
}
