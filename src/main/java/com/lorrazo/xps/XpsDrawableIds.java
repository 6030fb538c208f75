/*
 * Holds one fixed integer constant, drawableId, for compile-time use.
 */
package com.lorrazo.xps;

public final class XpsDrawableIds {
	public static final int drawableId = 0x7f0d0000;
}
