/*
 * Base adapter that builds item cells from viewFactory. When a cell is first created, it applies
 * item size, scale, edit controls, attribute switches and skin styling once. Every getView call
 * then binds the title, description, date, icon and update marker through dataBind and runs the
 * optional itemBinder. It also tags the view with "d_" plus the data's hashCode, which is how the
 * download adapters find cells later. Size, scale, background and icon-effect settings only reach
 * cells created after they are set, because recycled views skip setup.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XStateListDrawable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

public class ItemAdapter extends XpsBaseAdapter
{
	/**
	 * Zero keeps the layout's own dimension; only positive values override.
	 */
	int itemHeight = 0;
	int itemWidth = 0;
	XStateListDrawable itemBackground = null;
	int itemBackgroundRes = 0;
	/**
	 * Zero means no scaling is applied to new cells.
	 */
	float itemScale = 0;
	boolean iconEffectEnabled = false;
	
	public ItemAdapter(Context context, XAttributeSet attributes,
						XUiSkin parentSkin) {
		super(context, attributes, parentSkin);
		
		dataBind.setIconShowMode(0);
		
		// The divider comes from the skin's itemBackground container. If the parent skin defines
		// itemSelectedColor, a state list is built from both; otherwise the container's plain
		// background is used.
		if (skin != null) {
			XUiSkin bgSkin = skin.getContainer("itemBackground");
			if (null != bgSkin) {
				if (parentSkin.hasAttribute("itemSelectedColor"))
					setDivider(parentSkin.genStateListDrawable("itemBackground", "itemSelectedColor"));
				else
					setDivider(bgSkin.getBackground());
			}
		}
	}

	public void setItemSize(int width, int height) {
		this.itemWidth = width;
		this.itemHeight = height;
	}
	
	public final void setItemScale(float scale) {
		this.itemScale = scale;
	}
	
	/**
	 * Setting a resource clears any drawable, and the resource also wins when both are checked
	 * later.
	 */
	public final void setBackgroundRes(int res) {
		this.itemBackgroundRes = res;
		this.itemBackground = null;
	}
	
	public final void enableIconEffect() {
		this.iconEffectEnabled = true;
	}
	
	@Override
	public View getView(int position, View reuseView, ViewGroup parent)
	{
		ItemHolder holder;
		View v;
		
		if (null == reuseView) {
			// 创建布局
			holder = new ItemHolder(this);
			v = viewFactory.createView(parent);
			
			if (itemHeight > 0 || itemWidth > 0) {
				android.view.ViewGroup.LayoutParams param = v.getLayoutParams();
				if (itemWidth > 0)
					param.width = itemWidth;
				if (itemHeight > 0)
					param.height = itemHeight;
			}
			if (0 != itemScale) {
				UiHelper.obtain().scaleViews((ViewGroup)v, itemScale, itemScale);
			}
			
			holder.setConvertView(v);
			// The holder is stored under a key id because the plain tag is later overwritten with
			// the "d_" string.
			v.setTag(R.id.af, holder);
			
			// 编辑界面
			if (canEdit()) {
				// Edit controls and their listener are attached only once, at creation.
				holder.setEdit(v);
				setEditListener(holder);
			}
			
			if (attributes != null) {
				// The update marker is hidden unless showChannelUpdateStatus reads true. Nulling
				// the field makes later binding skip it.
				if (holder.updateStatus != null && ! attributes.getBoolean("showChannelUpdateStatus")) {
					holder.updateStatus.setVisibility(View.GONE);
					holder.updateStatus = null;
				}
				if (holder.title != null
						&& attributes.getBoolean("hideChannelTitle")) {
					holder.title.setVisibility(View.GONE);
					holder.title = null;
				}
				
				if (holder.title != null) {
					if (attributes.hasAttribute("channelTitleFontSize"))
						holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								attributes.getInt("channelTitleFontSize"));
					if (attributes.getBoolean("enableTitleAssignCenter", false))
						holder.title.setGravity(Gravity.CENTER);
				}
			}

			// 设置背景
			applyBackground(v);
			
			if (skin != null) {
				if (holder.title != null) {
					// channelTitleColor takes precedence over the general titleColor.
					if (skin.hasAttribute("channelTitleColor"))
						holder.title.setTextColor(skin.getColor("channelTitleColor"));
					else if (skin.hasAttribute("titleColor"))
						holder.title.setTextColor(skin.getColor("titleColor"));
					if (skin.hasAttribute("channelTitleBackgroundColor"))
						holder.title.setBackgroundColor(skin.getColor("channelTitleBackgroundColor"));
				}
				
				// 设置缩略图效果
				if (holder.icon != null && holder.icon instanceof XImageView) {
					XImageView iconView = (XImageView)holder.icon;
					XUiSkin effectSkin = skin.getContainer("iconEffect");
					if (null != effectSkin) {
						if (iconEffectEnabled) {
							// 以图标的边距作为阴影范围，边距全为0时不指定范围
							ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)iconView.getLayoutParams();
							RectF shadowRect = new RectF(margins.leftMargin, margins.topMargin,
									margins.rightMargin, margins.bottomMargin);
							if (0 == shadowRect.left && 0 == shadowRect.top
									&& 0 == shadowRect.right && 0 == shadowRect.bottom)
								shadowRect = null;
							// With the effect enabled, the icon effect is applied with false and a
							// shadow goes on the icon's parent. Otherwise it is applied with true
							// and no shadow is set.
							effectSkin.setIconEffect(iconView, false);
							effectSkin.setShadow((View)iconView.getParent(), shadowRect);
						} else {
							effectSkin.setIconEffect(iconView, true);
						}
					}
					// The default click effect is used only when neither a background resource nor
					// a background drawable is set.
					if (0 == itemBackgroundRes && null == itemBackground) {
						iconView.setClickEffect(UiHelper.obtain().getDefaultClickEffect());
					}
				}
				
				if (holder.updateStatus != null) {
					Bitmap bitmap = skin.getBitmap("channelUpdateStatusImage");
					if (bitmap != null) {
						holder.updateStatus.setImageBitmap(bitmap);
					}
				}
				if (null != holder.background) {
					// The resource wins over the drawable. The drawable is cloned so each cell
					// gets its own instance instead of sharing state.
					if (0 != itemBackgroundRes)
						holder.background.setBackgroundResource(itemBackgroundRes);
					else if (null != itemBackground)
						holder.background.setBackgroundDrawable(itemBackground.cloneInstance());
				}
				
				// 添加前景
				if (null != holder.frame && skin.hasAttribute("frameImage")) {
					Bitmap bmp = skin.getBitmap("frameImage");
					holder.frame.setImageBitmap(bmp);
					// The frame is moved above its siblings only when bringImageFrameToFront is
					// true.
					if (attributes != null && attributes.getBoolean("bringImageFrameToFront",false)) {
						ViewParent frame = holder.frame.getParent();
						frame.bringChildToFront(holder.frame);
					}
				}
			}
		} else {
			v = reuseView;
			holder = getHolder(v);
		}
		
		// Everything from here runs for both new and recycled views.
		showEdit(holder, position);
		IXData o = getItemData(position);
		
		dataBind.setData(o);
		if (holder.title != null)
			dataBind.bindTo(holder.title);
		if (holder.desc != null)
			dataBind.bindTo(holder.desc);
		if (holder.date != null)
			dataBind.bindTo(holder.date);
		if (holder.icon != null)
			dataBind.bindTo(holder.icon);
		if (holder.updateStatus != null) {
			// Only XPSChannel data whose hasUpdate is true shows the marker; any other data hides
			// it.
			boolean hasUpdate = o != null && XPSChannel.class.isInstance(o) && ((XPSChannel)o).hasUpdate();
			XpsDataBind.setVisibleFlag(holder.updateStatus, hasUpdate);
		}
		
		if(itemBinder != null)
			itemBinder.bindViewHolder(holder, o);

		// Two items with equal hashCodes get the same tag, and a tag lookup then finds whichever
		// view it reaches first.
		v.setTag("d_" + o.hashCode());

		super.afterGetView(v);
		return v;
	}

	/**
	 * Recovers the holder stored under the key id. If there is none, it builds a new one from the
	 * view's children.
	 */
	protected final ItemHolder getHolder(View v) {
		ItemHolder holder = null;
		Object value = v.getTag(R.id.af);
		if (null != value && value instanceof ItemHolder)
			holder = (ItemHolder)value;
		if (null == holder) {
			holder = new ItemHolder(this);
			holder.setConvertView(v);
			v.setTag(holder);
		}
		
		return holder;
	}
}
