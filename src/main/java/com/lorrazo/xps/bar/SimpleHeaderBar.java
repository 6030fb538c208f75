/*
 * Configures a simple header block from settings and a skin. attach finds the icon, title,
 * description and date views inside the body and creates the binder. applySettings reads the
 * showSummaryHeader_values subset to hide the whole block or set line counts, text sizes,
 * alignment, icon order, show mode and icon size, then applies skin background, fonts and icon
 * effect to whichever views are still held. bindData hands the data to the binder and binds the
 * icon, title and description, so attach must run before both.
 */
package com.lorrazo.xps.bar;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.adapter.XpsDataBind;
import com.lorrazo.xps.support.UiHelper;

/**
 * This class will be responsible for configuring and controlling a data
 * presentation block.
 */
public final class SimpleHeaderBar extends BaseBar {
	ActivityDelegate host;
	XpsDataBind binder = null;
	ImageView iconView = null;
	TextView titleView = null;
	TextView descView = null;
	TextView dateView = null;

	@Override
	public final void attach(ActivityDelegate refHost, View bodyView, View stubView) {
		super.attach(refHost, bodyView, stubView);

		host = refHost;
		binder = new XpsDataBind();

		if (bodyView != null) {
			iconView = (ImageView) bodyView
					.findViewById(R.id.icon);
			titleView = (TextView) bodyView
					.findViewById(R.id.title);
			descView = (TextView) bodyView
					.findViewById(R.id.desc);
			// The date view only gets skin fonts; bindData never binds data to it.
			dateView = (TextView) bodyView
					.findViewById(R.id.date);
		}
	}

	/**
	 * This overriding method applies view layout parameters based on user settings.
	 * @param uiSettings Data can be retrieved by key-path.
	 * @param skin Data can be retrieved by key-path.
	 */
	@Override
	public final void applySettings(XAttributeSet uiSettings, XUiSkin skin) {
		super.applySettings(uiSettings, skin);
		if (uiSettings != null) {
			// A null subset leaves the layout as it is and still applies the skin; an empty one
			// hides the block; one with exactly one entry matches neither branch, so only the skin
			// step runs.
			XAttributeSet subset = uiSettings.getSubset("showSummaryHeader_values");
			if (subset != null) {
				if (subset.size() <= 0) {
					// Dropping the view references makes later skin and bind steps pass over them,
					// and the return skips the skin step entirely.
					getView().setVisibility(View.GONE);
					iconView = null;
					titleView = null;
					descView = null;
					dateView = null;
					return;
				} else if (subset != null && subset.size() > 1) {

					if (titleView != null) {
						int lineCount = subset.getInt("titleLineCount");
						// A line count of zero or less hides the title instead of styling it.
						if (lineCount > 0) {
							titleView.setVisibility(View.VISIBLE);
							titleView.setMaxLines(lineCount);
							titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									subset.getInt("titleFontSize"));

							// Alignment code 0 is left, 1 centred and 2 right; any other value
							// keeps the current gravity.
							switch (subset.getInt("titleAlignment")) {
							case 0:
								titleView.setGravity(Gravity.LEFT);
								break;
							case 1:
								titleView.setGravity(Gravity.CENTER_HORIZONTAL);
								break;
							case 2:
								titleView.setGravity(Gravity.RIGHT);
								break;
							}
						} else {
							titleView.setVisibility(View.GONE);
						}
					}
					if (descView != null) {
						int lineCount = subset.getInt("descLineCount");
						if (lineCount > 0) {
							descView.setVisibility(View.VISIBLE);
							descView.setMaxLines(lineCount);
							descView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									subset.getInt("descFontSize"));

							switch (subset.getInt("descAlignment")) {
							case 0:
								descView.setGravity(Gravity.LEFT);
								break;
							case 1:
								descView.setGravity(Gravity.CENTER_HORIZONTAL);
								break;
							case 2:
								descView.setGravity(Gravity.RIGHT);
								break;
							}
						} else {
							descView.setVisibility(View.GONE);
						}
					}

					if (iconView != null) {
						if (1 == subset.getInt("iconAlignment")) {
							// Moves the icon to the last child position of its parent, which
							// changes where it is laid out in a linear parent.
							iconView.getParent().bringChildToFront(iconView);
						}

						if (subset.hasAttribute("iconShowMode")) {
							// The show mode is only changed when the key exists; otherwise the
							// binder keeps its current mode.
							binder.setIconShowMode(subset.getInt("iconShowMode"));
						}
						// show mode 2 hides the icon
						if (2 == binder.getIconShowMode()) {
							iconView.setVisibility(View.GONE);
							// With the field null, the skin icon effect is skipped and bindData
							// passes null for the icon.
							iconView = null;
						} else {
							iconView.setVisibility(View.VISIBLE);
							XAttributeSet subset2 = subset.getSubset("iconSize_values");
							if (subset2 != null) {
								ViewGroup.LayoutParams pm = iconView
										.getLayoutParams();
								int mWidth = subset2.getInt("width", 0);
								int mHeight = subset2.getInt("height", 0);
								// Both sizes positive sets both from dips; only a positive height
								// sets it and makes the width wrap content, so width 0 and height
								// 40 gives dipToPx(40) by WRAP_CONTENT; a lone width changes
								// nothing.
								if ((mWidth > 0) && (mHeight > 0)) {
									pm.width = UiHelper
											.obtain().dipToPx(mWidth);
									pm.height = UiHelper
											.obtain().dipToPx(mHeight);
								} else if (mHeight > 0) {
									pm.height = UiHelper
											.obtain().dipToPx(mHeight);
									pm.width = (int) ViewGroup.LayoutParams.WRAP_CONTENT;
								}
							}
						}
					}
				}
			}
		}
		// Runs after the settings, so views hidden and cleared above receive no fonts.
		if (skin != null) {
			XUiSkin container = skin.getContainer("headerBackground");
			if (container != null) {
				container.setBackground(getView());
			}

			if (titleView != null) {
				// A font is applied only when the skin defines that view's colour key.
				if (skin.hasAttribute("titleColor")) {
					skin.setFont(titleView, "title", false);
				}
			}
			if (descView != null) {
				if (skin.hasAttribute("descColor")) {
					skin.setFont(descView, "desc", false);
				}
			}
			if (dateView != null) {
				if (skin.hasAttribute("dateColor")) {
					skin.setFont(dateView, "date", false);
				}
			}

			if (iconView != null) {
				if (skin.hasAttribute("iconEffect")) {
					container = skin.getContainer("iconEffect");
					if ((container != null) && (iconView instanceof XImageView)) {
						container.setIconEffect((XImageView) iconView, true);
					}
				}
			}
		}
	}

	@Override
	public final void bindData(XPSData data) {
		binder.setData(data);
		binder.bindTo(iconView);
		binder.bindTo(titleView);
		binder.bindTo(descView);
	}
}
