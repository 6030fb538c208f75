/*
 * Serializable record pairing a title with an Intent, tied to its owning TabStack.
 */
package com.lorrazo.xps.base;

import android.content.Intent;

import java.io.Serializable;

final class TabStackEntry implements Serializable {
	private final TabStack owner;
	String title;
	Intent intent;
	
	TabStackEntry(TabStack owner) {
		this.owner = owner;
	}
}
