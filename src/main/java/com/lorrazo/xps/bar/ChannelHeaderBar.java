/*
 * Configures a channel header block. attach runs the base stub replacement, creates a data binder
 * and finds the icon, title, description and count views inside the body, then sets drawables on
 * the channel image and on every direct ImageView child. bindData wraps a channel's inner
 * properties in share data, writes a formatted child count, and lets the binder fill the icon,
 * title and description. setBarVisibility changes the body's direct children while the body keeps
 * its own visibility.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.share.model.ShareData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.adapter.XpsDataBind;

/**
 * This class will be responsible for configuring and controlling a data
 * presentation block.
 */
public final class ChannelHeaderBar extends BaseBar {
	ActivityDelegate host;
	XpsDataBind binder = null;
	ImageView iconView = null;
	TextView titleView = null;
	TextView descView = null;
	/**
	 * Holds the view with id count, not a date; bindData writes the formatted child count into it.
	 */
	TextView dateView = null;

	@Override
	public final void attach(ActivityDelegate refHost, View bodyView, View stubView) {
		super.attach(refHost, bodyView, stubView);

		host = refHost;
		// A new binder is made on each attach, and bindData does nothing until this has run.
		binder = new XpsDataBind();
		binder.setIconShowMode(3);

		if (bodyView != null) {
			iconView = (ImageView) bodyView
					.findViewById(R.id.icon);
			titleView = (TextView) bodyView
					.findViewById(R.id.title);
			descView = (TextView) bodyView
					.findViewById(R.id.desc);
			dateView = (TextView) bodyView
					.findViewById(R.id.count);

			ImageView imgView = (ImageView) bodyView.findViewById(R.id.channelImage);
			if (imgView != null) {
				imgView.setImageResource(R.drawable.channelImage);
			}

			// The body must be a ViewGroup here or the cast throws.
			ViewGroup container = (ViewGroup) bodyView;
			// Only direct children are visited, so nested ImageViews keep their images, while a
			// direct ImageView, including the channel image set just above, gets this drawable
			// instead.
			for (int i = container.getChildCount() -1; i >= 0; i--) {
				View v = container.getChildAt(i);
				if (v instanceof ImageView) {
					((ImageView)v).setImageResource(R.drawable.channelChildImage);
				}
			}
		}
	}

	@Override
	public final void applySettings(XAttributeSet uiSettings, XUiSkin skin) {
		super.applySettings(uiSettings, skin);
	}

	@Override
	public final void bindData(XPSData data) {
		// Null data, or a bar that was never attached, leaves every view unchanged.
		if ((data != null) && (binder != null)) {
			if (data instanceof XPSChannel) {
				XPSChannel channel = (XPSChannel) data;
				JsonPropSet props = (JsonPropSet) data.innerProps;
				ShareData shareData = new ShareData();
				shareData.setProps(props);
				binder.setData(shareData);

				if (dateView != null) {
					int childCount = 0;
					// The count comes from statuses_count only when that is positive; otherwise
					// the channel's own child count is used, so statuses_count 0 with 12 children
					// shows 12.
					if ((props != null) && props.hasAttribute("statuses_count")) {
						childCount = props.getInt("statuses_count");
					}
					if (childCount <= 0) {
						childCount = channel.getChildCount();
					}
					// The resource string must take one integer format argument, or String.format
					// throws.
					String str = dateView.getResources().getString(R.string.statusesCount);
					str = String.format(str, childCount);
					dateView.setText(str);
				}
			} else {
				// Other data is bound directly, and the count view keeps its previous text.
				binder.setData(data);
			}
			binder.bindTo(iconView);
			binder.bindTo(titleView);
			binder.bindTo(descView);
		}
	}

    @Override
    public final void setBarVisibility(int visibility) {
    	// Sets the visibility of each child view instead of the view itself.
    	if (this.view instanceof ViewGroup) {
        	ViewGroup p = (ViewGroup)this.view;
	        final int count = p.getChildCount();
	        for (int i=0; i < count; i++) {
	        	final View childView = p.getChildAt(i);
	        	childView.setVisibility(visibility);
	        }
    	}
    }
}
