/*
 * Shows group bar rows mixed with channel rows in one list. addChannel adds a channel's items
 * under its data id and registers a renderer for that id, so getView can look one up from the
 * item's group type. Type 0, or a type with no renderer, is drawn by this class itself as a group
 * bar. Recycled views only recover their holder from the tag and are then bound by the renderer
 * chosen for the current position. clearData also drops the registered renderers.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

import java.util.HashMap;
import java.util.List;

public final class GroupBarCell extends CellRenderer {
	Context context;
	/**
	 * Renderers keyed by channel data id, compared with getItemGroupType in getView.
	 */
	HashMap<Integer, CellRenderer> cellsByType;
	
	public GroupBarCell(Context context, XAttributeSet uiParam, XUiSkin skin) {
		super(context, uiParam, skin);
		this.context = context;
		this.cellsByType = new HashMap<Integer, CellRenderer>(4);
		
		this.viewFactory.layoutId = R.layout.groupBarCell; 
		// When the group bar resource drawable is a bitmap, the skin builds the background from
		// that bitmap; otherwise the skin's own background is used.
		if (this.skin != null) {
			skin = this.skin.getContainer("groupBarBackground");
			if (skin != null) {
				Drawable d = context.getResources().getDrawable(R.drawable.groupBarBackground);
				if (d instanceof BitmapDrawable)
					this.setDivider(skin.getBackground(((BitmapDrawable) d).getBitmap()));
				else
					this.setDivider(skin.getBackground());
			}
		}
	}
	
	/**
	 * Channels whose template defines "cell" get a template-driven CellRenderer with the
	 * ListProperty skin; all others get a ChannelListAdapter with the CellProperty skin.
	 */
	public final void addChannel(XPSChannel channel, List<? extends IXData> data) {
		super.addItems(channel, channel.getDataId(), data);
		
		CellRenderer render = null;
		if (UiHelper.obtain().hasUiTemplate(channel.uiTemplate, "cell"))  {
			render = new CellRenderer(this.context, channel.uiParams, channel.getSkin("ListProperty"));
			render.setTemplate(channel.uiTemplate, "cell");
		} else {
			render = new ChannelListAdapter(this.context, channel.uiParams, channel.getSkin("CellProperty"));
		}
		
		// Unless hideSeparatorLine is set, the separator skin is taken from
		// ListProperty/separatorLine when ListProperty exists, else from a top-level
		// separatorLine.
		if (channel.uiParams == null || channel.uiParams.getBoolean("hideSeparatorLine") == false) {
			XUiSkin skin = channel.getSkin();
			if (skin != null && skin.hasAttribute("ListProperty"))
				skin = skin.getContainer("ListProperty");
			if (skin != null) {
				skin = skin.getContainer("separatorLine");
				if (skin != null) 
					render.applySkin(skin);
			}
		}
		// A second channel with the same data id replaces the renderer registered earlier.
		this.cellsByType.put(new Integer(channel.getDataId()), render);
	}	

	@Override
	public final void clearData(boolean notify) {
		// Renderers are cleared together with the data so stale ids never resolve.
		super.clearData(notify);
		this.cellsByType.clear();
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The group type picks the renderer for both view creation and binding.
		int cellType = this.getItemGroupType(position);
		CellRenderer render = this.cellsByType.get(cellType);
		//first time?
		XpsItemViewHolder holder = null;
		if (convertView == null) {
			//create default view
			holder = new XpsItemViewHolder();
			if (cellType == 0 || render == null) {
				convertView = this.createView(parent, holder);
			} else {
				//create channel view
				convertView = render.createView(parent, holder);
			}
		} else {
			// A recycled view keeps the holder of whichever renderer created it.
			holder = this.getHolder(convertView); 
		}
		
		this.showEdit(holder, position);		
		// Uses the same rule as creation: type 0 or no renderer falls back to this group bar
		// renderer.
		if (cellType == 0 || render == null) {		
			this.applyBackground(convertView, position);
			this.bindData(holder, this.getItemData(position));
		} else {
			render.applyBackground(convertView, position);
			render.bindData(holder, this.getItemData(position));
		}	
		super.afterGetView(convertView);
		
		return convertView;
	}	
	
	@Override
	protected final View createView(ViewGroup parent, XpsItemViewHolder base) {
		View convertView = super.createView(parent, base);
		
		if (this.skin != null) {
			// Group bar titles use the skin's groupBar font, and groupBarHeight in dp replaces the
			// row height.
			this.skin.setFont(base.titleText, "groupBar", false);

			if (this.skin.hasAttribute("groupBarHeight")) {
				convertView.getLayoutParams().height = UiHelper.obtain().dipToPx(this.skin.getInt("groupBarHeight"));
			}
		}
		
		return convertView;
	}	
}
