/*
 * Renders a row as several text columns filled from the item's extProps. The base renderer gets
 * only the "CellProperty" part of the skin, while the full skin is kept for the arrow colour and
 * per-column fonts. createView first runs the base setup, then applies the row height, the right
 * arrow and each column's configuration. A column whose "ColN_Property/showOrHide_values" subset
 * has a colkey gets that key, a font size and a layout weight; any other column is hidden.
 * bindData runs the base binding, then puts each keyed column's extProps string into its view.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

public final class ColumnCell extends CellRenderer {
	/**
	 * The full, unfiltered skin, used for ListProperty and ColN_Property lookups that the
	 * CellProperty sub-skin cannot reach.
	 */
	XUiSkin skin2 = null;

	public ColumnCell(Context context, XAttributeSet uiParam, XUiSkin skin) {
		super(context, uiParam, skin != null ? skin.getContainer("CellProperty") : skin);
		skin2 = skin;
		// Switches the factory to the column layout before any row is created.
		this.viewFactory.layoutId = R.layout.columnCell;
	}	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ColumnHolder holder = null;
		if (convertView == null) {
			holder = new ColumnHolder();			
			convertView = this.createView(parent, holder);
		} else
			holder = (ColumnHolder) this.getHolder(convertView);
		
		this.showEdit(holder, position);
		this.applyBackground(convertView, position);
		this.bindData(holder, this.getItemData(position));
		
		super.afterGetView(convertView);
		
		return convertView;
	}

	
	@Override
	protected final XpsItemViewHolder getHolder(View convertView) {
		Object object = convertView.getTag();
		ColumnHolder holder = (object != null && object instanceof ColumnHolder) ? ((ColumnHolder) object) : null;
		if (holder == null) {
			holder = new ColumnHolder();
			holder.setConvertView(convertView);
			convertView.setTag(holder);
		}
		
		return holder;
	}	

	@Override
	protected final View createView(ViewGroup parent, XpsItemViewHolder base) {
		View convertView = super.createView(parent, base);
		
		if (this.attributes != null) {
			// listRowHeight is given in dp and overrides the height set by the base createView.
			int rowHeight = this.attributes.getInt("GeneralProperty/listRowHeight", 0);
			if (rowHeight > 0) {
				ViewGroup.LayoutParams params = convertView.getLayoutParams();
				params.height = UiHelper.obtain().dipToPx(convertView.getContext(), rowHeight);
				convertView.setLayoutParams(params);
			}
			
			ColumnHolder holder = (ColumnHolder) base;
			if (this.attributes.getBoolean("GeneralProperty/showRightArrow", false) == true) {
				// The arrow view is looked up by id here, independently of the base class's
				// showRightArrow handling.
				holder.badgeImage = (ImageView) holder.convertView.findViewById(R.id.rightArrow);
				
				if (holder.badgeImage != null) {
					holder.badgeImage.setVisibility(View.VISIBLE);
					if (skin2 != null && skin2.hasAttribute("ListProperty/arrowColor")) {
						holder.badgeImage.setImageDrawable(getArrowDrawable(holder.badgeImage.getResources()));
						holder.badgeImage.setColorFilter(skin2.getColor("ListProperty/arrowColor"), PorterDuff.Mode.SRC_IN);
					}
				}
			}
			
			int columnCount = holder.getColumnCount();
	
			for (int i = 0; i < columnCount; i++) {
				if (convertView == null || attributes == null) return convertView;
				TextView columnView = holder.getColumnView(i);
				if (columnView == null) continue;
				// Per-column settings path; for example, column 2 reads
				// "Col2_Property/showOrHide_values".
				XAttributeSet uiParam = attributes.getSubset("Col" + i + "_Property/showOrHide_values");
				if (uiParam != null && uiParam.hasAttribute("colkey") == true) {
					holder.setColumnKey(i, uiParam.getString("colkey"));
					// The default -1 leaves the layout's text size unchanged.
					int contentFontSize = uiParam.getInt("contentFontSize", -1);
					if (contentFontSize >= 0)
						columnView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentFontSize);
					int colWidthRatio = uiParam.getInt("colWidthRatio", 0);
					if (colWidthRatio >= 0) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) columnView.getLayoutParams();
						// The ratio becomes the LinearLayout weight, so columns with ratios 1 and
						// 2 share the width 1:2.
						params.weight = colWidthRatio;
						columnView.setLayoutParams(params);
					}
					
					XUiSkin skin = this.skin2 != null ? this.skin2.getContainer("Col" + i + "_Property") : null;
					if (skin != null) {
						skin.setFont(columnView, "content", false);
					}
				} else {
					// Columns without a colkey are hidden and keep no key, so bindData skips them.
					columnView.setVisibility(View.GONE);
				}
			}			
		}
		
		return convertView;
	}

	@Override
	protected final void bindData(XpsItemViewHolder holder, IXData data) {
		super.bindData(holder, data);
		XPSData article = (XPSData) data;
		ColumnHolder holder2 = (ColumnHolder) holder;
		
		if (data == null) return;
		int columnCount = holder2.getColumnCount();
		String extParam;
		for (int i = 0; i < columnCount; i++) {
			extParam = holder2.getColumnKey(i);
			if (extParam == null)
				continue;
			// When the item has no extProps, every keyed column shows an empty string.
			extParam = article.extProps == null ? "" : article.extProps.getString(extParam);
			TextView columnView = holder2.getColumnView(i);
			if (columnView != null)
				columnView.setText(extParam);
		}				
	}

}
