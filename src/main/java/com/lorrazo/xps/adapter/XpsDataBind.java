/*
 * Fills the known child views of a list row from one XPSData item, choosing what to show by each
 * view's id. Call setData before any bind call. The bindTo methods return false when the view, the
 * data or the id is not handled, and true once the view has been filled. Icons come from the
 * shared bitmap pool when cached; otherwise a placeholder is shown and a download is started
 * through XPSService, or the view is hidden according to iconShowMode. readAttributes sets the
 * display options from the layout attributes.
 */
package com.lorrazo.xps.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.adapter.BaseDataBind;
import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.UiHelper;

import java.util.Date;

public final class XpsDataBind extends BaseDataBind {
	
	XPSData data;
	
	/**
	 * 0 shows the placeholder when there is no icon, 3 makes the view INVISIBLE, and any other
	 * value makes it GONE.
	 */
	int iconShowMode = 0;
	
	int placeholderIcon = 1;

	int dateFormat = 0;
	boolean addItemCountToDate = false;

	boolean loadIcons = true;
	
	@Override
	public final void setData(Object data) {
		this.data = (XPSData) data;
	}

	public final void setIconShowMode(int iconShowMode) {
		this.iconShowMode = iconShowMode;
	}

	public final void setPlaceholderIcon(int placeholderIcon) {
		this.placeholderIcon = placeholderIcon;
	}
	
	@Override
	public final boolean bindTo(TextView textView) {
		if(textView != null && data != null) {
			int id = textView.getId();
			
			if (R.id.title == id){
				// A content description of "html" makes the title be parsed as HTML. An empty or
				// null title clears the text instead of being parsed.
				if ("html".equals(textView.getContentDescription())) {
					String title = getTitle(); 
					if (title != null && title.length() > 0) {
						textView.setText(Html.fromHtml(getTitle()));
					} else {
						textView.setText(null);
					}
				} else {
					textView.setText(getTitle());
				}
				return true;
			} 
			
			if (R.id.summary == id){ //For summary
				textView.setText(data != null ? data.summary : null);
				return true;
			} 
			
			if (R.id.date == id){ //For Time
				String time = null;

				int format = this.dateFormat;
				boolean addCount = this.addItemCountToDate;

				if (data != null) {
					Date pubDate = data.pubDate;
					final int childCount; 
					// The child count is used only when the option is on, the data has children
					// and the count is positive. For example, 3 children with a pub date give "3",
					// a fixed suffix, then the formatted date in parentheses.
					if (addCount && (data instanceof IXDataWithChilds) 
							&& (childCount = ((IXDataWithChilds)data).getChildCount()) > 0) {
						StringBuilder strb = new StringBuilder();
						strb.append(childCount);
						strb.append("\ufffd\ufffd\ufffd\ufffd\u00bc");
						if (pubDate != null) {
							strb.append("("); // append pub date
							strb.append(UiHelper.obtain().getDisplayDateTime(pubDate, format));
							strb.append(')');
						}
						time = strb.toString();
					} else if(data.getDataTypeId() == 6) {
						time = UiHelper.obtain().getDisplayDateTime(((XPSBook)data).updateTime, format);
					} else {
						time = UiHelper.obtain().getDisplayDateTime(pubDate, format);
					}
				}
				textView.setText(time);
				return true;
			} 
		}
		return false;
	}
	
	@Override
	public final boolean bindTo(ImageView imageView) {
		return bindTo(imageView, null);
	}
	
	@Override
	public final boolean bindTo(ImageView imageView, XDownloadListener extention) {
		if (imageView != null && data != null) {
			Bitmap bitmap = null;
			int id = imageView.getId();
			
			// A recycled view may still be listening for an earlier item's download, so that
			// listener is cancelled before rebinding.
			if (imageView instanceof XDownloadListener) {
				XPSService.getInstance().cancelCacheListener((XDownloadListener)imageView);
			}

			boolean showIcon = false;
			
			if (R.id.icon == id) {
				showIcon = data.needDownloadIcon();
				bitmap = XBitmapPool.getInstance().getBitmap(data.getIcon());
			} else if (R.id.downloadIcon == id) {
			}			

			if (bitmap != null) {
				imageView.setImageDrawable(new BitmapDrawable(bitmap));
				imageView.setVisibility(View.VISIBLE);
				return true;
			}
			if(R.id.icon == id) {
				if (showIcon) {
					imageView.setVisibility(View.VISIBLE);
					UiHelper.obtain().applyIcon(imageView, placeholderIcon);
						
					// The download listener is the explicit extension if one is given, else the
					// view itself when it can listen, else none.
					if (loadIcons) {
						if (extention != null) {
							XPSService.getInstance().cacheDataIcon(data, extention);
						} else if (imageView instanceof XDownloadListener) {
							XPSService.getInstance().cacheDataIcon(data, (XDownloadListener)imageView);
							if (imageView instanceof XImageView) {
								if (iconShowMode == 3) {
									((XImageView)imageView).setDownloadFailedVisibility(View.INVISIBLE);
								} else if (iconShowMode == 1) {
									((XImageView)imageView).setDownloadFailedVisibility(View.GONE);
								}	
							}
						} else {
							XPSService.getInstance().cacheDataIcon(data, null);
						}
					}
				} else {
					// Without a cached bitmap or a pending download, the show mode decides between
					// the placeholder, INVISIBLE and GONE.
					if (iconShowMode == 0) {
						imageView.setVisibility(View.VISIBLE);
						UiHelper.obtain().applyIcon(imageView, placeholderIcon);
					} else if (iconShowMode == 3) {
						imageView.setVisibility(View.INVISIBLE);
						imageView.setImageBitmap(null);
					} else {
						imageView.setVisibility(View.GONE);
						imageView.setImageBitmap(null);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public final boolean bindIconUrl(ImageView imageView, String iconUrl, boolean showIcon) {
		if (imageView != null) {
			Bitmap bitmap = null;
			
			// A null or empty URL skips the pool lookup and goes to the placeholder or hide
			// branches.
			if (iconUrl != null && iconUrl.length() > 0) {
				bitmap = XBitmapPool.getInstance().getBitmap(iconUrl);
			}
			
			if (bitmap != null) {
				imageView.setImageDrawable(new BitmapDrawable(bitmap));
				imageView.setVisibility(View.VISIBLE);
				
				if (imageView.getDrawable() != null) {
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					if (ViewGroup.LayoutParams.WRAP_CONTENT == lp.width &&
						ViewGroup.LayoutParams.WRAP_CONTENT == lp.height) {
						// 如果没有限制，则对图片直接显示，但如果图片像素比较高，提供最大限制
						if (imageView instanceof XImageView && ((XImageView)imageView).getMaxWidth() == 0) {
							int maxWidth = imageView.getResources().getDisplayMetrics().widthPixels;
							int imgWidth = imageView.getDrawable().getIntrinsicWidth();
							if (imgWidth >= maxWidth) {
								imageView.setAdjustViewBounds(true);
								imageView.setMaxWidth(maxWidth);
								// The height is scaled to keep the aspect ratio, and the
								// multiplication comes before the integer division. For example, a
								// 1080-pixel-wide screen and a 2160x1440 image give a max height
								// of 1080*1440/2160 = 720.
								imageView.setMaxHeight(maxWidth * imageView.getDrawable().getIntrinsicHeight() / imgWidth);
							}
						}
					}
				}
				return true;
			} else if (showIcon) {
				imageView.setVisibility(View.VISIBLE);
				UiHelper.obtain().applyIcon(imageView, placeholderIcon);
			} else {
				if (iconShowMode == 0) {
					imageView.setVisibility(View.VISIBLE);
					UiHelper.obtain().applyIcon(imageView, placeholderIcon);
				} else if (iconShowMode == 3) {
					imageView.setVisibility(View.INVISIBLE);
					imageView.setImageBitmap(null);
				} else {
					imageView.setVisibility(View.GONE);
					imageView.setImageBitmap(null);
				}
			}
			// The result is true whenever a view was given, even when only a placeholder was
			// applied or the view was hidden.
			return true;
		}
		return false;
	}
	
	public static boolean setVisibleFlag(View view, boolean visible) {
		if (view != null) {
			// INVISIBLE rather than GONE keeps the view's space in the layout.
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			return true;
		}
		return false;
	}
	
	public final boolean bindBackgroundIcon(View view) {
		if (view == null) {
			return false;
		}
		
		ImageView brandLabel = (ImageView) view.findViewById(R.id.brandLabel);
		
		final boolean hasBrandLabel = (brandLabel != null);
		
		// This reads data directly without a null check, so setData must have been called first.
		Bitmap bitmap = XBitmapPool.getInstance().getBitmap(data.getIcon());
		if (bitmap != null) {
			if (hasBrandLabel) {
				brandLabel.setImageBitmap(bitmap);
			} else {
				view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
			}
		} else {
			// With no cached bitmap, only mode 0 applies a default icon. Other modes leave the
			// view as it was.
			if (iconShowMode == 0) {
				if (hasBrandLabel) {
					UiHelper.obtain().applyIcon(brandLabel, 2);
				} else {
					view.setBackgroundDrawable(UiHelper.obtain().getDefaultIconDrawable());
				}
			}
		}
		return true;
	}
		
	public final void readAttributes(XAttributeSet attr) {
		if (attr != null) {
			// An explicit iconShowMode attribute wins. hideIcon is read only when that attribute
			// is absent and maps to mode 2, which hides with GONE.
			if (attr.hasAttribute("iconShowMode")) {
				iconShowMode = attr.getInt("iconShowMode", iconShowMode);
			} else {
				if (attr.getBoolean("hideIcon", false)) {
					iconShowMode = 2;
				}
			}
			dateFormat = attr.getInt("dateFormat", dateFormat);
			addItemCountToDate = attr.getBoolean("addItemCountToDateString");
		}
	}
	
	public final int getIconShowMode() {
		return iconShowMode;
	}

	private String getTitle() {
		return data != null ? data.getTitle() : null;
	}
}
