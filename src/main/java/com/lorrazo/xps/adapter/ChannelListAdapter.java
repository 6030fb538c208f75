/*
 * Renders channel list rows through CellRenderer. It picks one of two row layouts from the
 * iconAlignment attribute. When attributes exist, it styles the title, summary and date texts from
 * attribute keys built for each field. Fresh rows are created and styled once. Recycled rows reuse
 * their holder and only get edit state, background and data applied again.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

public final class ChannelListAdapter extends CellRenderer {
	public ChannelListAdapter(Context context, XAttributeSet attributes,
							  XUiSkin parentSkin) {
		super(context, attributes, parentSkin);
		
		// 根据iconAlignment选择布局
		viewFactory.layoutId = R.layout.y;
		// layoutId has to be chosen before any row is inflated. Missing attributes keep the
		// default layout.
		if (this.attributes != null)
			if (this.attributes.getBoolean("iconAlignment", false))
				viewFactory.layoutId = R.layout.z;
	}

	@Override
	public final View getView(int position, View v, ViewGroup parent) {
		XpsItemViewHolder holder;
		
		if (v == null) {
			holder = new XpsItemViewHolder();
			v = createView(parent, holder);
			
			// This runs only on fresh rows. If the row already has more than 2dp of top padding
			// and the icon's top margin is exactly 2dp, the margin drops to 0, so the icon does
			// not get both offsets. Any other margin is left alone.
			if (null != holder.iconImage
					&& v.getPaddingTop() > UiHelper.obtain().dipToPx(2)) {
				MarginLayoutParams marginParams = (MarginLayoutParams) holder.iconImage
						.getLayoutParams();
				if (UiHelper.obtain().dipToPx(2) == marginParams.topMargin) {
					marginParams.topMargin = 0;
				}
				holder.iconImage.setLayoutParams(marginParams);
			}
		} else {
			holder = getHolder(v);
		}
		
		// Edit state and background are applied on every call, because a recycled row may still
		// show another position's state.
		showEdit(holder, position);
		applyBackground(v, position);
		
		// 绑定数据
		bindData(holder, getItemData(position));
		
		return v;
	}
	
	@Override
	protected final View createView(ViewGroup parent, XpsItemViewHolder holder) {
		View v = super.createView(parent, holder);
		if (attributes != null) {
			applyTextStyle(holder.titleText, "title");
			applyTextStyle(holder.summaryText, "desc");
			applyTextStyle(holder.dateText, "date");
		} else {
			holder.titleText.setSingleLine();
			holder.summaryText.setLines(2);
			holder.summaryText.setMaxLines(2);
			holder.dateText.setLines(1);
		}
		
		return v;
	}
	
	/**
	 * Keys are built from the prefix; for example "title" reads titleLineCount, titleFontSize and
	 * titleAlignment. A line count of 0, or a missing key, hides the field with GONE, so a field
	 * is shown only when its line count is positive.
	 */
	private void applyTextStyle(TextView field, String propName) {
		if (null != field && null != attributes) {
			int lineCount = attributes.getInt(propName + "LineCount", 0);
			if (lineCount > 0) {
				field.setVisibility(View.VISIBLE);
				field.setMaxLines(lineCount);
				// One line uses setSingleLine. Larger counts fix the height with setLines, so 3
				// gives exactly three lines.
				if (1 == lineCount) {
					field.setSingleLine(true);
				} else {
					field.setLines(lineCount);
				}
				
				int fontSize = attributes.getInt(propName + "FontSize", -1);
				if (fontSize >= 0)
					field.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				// Alignment 0, 1 and 2 map to left, center and right, each vertically centered.
				// Any other value, including the -1 default, keeps the layout's gravity.
				switch (attributes.getInt(propName + "Alignment", -1)) {
				case 0:
					field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				case 1:
					field.setGravity(Gravity.CENTER);
					break;
				case 2:
					field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					break;
				default:
					break;
				}
			} else {
				field.setVisibility(View.GONE);
			}
		}
	}
}
