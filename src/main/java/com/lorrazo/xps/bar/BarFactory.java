package com.lorrazo.xps.bar;

import android.view.View;

/**
 * Create different data presentation blocks.
 *
 */
public final class BarFactory {
	static BarFactory instance = null;

	/**
	 * Retrieve a lazyloading singleton instance.
	 * @return The existing instance
	 */
	public static BarFactory getInstance() {
		if (instance == null) {
			instance = new BarFactory();
		}
		return instance;
	}

	private BarFactory() {
	}

	/**
	 * This method will call method View.getTag() and extract a string from
	 * the obtained object. If the string matches one predefined (ignoring case),
	 * the corresponding new instance of data presentation block will be returned.
	 * @param view The view whose tag selects the kind of block.
	 * @return Returns a new block if the view's tag matches something that is supported, null returned otherwise.
	 */
	public static BaseBar createBar(View view) {
		Object orgObj = view.getTag();
		String targetText = null;
		if (orgObj != null) {
			targetText = orgObj.toString();
		}
		
		BaseBar barInstance = null;
		if (targetText != null) {
			
			if ("FocusNewsBar".equalsIgnoreCase(targetText)) {
				barInstance = new FocusBanner();
			}
			else if ("SimpleHeader".equalsIgnoreCase(targetText)) {
				barInstance = new SimpleHeaderBar();
			}
		}
		return barInstance;
	}
}
