/*
 * Base for list adapters that keeps the per-row binding settings, the row view factory, an item
 * binder and a row divider. The constructor reads the attribute set into an XpsDataBind and builds
 * an XpsViewFactory from a layout inflater. Callers then choose a layout or template and a
 * divider. After that, applySkin resolves the divider against a skin and records its height, and
 * applyBackground puts the resolved divider on each row view.
 */
package com.lorrazo.xps.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.lorrazo.xlib.ui.XDrawableWithDivider;
import com.lorrazo.xlib.ui.XStateListDrawable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.adapter.ArrayEditableAdapter;
import com.lorrazo.xlib.util.XAttributeSet;

public abstract class XpsBaseAdapter extends ArrayEditableAdapter {

	// set by construct
	XAttributeSet attributes;
	XUiSkin skin;

	XpsDataBind dataBind;
	XpsViewFactory viewFactory;
	protected ItemBinder itemBinder;

	private Drawable dividerDrawable = null;
	private XStateListDrawable dividerStateDrawable = null;
	
	int dividerOffset = 0;
	protected int dividerHeight = 0;
	
	public XpsBaseAdapter(Context context, XAttributeSet attributeSet, XUiSkin skin) {
		this.attributes = attributeSet;
		this.skin = skin;

		this.dataBind = new XpsDataBind();
		this.dataBind.readAttributes(attributeSet);

		// An Activity supplies its own inflater; any other context falls back to the system
		// inflater service.
		if (context instanceof Activity) {
			viewFactory = new XpsViewFactory(((Activity)context).getLayoutInflater());
		} else {
			viewFactory = new XpsViewFactory((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
	}

	public final XpsDataBind clearTypeState() {
		return this.dataBind;
	}

	public final void setItemBinder(ItemBinder binder) {
		this.itemBinder = binder;
	}

	public final void setItemLayout(int layoutResId) {
		this.viewFactory.layoutId = layoutResId;
	}

	public final void setTemplate(String templateId, String templateGroup) {
		this.viewFactory.templateId = templateId;
		this.viewFactory.templateGroup = templateGroup;
	}
	
	/**
	 * A state-list divider and a plain divider are kept in separate fields, and the state-list one
	 * wins in applySkin and applyBackground. Passing null clears both.
	 */
	public final void setDivider(Drawable divider) {
        if (divider == null) {
        	dividerDrawable = null;
        	dividerStateDrawable = null;
		} else if (divider instanceof XStateListDrawable) {
			dividerStateDrawable = (XStateListDrawable) divider;
		} else {
			dividerDrawable = divider;
		}
	}
	
	public void applySkin(XUiSkin skin) {
		// The height is reset first, so a null skin or no divider leaves it at 0.
		dividerHeight = 0;
		
		if (skin != null) {
			if (dividerStateDrawable != null) {
				dividerStateDrawable.setDivider(skin);
				dividerHeight = dividerStateDrawable.getDividerHeight();
			} else if (dividerDrawable != null) {
				XDrawableWithDivider drawable = new XDrawableWithDivider(dividerDrawable);
				drawable.setDivider(skin);
				// The plain divider is replaced by its skinned wrapper, so later applyBackground
				// calls use the wrapper.
				dividerDrawable = drawable;
				dividerHeight = drawable.getDividerHeight();
			}
		}
	}

	public final void applyBackground(View view) {
		if (dividerStateDrawable != null) {
			// The state-list divider goes through cloneInstance for each view, while the plain
			// divider is set on every view as the same instance.
			view.setBackgroundDrawable(dividerStateDrawable.cloneInstance());
		} else if (dividerDrawable != null) {
			view.setBackgroundDrawable(dividerDrawable);
		}
	}
}
