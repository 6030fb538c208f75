/*
 * Holds one fixed integer constant, stringId, for compile-time use.
 */
package com.lorrazo.xps;

public final class XpsStringIds {
	public static final int stringId = 0x7f080016;
}
