/*
 * Builds, styles and binds the row views of a list adapter, driven by an attribute set and a skin.
 * The constructor reads flags and skin colours to prepare either a pair of alternating even and
 * odd state-list backgrounds or a single divider background. applySkin then adds the skin's
 * divider to both backgrounds and takes its height. getView creates a row through createView when
 * nothing is recycled, or recovers the holder from the view's tag otherwise. It then always runs
 * showEdit, applyBackground, bindData and afterGetView in that order. createView applies
 * attribute-driven visibility, sizes and padding once per created view, and records the icon pixel
 * size that getView reapplies to recycled rows.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XStateListDrawable;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

public class CellRenderer extends XpsBaseAdapter {
	//viewFactory + dataBinding + 样式 
	XStateListDrawable evenBackground;
	/**
	 * Both backgrounds are set together by the constructor; if either is null, applyBackground
	 * uses the single-background path instead.
	 */
	XStateListDrawable oddBackground;
	/**
	 * Despite its name, this caches the arrow drawable built by getArrowDrawable. Every later call
	 * returns this same instance.
	 */
	Drawable defaultBackground;
	/**
	 * When true, bindData also binds an icon into the row's root view through bindBackgroundIcon.
	 */
	boolean showIconInBackground;
	/**
	 * Pixel width converted from the configured dp width in createView; getView reapplies it to
	 * recycled icons only when it is positive.
	 */
	int iconWidthPx;
	int iconHeightPx;
	/**
	 * Enables read/unread title colouring in bindData, which applies only to XPSArticle items.
	 */
	boolean readAndUnread;
	/**
	 * Title colours captured from the first title bound while readAndUnread is on; unread articles
	 * get these colours back.
	 */
	ColorStateList defaultTextColors;
	
	/**
	 * Without attributes or skin, no alternating backgrounds exist, so each row gets the base
	 * single-argument background.
	 */
	public CellRenderer(Context context) {
		super(context, null, null);
		this.evenBackground = null;
		this.oddBackground = null;
		this.defaultBackground = null;
		this.showIconInBackground = false;
		this.iconWidthPx = 0;
		this.iconHeightPx = 0;
		this.readAndUnread = false;
		this.defaultTextColors = null;
	}
	
	public CellRenderer(Context context, XAttributeSet uiParam, XUiSkin skin) {
		super(context, uiParam, skin);
		this.evenBackground = null;
		this.oddBackground = null;
		this.defaultBackground = null;
		this.showIconInBackground = false;
		this.iconWidthPx = 0;
		this.iconHeightPx = 0;
		this.readAndUnread = false;
		this.defaultTextColors = null;
		
		// Both flags need a non-null attribute set; with a null set they stay false.
		this.showIconInBackground = this.attributes != null && this.attributes.getBoolean("showIconInBackgroundView", false);	
		this.readAndUnread = this.attributes != null && this.attributes.getBoolean("readAndUnread", false);
		
		if (skin != null) {
			//背景
			XUiSkin cellBackground = this.skin.getContainer("cellBackground");
			// Skins without a cellBackground container leave both alternating backgrounds null and
			// set no divider.
			if (cellBackground != null) {
				//选择态背景
				String id_selected = "cellSelected";
				// The selected-state key falls back to "cellSelectedColor" when the skin lacks
				// "cellSelected".
				if (skin.hasAttribute("cellSelected") == false) {
					id_selected = "cellSelectedColor";
				}
				
				// The flag becomes true only when exactly one of color1 and color2 is fully
				// opaque.
				boolean flag = false; //是否使用color1 & color2皮肤属性 
				if (cellBackground.hasAttribute("color2") == true) {
					int color1 = cellBackground.getColor("color1");
					int color2 = cellBackground.getColor("color2");
					
					// Example: color1 has alpha 128 and color2 alpha 255, so color2 is stored as
					// its colour string plus "63" and color1 as ARGB. If both are opaque or both
					// translucent, no attribute is written and the path keys below are used.
					if (255 != Color.alpha(color1) && 255 == Color.alpha(color2)) {
						skin.setAttribute("cellbg_color2", UiHelper.obtain().colorToString(color2) + "63");
						skin.setAttribute("cellbg_color1", UiHelper.obtain().colorToARGB(color1));
						flag = true;
					} else if (255 != Color.alpha(color2) && 255 == Color.alpha(color1)) {
						skin.setAttribute("cellbg_color1", UiHelper.obtain().colorToString(color1) + "63");
						skin.setAttribute("cellbg_color2", UiHelper.obtain().colorToARGB(color2));
						flag = true;
					}
					
					if (flag) { //使用color1 & color2皮肤属性
						// The cellbg_ attributes must be written to the skin before
						// genStateListDrawable reads them by name.
						evenBackground = skin.genStateListDrawable("cellbg_color1", id_selected);
						oddBackground = skin.genStateListDrawable("cellbg_color2", id_selected);
					} else { //使用color1 & color2皮肤索引
						evenBackground = skin.genStateListDrawable("cellBackground/color1", id_selected);
						oddBackground = skin.genStateListDrawable("cellBackground/color2", id_selected);
					}
				} else if (skin.hasAttribute(id_selected) == true) { 
					this.setDivider(skin.genStateListDrawable("cellBackground", id_selected));
				} else {
					this.setDivider(cellBackground.getBackground());
				}
			}
		}
	}
	
	/**
	 * super runs first so the base skin state is in place. The divider is then added to both
	 * alternating backgrounds, and dividerHeight is taken from the even background, else the odd
	 * one, only if it is still 0.
	 */
	@Override
	public final void applySkin(XUiSkin skin) {
		super.applySkin(skin);
		if (skin !=null) {
			//处理背景分隔线
			if (this.evenBackground != null) this.evenBackground.setDivider(skin);
			if (this.oddBackground != null) this.oddBackground.setDivider(skin);
			if (this.dividerHeight == 0) {
				if (this.evenBackground != null) 
					this.dividerHeight = this.evenBackground.getDividerHeight();
				else if (this.oddBackground != null) 
					this.dividerHeight = this.oddBackground.getDividerHeight();
			}
		}
	}
	
	/**
	 * Builds one row and its holder, then trims the holder's views: views hidden here are set to
	 * null so that bindData and the skin code skip them on every later bind of this row.
	 */
	protected View createView(ViewGroup parent, XpsItemViewHolder holder) {
		View convertView = null;
		if (this.canEdit()) {
			int layoutId = R.layout.editableCell;
			if (layoutId == 0)
				convertView = null;
			else
				convertView = this.viewFactory.inflater.inflate(layoutId, parent, false);
			// The editable layout holds a ViewStub slot; the factory's item view replaces it at
			// the same child index, reusing the stub's layout params.
			ViewStub viewStub = (ViewStub) convertView.findViewById(R.id.itemStub);
			ViewGroup groupItemParentView = (ViewGroup) viewStub.getParent();
			View itemView = this.viewFactory.createView(parent);
			int index = groupItemParentView.indexOfChild(viewStub);
			itemView.setId(R.id.itemView);
			ViewGroup.LayoutParams params = viewStub.getLayoutParams();
			// The slot takes the item view's own height so the row keeps its designed height
			// inside the editable wrapper.
			params.height = itemView.getLayoutParams().height;
			groupItemParentView.removeViewInLayout(viewStub);
			groupItemParentView.addView(itemView, index, params);
			
			// The holder is tagged on the outer editable view, so getHolder recovers it from
			// recycled rows.
			holder.setConvertView(convertView);
			convertView.setTag(holder);
			
			holder.setEdit(convertView);
			this.setEditListener(holder);
		} else {
			convertView = this.viewFactory.createView(parent);
			holder.setConvertView(convertView);
			convertView.setTag(holder);
		}
		
		if (this.attributes != null) {
			if (holder.badgeImage != null) {
				// With showRightArrow off, the arrow is hidden and dropped from the holder, so the
				// skin arrow colouring below is skipped.
				if (this.attributes.getBoolean("showRightArrow", false) == false) {
					holder.badgeImage.setVisibility(View.GONE);
					holder.badgeImage = null;
				} else {
					holder.badgeImage.setVisibility(View.VISIBLE);
					//处理箭头大小				
					int arrowWidth = this.attributes.getInt("arrowWidth");
					int arrowHeight = this.attributes.getInt("arrowHeight");
					if (arrowWidth > 0 && arrowHeight > 0) {
						ViewGroup.LayoutParams params = holder.badgeImage.getLayoutParams();
						// Configured arrow sizes are halved before dp conversion; arrowWidth 40
						// becomes 20 dp.
						params.width = (int) UiHelper.obtain().dipToPx(arrowWidth / 2.0f);
						params.height = (int) UiHelper.obtain().dipToPx(arrowHeight / 2.0f);
						holder.badgeImage.setLayoutParams(params);
					}
				}
			}			
			
			if (holder.iconImage != null) {
				// Icon show mode 2 hides the icon for every row of this renderer.
				if (this.dataBind.getIconShowMode() == 2) {
					holder.iconImage.setVisibility(View.GONE);
					holder.iconImage = null;
				} else {
					//获取图标尺寸
					XAttributeSet size_values = this.attributes.getSubset("iconSize_values");
					
					// An iconSize_values subset takes precedence over plain iconWidth and
					// iconHeight.
					int iconWidth = 0, iconHeight = 0;
					if (size_values != null) {
						iconWidth = size_values.getInt("width", 0);
						iconHeight = size_values.getInt("height", 0);
					} else {
						iconWidth = this.attributes.getInt("iconWidth", 0);
						iconHeight = this.attributes.getInt("iconHeight", 0);
					}
					
					//处理图标大小
					if (iconWidth > 0 && iconHeight > 0) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.iconImage.getLayoutParams();
						// Widths at or above the standard screen width become the full device
						// screen width in pixels.
						if (iconWidth >= UiHelper.obtain().getScreenStandardWidth()) {
							params.width = XDevice.getInstance().getScreenWidth();
						} else {
							params.width = UiHelper.obtain().dipToPx(iconWidth);
						}
						
						params.height = UiHelper.obtain().dipToPx(iconHeight);
					} else if (iconWidth > 0 || iconHeight > 0) {
						// Only one dimension is set: the other stays WRAP_CONTENT and an
						// XImageView fits its layout by the given side. For example, width 100 and
						// height 0 gives width dipToPx(100), wrapped height and fit-by-width.
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.iconImage.getLayoutParams();
						
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						
						if (iconWidth > 0) {
							if (iconWidth >= 320) {
								params.width = XDevice.getInstance().getScreenWidth();
							} else {
								params.width = UiHelper.obtain().dipToPx(iconWidth);
							}
							
							if (holder.iconImage instanceof XImageView)
								((XImageView) holder.iconImage).setFitLayoutByWidth(true);
						}
						
						if (iconHeight > 0) {
							params.height = UiHelper.obtain().dipToPx(iconHeight);
							if (holder.iconImage instanceof XImageView)
								((XImageView) holder.iconImage).setFitLayoutByHeight(true);							
						}

					}
					
					// Both are stored even when a dimension is 0; getView reapplies only the
					// positive ones.
					this.iconWidthPx = UiHelper.obtain().dipToPx(iconWidth);
					this.iconHeightPx = UiHelper.obtain().dipToPx(iconHeight);
					
					//切头设置
					int fill_mode = this.attributes.getInt("iconContentFillMode", 1);
					switch (fill_mode) {
					case 0:
						// 填充 CENTER_CROP
						holder.iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						break;
					case -1:
						// 等比 FIT_CENTER
						holder.iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						break;
					case -2:
						holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
						//拉伸铺满 FIT_XY
						break;
					}
				}
			}
			
			// When attributes exist, the download icon is always hidden and never bound.
			if (holder.downloadIconImage != null) {
				holder.downloadIconImage.setVisibility(View.GONE);
				holder.downloadIconImage = null;
			}
			
			if (holder.titleText != null && this.attributes.getBoolean("hideTitle", false)) {
				holder.titleText.setVisibility(View.GONE);
				holder.titleText = null;
			}	
			
			if (holder.titleText != null && this.attributes.hasAttribute("titleFontSize")) {
				// Font size is read as sp; a present but unreadable value falls back to 0.
				holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.attributes.getInt("titleFontSize", 0));
			}				
			
			if (this.attributes.hasAttribute("rowHeight")) {
				convertView.getLayoutParams().height = UiHelper.obtain().dipToPx(this.attributes.getInt("rowHeight"));
			}
			
			if (this.attributes.getBoolean("alignLeft", false)) {
				if (convertView instanceof LinearLayout) {
					((LinearLayout) convertView).setGravity(Gravity.LEFT);
				} else {
					LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.contentLayout);
					if (contentLayout != null)
						contentLayout.setGravity(Gravity.LEFT);
				}
			}
			
			// Top and bottom padding are set from dp, and the bottom also adds dividerHeight. For
			// example, 8 dp gives top dipToPx(8) and bottom dipToPx(8) + dividerHeight.
			int margin = this.attributes.getInt("topBottomMargin", -1);
			if (margin >= 0) {
				margin = UiHelper.obtain().dipToPx(margin);
				convertView.setPadding(convertView.getPaddingLeft(), margin, convertView.getPaddingRight(), margin + this.dividerHeight);
			}
			
			// Left and right padding are replaced while keeping the top and bottom values set just
			// above.
			margin = this.attributes.getInt("contentLeftRightMargin", -1);
			if (margin >= 0) {
				margin = UiHelper.obtain().dipToPx(margin);
				convertView.setPadding(margin, convertView.getPaddingTop(), margin, convertView.getPaddingBottom());
			}			
		}
		
		// Even without attributes, bottom padding is raised to at least dividerHeight. For
		// example, dividerHeight 2 with a bottom padding of 0 becomes 2.
		if (this.dividerHeight > 0 && this.dividerHeight > convertView.getPaddingBottom())
			convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), this.dividerHeight);
		
		if (this.skin != null) {
			if (holder.iconImage != null) {
				XUiSkin skin = this.skin.getContainer("iconEffect");
				if (skin != null) {
					if (holder.iconImage instanceof XImageView)
						skin.setIconEffect((XImageView) holder.iconImage, true);
				} 
			}
			
			// arrowColor wins over arrowColorOrImage. SRC_IN tints the arrow's pixels with the
			// colour while keeping their alpha.
			if (holder.badgeImage != null && this.skin.hasAttribute("arrowColor")) {
				holder.badgeImage.setImageDrawable(this.getArrowDrawable(holder.badgeImage.getResources()));
		    	holder.badgeImage.setColorFilter(this.skin.getColor("arrowColor"), PorterDuff.Mode.SRC_IN);
			} else if (holder.badgeImage != null && this.skin.hasAttribute("arrowColorOrImage")) {
				XUiSkin  skin = this.skin.getContainer("arrowColorOrImage");
				// Inside arrowColorOrImage, a bitmap image is preferred over a tint colour.
				if (skin.hasAttribute("image") == true) {
					holder.badgeImage.setImageBitmap(skin.getBitmap("image"));
				} else if (skin.hasAttribute("color") == true) {
					holder.badgeImage.setImageDrawable(this.getArrowDrawable(holder.badgeImage.getResources()));
			    	holder.badgeImage.setColorFilter(skin.getColor("color"), PorterDuff.Mode.SRC_IN);
				}
			}
			
		    this.skin.setFont(holder.titleText, "title", -1);
		    this.skin.setFont(holder.summaryText, "desc", -1);
		    this.skin.setFont(holder.dateText, "date", -1);
		}
		
		return convertView;
	}
	
	/**
	 * The arrow bitmap is wrapped in a new BitmapDrawable on the first call; later calls return
	 * the cached instance.
	 */
	protected final Drawable getArrowDrawable(Resources resources) {
		if(this.defaultBackground == null) {
			BitmapDrawable tmp = (BitmapDrawable) resources.getDrawable(R.drawable.arrow);
			this.defaultBackground = new BitmapDrawable(resources, tmp.getBitmap());
		}
		return this.defaultBackground;
	}
	
	/**
	 * Reuses the holder stored in the view's tag, or creates one and tags it so later calls find
	 * the same holder.
	 */
	protected XpsItemViewHolder getHolder(View convertView) {
		Object object = convertView.getTag();
		XpsItemViewHolder holder = (object != null && object instanceof XpsItemViewHolder) ? ((XpsItemViewHolder) object) : null;
		if (holder == null) {
			holder = new XpsItemViewHolder();
			holder.setConvertView(convertView);
			convertView.setTag(holder);
		}
		
		return holder;
	}
	
	/**
	 * Alternates backgrounds by position parity; position 3 gets the odd background and 0 gets the
	 * even one.
	 */
	protected final void applyBackground(View convertView, int position) {
		//是否设置了背景色
		if (this.evenBackground == null || this.oddBackground == null) { 
			this.applyBackground(convertView);
			return;
		}
		
		if (position % 2 == 0) {
			if (this.evenBackground instanceof XStateListDrawable) {
				// Each row receives a copy from cloneInstance rather than the shared field
				// instance.
				convertView.setBackgroundDrawable(((XStateListDrawable) this.evenBackground).cloneInstance());
			} else {
				convertView.setBackgroundDrawable(this.evenBackground);
			}
		} else {
			if (this.oddBackground instanceof XStateListDrawable) {
				convertView.setBackgroundDrawable(((XStateListDrawable) this.oddBackground).cloneInstance());
			} else {
				convertView.setBackgroundDrawable(this.oddBackground);
			}
		}
	}
	
	/**
	 * The binder's data is set first, since each bindTo call reads it. The item binder runs after
	 * the default binding, and the read/unread colouring runs last, so both can overwrite earlier
	 * view values.
	 */
	protected void bindData(XpsItemViewHolder holder, IXData data) {
		this.dataBind.setData(data);
		if (holder.titleText != null) 
			this.dataBind.bindTo(holder.titleText);
		if (holder.summaryText != null)
			this.dataBind.bindTo(holder.summaryText);
		if (holder.dateText != null) 
			this.dataBind.bindTo(holder.dateText);
		if (holder.downloadIconImage != null) 
			this.dataBind.bindTo(holder.downloadIconImage);
		if (holder.iconImage != null) 
			this.dataBind.bindTo(holder.iconImage);
		
		if (this.showIconInBackground)
			this.dataBind.bindBackgroundIcon(holder.convertView);
		
		if (this.itemBinder != null)
			this.itemBinder.bindViewHolder(holder, data);
		
		//是否区分已读未读
		if (this.readAndUnread && holder.titleText != null) {
			// Captured only once, before any recolouring, so later binds of recycled rows don't
			// record the read colour as the default.
			if (defaultTextColors == null)
				defaultTextColors = holder.titleText.getTextColors();
			
			// Items that are not XPSArticle keep whatever title colour the view currently has.
			if (data instanceof XPSArticle) {
				if (((XPSArticle) data).isUnread())
					holder.titleText.setTextColor(this.defaultTextColors);
				else
					holder.titleText.setTextColor(holder.titleText.getResources().getColorStateList(R.color.readTitle));
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XpsItemViewHolder holder = null;
		if (convertView == null) {
			holder = new XpsItemViewHolder();			
			convertView = this.createView(parent, holder);
		} else {
			holder = (XpsItemViewHolder) this.getHolder(convertView);
			// Recycled rows get the stored icon pixel size back before the skin's icon effect is
			// reapplied.
			if (holder.iconImage != null && this.skin != null) {
				XUiSkin skin = this.skin.getContainer("iconEffect");
				if (skin != null) {
					if (holder.iconImage instanceof XImageView) {
						ViewGroup.LayoutParams params = holder.iconImage.getLayoutParams();
						if (this.iconWidthPx > 0) {
							params.width = this.iconWidthPx;
						}
						if (this.iconHeightPx > 0) {
							params.height = this.iconHeightPx;
						}
						skin.setIconEffect((XImageView) holder.iconImage, true);
					}
				} 
			}
		}
		
		// Edit state, then background, then data binding; afterGetView always runs last on the
		// finished view.
		this.showEdit(holder, position);
		this.applyBackground(convertView, position);
		this.bindData(holder, this.getItemData(position));
		
		super.afterGetView(convertView);
		
		return convertView;
	}	
}
