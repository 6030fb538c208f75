/*
 * Builds and configures a title bar of numbered columns. createView inflates the bar layout and
 * must come before applySettings, which uses the inflated view. applySettings sets the bar height
 * from settings, then walks tvColumn0, tvColumn1 and so on by resource name, showing each column
 * that has a colName and setting its text, font size, line count, width weight and font. Each
 * divider from ivDivider1 on follows the visibility of its column and takes the separator colour.
 */
package com.lorrazo.xps.bar;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.support.UiHelper;

/**
 * This class will be responsible for configuring and controlling a data
 * presentation block.
 */
public final class TitleBar extends BaseBar { 
	ActivityDelegate host;
	/**
	 * Bar height in dips from the last settings; stays 0 until a positive value is read and is
	 * used to derive column line counts.
	 */
	int barHeight;

	public final View createView(ActivityDelegate refHost, ViewGroup parent) {
		final int resId = R.layout.titleBar;
		host = refHost;
        LayoutInflater inflater = refHost.getActivity().getLayoutInflater();
        // Passing the parent with attachToRoot false gives the view layout params of the parent's
        // type without adding it.
        view = inflater.inflate(resId, parent, false);
        return view;
	}

	/**
	 * This overriding method applies view layout parameters based on user settings.
	 * @param uiSettings Data can be retrieved by key-path.
	 * @param skin Data can be retrieved by key-path.
	 */
	@Override
	public final void applySettings(XAttributeSet uiSettings, XUiSkin skin) { 
		// Without settings nothing changes; the skin may be null, in which case the separator
		// colour is 0 and columns get no font.
		if (uiSettings != null) {
			final Context context = view.getContext();
			String pref;
			int headHeight = uiSettings.getInt("GeneralProperty/titleBarHeight", 0);
			if (headHeight > 0) {
				barHeight = headHeight;
				ViewGroup.LayoutParams pm = view.getLayoutParams();
				pm.height = UiHelper.obtain().dipToPx(context, headHeight);
				view.setLayoutParams(pm);
			}
		    
			// handle column settings
			int seperatorLineColor = skin != null ? skin.getColor("ListProperty/separatorLineColor", 0) : 0;
			int index = 0;
			View divider = null;
			XUiSkin container = null;
			TextView colView = null;
			String columnId = "tvColumn" + index;
			Resources r = context.getResources();
			// getIdentifier returns 0 when the package has no id of that name, which ends the
			// loop.
			int colResId = r.getIdentifier(columnId, "id", context.getPackageName());
			// The walk stops at the first index whose id is missing or absent from this view; with
			// tvColumn0 to tvColumn2 present, indices 0, 1 and 2 are handled and 3 ends it.
			while (colResId != 0 && (colView = (TextView) view.findViewById(colResId)) != null) {
				pref = "Col" + index + "_Property";
				// For index 1 the key path is Col1_Property/showOrHide_values.
				XAttributeSet show = uiSettings.getSubset(pref + "/showOrHide_values");
				boolean showColumn = false;
				container = skin != null ? skin.getContainer(pref) : null;
				// handle column show/hide
				if (colView == null) {
				} else if (show != null && show.hasAttribute("colName")) {
					showColumn = true;
					colView.setVisibility(View.VISIBLE);
					colView.setText(show.getString("colName"));

					int fontSize = show.getInt("titleFontSize", 0);
					if (fontSize > 0) {
						((TextView) colView).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
						if (barHeight > 0) {
							((TextView) colView).setMaxLines(barHeight / fontSize);
							if (1 == barHeight / fontSize) {
								((TextView) colView).setSingleLine(true);
							}
						}
					}
					int colWidthRatio = show.getInt("colWidthRatio", 0);
					if (colWidthRatio >= 0) {
						// The column must sit in a LinearLayout, or this cast throws.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colView.getLayoutParams();
						layoutParams.weight = colWidthRatio;
						((TextView) colView).setLayoutParams(layoutParams);
					}
					if (container != null) {
						container.setFont(colView, "title", false);
					}
				} else {
					colView.setVisibility(View.GONE);
				}

				// Column 0 has no divider; divider N is shown with column N and hidden with it.
				if (index > 0) {
					String ivDivierId = "ivDivider" + index;
					// Reusing colResId here is harmless because it is recomputed for the next
					// column before the loop test.
					colResId = r.getIdentifier(ivDivierId, "id", context.getPackageName());
					if (colResId != 0) {
						divider = view.findViewById(colResId);
					}
					if (divider != null) {
						if (showColumn) {
							divider.setVisibility(!showColumn ? View.GONE : View.VISIBLE);
							divider.setBackgroundColor(seperatorLineColor);
						} else {
							divider.setVisibility(View.GONE);
						}
					}
				}
				index++;
				columnId = "tvColumn" + index;
				colResId = r.getIdentifier(columnId, "id", context.getPackageName());
			}
		}
	}
    
}
