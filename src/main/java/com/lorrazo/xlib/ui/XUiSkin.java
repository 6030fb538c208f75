/*
 * Reads a skin, a map of colors, image names and numbers, and turns its entries into Android
 * colors, state lists and drawables that it applies to views. Nested entries are reached through
 * getContainer, which wraps a subset in a new XUiSkin so the same background and color readers
 * work on it. Text styling flows from setFont through setFontStyle to setFontShadow, and each
 * builds its keys from an optional tag prefix. Images are fetched by name from the XBitmapPool
 * singleton, and color strings are parsed by the XUIUtil singleton.
 */
package com.lorrazo.xlib.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.widget.XImageView;
import com.lorrazo.xlib.util.XAttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every raw value read here comes from the inherited get, hasAttribute, getString, getInt and
 * getSubset methods of XAttributeSet.
 */
public class XUiSkin extends XAttributeSet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The empty set matches every view state. Each state list built here adds it last, after the
	 * pressed and selected sets, so it serves only as the fallback.
	 */
	public static final int[] STATE_DEFAULT  = {};
    public static final int[] STATE_SELECTED = { android.R.attr.state_selected };
    public static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    
	/**
	 * A null map is replaced by an empty one, so later lookups run against a map instead of null.
	 */
	public XUiSkin(HashMap<String, Object> data) {
		if(null==data)
			data = new HashMap<String, Object>(1);
		setData(data);
	}
	
	/**
	 * Returns null when key names no subset. genStateListDrawable relies on that null to fall back
	 * to reading key as a plain string.
	 */
	public XUiSkin getContainer(String key) {
		XAttributeSet set = getSubset(key);
		return null==set ? null : new XUiSkin(set.getData());
	}
	
	public int getColor(String name) {
		// A missing entry yields 0, which as an Android color int is fully transparent. A present
		// value is converted from its string form by XUIUtil.
		int value = 0;
		Object obj = get(name);
		if (obj != null)
			value = XUIUtil.getInstance().stringToColor(obj.toString());
		return value;
	}
	
	public ColorStateList getColorStateList(String tag) {
		// A null or empty tag reads normalColor and selectedColor. Otherwise the tag prefixes the
		// capitalized keys, so tag "title" reads titleNormalColor and titleSelectedColor. Both
		// keys must exist, or null is returned.
		if (null==tag || tag.length()<=0) {
			if(hasAttribute("normalColor") && hasAttribute("selectedColor"))
				return genSelectedColorStateList(getColor("normalColor"), getColor("selectedColor"));
		}
		else {
			if(hasAttribute(tag+"NormalColor") && hasAttribute(tag+"SelectedColor"))
				return genSelectedColorStateList(getColor(tag+"NormalColor"), getColor(tag+"SelectedColor"));
		}
		return null;
	}
	
	/**
	 * Collects name0, name1 and so on in order, stopping at the first missing index. With color0,
	 * color1 and color3 present, only two colors are returned. A null name means "color". With no
	 * name0 the result is null, not an empty array.
	 */
	public int[] getColors(String name) {
		int[] colors = null;
			
		ArrayList<Integer> list = new ArrayList<Integer>(4);
		XUIUtil helper = XUIUtil.getInstance();
		if(null==name) {
			name = "color";
		}
		int i = 0;		
		while (true) {
			Object obj = get(name+i);
			if(obj != null) {
				list.add(new Integer(helper.stringToColor(obj.toString())));
			} else {
				break;
			}
			i++;
		}
		i = list.size();
		if(i>0) {
			colors = new int[list.size()];
			for(int j = 0; j<i; j++)
				colors[j] = list.get(j).intValue();
		}
		
		return colors;
	}
	
	/**
	 * Pressed and selected both show selectedColor. The empty default set comes last because a
	 * ColorStateList picks the first state set the view matches.
	 */
	public ColorStateList genSelectedColorStateList(int normalColor, int selectedColor) {
		int[][] color = {STATE_PRESSED,
                 			STATE_SELECTED,
                 			STATE_DEFAULT};  		
		int[] data = {selectedColor,
                 			selectedColor,
                 			normalColor};
		return new ColorStateList(color, data);
	}
	
	/**
	 * This is the drawable counterpart of genSelectedColorStateList, with one ColorDrawable shared
	 * by the selected and pressed states.
	 */
	public XStateListDrawable genSelectedStateListDrawable(int normalColor, int selectedColor) {
		ColorDrawable colorDrawableSelected = new ColorDrawable(selectedColor);
		XStateListDrawable drawable = new XStateListDrawable();
		drawable.addState(STATE_SELECTED, colorDrawableSelected );
		drawable.addState(STATE_PRESSED, colorDrawableSelected );
		drawable.addState(STATE_DEFAULT, new ColorDrawable(normalColor) );
		return drawable;
	}
	
	/**
	 * Each key is first resolved as a nested container, and that container's getBackground is
	 * used. Otherwise the key is read as a string: a value starting with # becomes a
	 * ColorDrawable, and any other value is looked up as a bitmap name.
	 */
	public XStateListDrawable genStateListDrawable(String key, String keySelected) {
		Drawable drawable;
		XUiSkin container = getContainer(key);
		XBitmapPool bitmapPool = XBitmapPool.getInstance(); 
		if(null==container) {
			drawable = null;
			Bitmap bitmap;
			String string = getString(key);
			if(null!=string && string.length()>0) {
				if(string.startsWith("#")) {
					int color = XUIUtil.getInstance().stringToColor(string);
					drawable = new ColorDrawable(color);
				} else if((bitmap=bitmapPool.getBitmap(string))!=null) {
					drawable = new BitmapDrawable(XUIUtil.getInstance().mRes, bitmap);
				}
			}
		} else {
			drawable = container.getBackground();
		}
		// An unresolved normal drawable becomes transparent, so the default state always has a
		// drawable. An unresolved selected drawable is left out, and the list then holds only the
		// default state.
		if (null==drawable)
			drawable = new ColorDrawable(Color.TRANSPARENT);
		
		Drawable drawableSelected;
		container = getContainer(keySelected);
		if(null==container) {
			drawableSelected = null;
			Bitmap bitmap;
			String string = getString(keySelected);
			if(null!=string && string.length()>0) {
				if(string.startsWith("#")) {
					int color = XUIUtil.getInstance().stringToColor(string);
					drawableSelected = new ColorDrawable(color);
				} else if((bitmap=bitmapPool.getBitmap(string))!=null) {
					drawableSelected = new BitmapDrawable(XUIUtil.getInstance().mRes, bitmap);
				}
			}
		} else {
			drawableSelected = container.getBackground();
		}
		
		XStateListDrawable drawableList = new XStateListDrawable();
		if(null!=drawableSelected) {
			drawableList.addState(STATE_SELECTED, drawableSelected );
			drawableList.addState(STATE_PRESSED, drawableSelected );
		}
		drawableList.addState(STATE_DEFAULT, drawable );
		return drawableList;
	}
	
	public Bitmap getBitmap( String name ) {
		Object obj = get( name );
		return obj == null ? null : XBitmapPool.getInstance().getBitmap( obj.toString() );
	}
	
	/**
	 * With both image and color, the color becomes the bitmap drawable's background, and with only
	 * a color a ColorDrawable is returned. The result is null when neither key is set, or when the
	 * image loads no bitmap and there is no color.
	 */
	public Drawable getBackground() {
		Drawable drawable = null;
		XBitmapDrawable bmpDrawable = null;
		if(hasAttribute("image")) {
			Bitmap bm = XBitmapPool.getInstance().getBitmap(getString("image"));
			if(bm!=null) {
				bmpDrawable = new XBitmapDrawable(XUIUtil.getInstance().mRes, bm);
				drawable = bmpDrawable;
				bmpDrawable.setDither(true);
			}
		}
		if(hasAttribute("color")) {
			if(null!=bmpDrawable) {
				bmpDrawable.setBgColor(getColor("color"));
			} else {
				drawable = new ColorDrawable( getColor( "color" ) );
			}
		}
		return drawable;
	}
	
	/**
	 * defaultBg is used only when a color is present but the image is missing or does not load.
	 * Without a color entry it is ignored, and the result can be null.
	 */
	public Drawable getBackground(Bitmap defaultBg) {
		Drawable drawable = null;
		XBitmapDrawable bmpDrawable = null;
		if(hasAttribute("image")) {
			Bitmap bm = XBitmapPool.getInstance().getBitmap(getString("image"));
			if(bm!=null) {
				bmpDrawable = new XBitmapDrawable(XUIUtil.getInstance().mRes, bm);
				drawable = bmpDrawable;
				bmpDrawable.setDither(true);
			}
		}
		if(hasAttribute("color")) {
			if(null!=bmpDrawable) {
				bmpDrawable.setBgColor(getColor("color"));
			} else if(null!=defaultBg) {
				bmpDrawable = new XBitmapDrawable(XUIUtil.getInstance().mRes, defaultBg);
				drawable = bmpDrawable;
				bmpDrawable.setBgColor(getColor("color"));
			} else {
				drawable = new ColorDrawable( getColor( "color" ) );
			}
		}
		return drawable;
	}
	
	/**
	 * A nonzero shadowColor forces an XBitmapDrawable even without an image, built with a null
	 * bitmap, so the shadow effect and the color entry have a drawable to attach to. With
	 * shadowColor 0 this behaves like getBackground().
	 */
	public Drawable getBackground(int shadowColor) {
		Drawable drawable = null;
		XBitmapDrawable bmpDrawable = null;
		Bitmap bm;
		if(hasAttribute("image") && (bm=XBitmapPool.getInstance().getBitmap(getString("image")))!=null) {
			bmpDrawable = new XBitmapDrawable(XUIUtil.getInstance().mRes, bm);
			drawable = bmpDrawable;
			bmpDrawable.setDither(true);
		}
		if(0!=shadowColor) {
			if(drawable==null) {
				bmpDrawable = new XBitmapDrawable(XUIUtil.getInstance().mRes, null);
				drawable = bmpDrawable;
			}
			XDrawEffect drawEffect = bmpDrawable.getDrawEffect();
			drawEffect.setShadow(shadowColor, 1, 0, 1);
		}
		
		if(hasAttribute("color")) {
			if(null!=bmpDrawable) {
				bmpDrawable.setBgColor(getColor("color"));
			} else {
				drawable = new ColorDrawable( getColor( "color" ) );
			}
		}
		return drawable;
	}
	
	/**
	 * Returns false and leaves the view's background untouched when getBackground yields null.
	 */
	public boolean setBackground(View v) {
		boolean ret = false;
		Drawable drawable = getBackground();
		if(null!=drawable) {
			v.setBackgroundDrawable(drawable);
			ret=true;
		}
		return ret;
	}
	
	/**
	 * color is the selected and pressed color. When the skin's color entry equals it, a plain
	 * background color is set instead of a state list.
	 */
	public boolean setBackground(View v, int color) {
		boolean ret = false;
		if(hasAttribute("color")) {
			int oldColor = getColor("color");
			if(oldColor!=color) {
				XStateListDrawable stateDrawable = new XStateListDrawable();
				ColorDrawable drawableSelected = new ColorDrawable(color);
				stateDrawable.addState(XUiSkin.STATE_SELECTED, drawableSelected);
				stateDrawable.addState(XUiSkin.STATE_PRESSED, drawableSelected);
				stateDrawable.addState(XUiSkin.STATE_DEFAULT, new ColorDrawable(oldColor));
				v.setBackgroundDrawable(stateDrawable);
			} else {
				v.setBackgroundColor(oldColor);
			}
			ret = true;
		}
		
		// This branch runs after the color branch. When the bitmap loads, it replaces whatever
		// background that branch set. The result is true if either branch applied a background.
		if(hasAttribute("image")) {
			Bitmap oldBmp = XBitmapPool.getInstance().getBitmap(getString("image"));
			if(oldBmp != null) {
				XStateListDrawable stateDrawable = new XStateListDrawable();
				ColorDrawable drawableSelected = new ColorDrawable(color);
				stateDrawable.addState(XUiSkin.STATE_SELECTED, drawableSelected);
				stateDrawable.addState(XUiSkin.STATE_PRESSED, drawableSelected);
				stateDrawable.addState(XUiSkin.STATE_DEFAULT, new BitmapDrawable(XUIUtil.getInstance().mRes, oldBmp));
				v.setBackgroundDrawable(stateDrawable);
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * The mask resource is layered over the background only when the background is a plain
	 * ColorDrawable. Image-based backgrounds are set unchanged.
	 */
	public boolean setBackgroundAndMask(View v, int resMaskId) {
		boolean ret = false;
		Drawable drawable = getBackground();
		if(null!=drawable) {
			if(drawable instanceof ColorDrawable) {
				Drawable maskDr = v.getResources().getDrawable( resMaskId );
				if(null!=maskDr) {
					Drawable[] dar = {drawable,maskDr};
					LayerDrawable tmpDr = new LayerDrawable(dar);
					drawable = tmpDr;
				}
				v.setBackgroundDrawable(drawable);
			} else
				v.setBackgroundDrawable(drawable);
			ret = true;
		}
		return ret;
	}
	
	/** 设置TextView的文本颜色、字号、字体样式、背景色
	 * 
	 * @param applySelected 是否从colorTag+"SelectedColor"设置StateListColor
	 */
	public boolean setFont(TextView view, String tag, boolean applySelected) {
		// Color keys are tried in the order FontColor, TextColor, StringColor, then Color, and
		// NormalColor only when applySelected is true. The first key present wins, so for tag
		// "title" the first try is titleFontColor. A null tag and an empty tag resolve to the same
		// bare keys. With applySelected, a SelectedFontColor, SelectedTextColor or SelectedColor
		// key turns the result into a pressed/selected state list; without one, a single color is
		// set.
		boolean ret = false;
		if(view != null) {			
			if (null==tag || tag.length()<=0) {
				String tag2;
				if(null==tag) {
					tag2 = "FontColor";
				} else {
					tag2 = tag+"FontColor";					
				}
				boolean hasColorTag = hasAttribute(tag2);
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "TextColor";
					} else {
						tag2 = tag+"TextColor";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "StringColor";
					} else {
						tag2 = tag+"StringColor";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "Color";
					} else {
						tag2 = tag+"Color";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(!hasColorTag&&applySelected) {
					if(null==tag) {
						tag2 = "NormalColor";
					} else {
						tag2 = tag+"NormalColor";				
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(hasColorTag) {
					if(applySelected) {
						String tag3;
						if(null==tag) {
							tag3 = "SelectedFontColor";
						} else {
							tag3 = tag+"SelectedFontColor";					
						}
						boolean hasColorSelectedTag = hasAttribute(tag3);
						if(!hasColorSelectedTag) {
							if(null==tag) {
								tag3 = "SelectedTextColor";
							} else {
								tag3 = tag+"SelectedTextColor";					
							}
							hasColorSelectedTag = hasAttribute(tag3);
						}
						if(!hasColorSelectedTag) {
							if(null==tag) {
								tag3 = "SelectedColor";
							} else {
								tag3 = tag+"SelectedColor";					
							}
							hasColorSelectedTag = hasAttribute(tag3);
						}
						if(hasColorSelectedTag) {
							view.setTextColor(genSelectedColorStateList(getColor(tag2), getColor(tag3)));
							ret = true;
						} else {
							view.setTextColor(getColor(tag2));
							ret = true;
						}
					} else {
						view.setTextColor(getColor(tag2));
						ret = true;
					}
				}
			} else {
				String colorTag = tag+"FontColor";
				boolean hasColorTag = hasAttribute(colorTag);
				if(!hasColorTag) {
					colorTag = tag+"TextColor";
					hasColorTag = hasAttribute(colorTag);
				}
				if(!hasColorTag) {
					colorTag = tag+"StringColor";
					hasColorTag = hasAttribute(colorTag);
				}
				if(!hasColorTag) {
					colorTag = tag+"Color";
					hasColorTag = hasAttribute(colorTag);
				}
				if(!hasColorTag&&applySelected) {
					colorTag = tag+"NormalColor";
					hasColorTag = hasAttribute(colorTag);
				}
				if(hasColorTag) {
					if(applySelected) {
						String tag2 = tag+"SelectedFontColor";					
						boolean hasColorSelectedTag = hasAttribute(tag2);
						if(!hasColorSelectedTag) {
							tag2 = tag+"SelectedTextColor";					
							hasColorSelectedTag = hasAttribute(tag2);
						}
						if(!hasColorSelectedTag) {
							tag2 = tag+"SelectedColor";					
							hasColorSelectedTag = hasAttribute(tag2);
						}
						if(hasColorSelectedTag) {
							view.setTextColor(genSelectedColorStateList(getColor(colorTag), getColor(tag2)));
							ret = true;
						} else {
							view.setTextColor(getColor(colorTag));
							ret = true;
						}
					} else {
						view.setTextColor(getColor(colorTag));
						ret = true;
					}
				}
			}
			
			// Size, mode, shadow and background are applied with the same tag even when no color
			// key was found. Any of them makes the method return true.
			if(setFontStyle(view, tag) )
				ret = true;
		}
		return ret;
	}
	
	/** 设置TextView的文本颜色、字号、字体样式、背景色
	 */
	public boolean setFont(TextView view, String tag, int selectedColor) {
		// Color keys are tried in the same order as in the other setFont, minus the NormalColor
		// fallback. The color found is always paired with the caller's selectedColor in a state
		// list.
		boolean ret = false;
		if(view != null) {			
			if (null==tag || tag.length()<=0) {
				String tag2;
				if(null==tag) {
					tag2 = "FontColor";
				} else {
					tag2 = tag+"FontColor";					
				}
				boolean hasColorTag = hasAttribute(tag2);
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "TextColor";
					} else {
						tag2 = tag+"TextColor";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "StringColor";
					} else {
						tag2 = tag+"StringColor";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(!hasColorTag) {
					if(null==tag) {
						tag2 = "Color";
					} else {
						tag2 = tag+"Color";					
					}
					hasColorTag = hasAttribute(tag2);
				}
				if(hasColorTag) {
						view.setTextColor(genSelectedColorStateList(getColor(tag2), selectedColor));
						ret = true;
				}
			} else {
				String colorTag = tag+"FontColor";
				boolean hasColorTag = hasAttribute(colorTag);
				if(!hasColorTag) {
					colorTag = tag+"TextColor";
					hasColorTag = hasAttribute(colorTag);
				}
				if(!hasColorTag) {
					colorTag = tag+"StringColor";
					hasColorTag = hasAttribute(colorTag);
				}
				if(!hasColorTag) {
					colorTag = tag+"Color";
					hasColorTag = hasAttribute(colorTag);
				}
				if(hasColorTag) {
						view.setTextColor(genSelectedColorStateList(getColor(colorTag), selectedColor));
						ret = true;
				}
			}
			
			if(setFontStyle(view, tag) )
				ret = true;
		}
		return ret;
	}
	
	/**
	 * FontSize is tried before TextFontSize, and FontMode before TextFontMode. Size is read as an
	 * integer in scaled pixels, so 14 sets 14sp. Mode 1 gives fake bold, mode 2 a -0.25 skew that
	 * slants the text, and any other value resets both. Any present mode value counts as applied.
	 */
	protected boolean setFontStyle(TextView view, String tag) {
		boolean ret = false;
		
		String tag2;
		if (null==tag || tag.length()<=0)
			tag2 = "FontSize";
		else 
			tag2 = tag+"FontSize";
		boolean hasTag2 = hasAttribute(tag2);
		if(!hasTag2) {
			if (null==tag || tag.length()<=0)
				tag2 = "TextFontSize";
			else 
				tag2 = tag+"TextFontSize";
			hasTag2 = hasAttribute(tag2);
		}
		
		if(hasTag2) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getInt(tag2, 0));
			ret = true;
		}
		
		if (null==tag || tag.length()<=0)
			tag2 = "FontMode";
		else 
			tag2 = tag+"FontMode";	
		hasTag2 = hasAttribute(tag2);
		
		if(!hasTag2) {
			if (null==tag || tag.length()<=0)
				tag2 = "TextFontMode";
			else 
				tag2 = tag+"TextFontMode";
			hasTag2 = hasAttribute(tag2);
		}
		
		if(hasTag2) {
			TextPaint tp = view.getPaint(); 
			switch(getInt(tag2, 0)) {
			case 1:
				tp.setFakeBoldText(true);
				tp.setTextSkewX(0);
				ret = true;
				break;
			case 2:
				tp.setFakeBoldText(false);
				tp.setTextSkewX(-0.25f);
				ret = true;
				break;
			default:
				tp.setFakeBoldText(false);
				tp.setTextSkewX(0);
				ret = true;
				break;
			}
		}
		
		// The shadow result does not feed into this method's return value.
		setFontShadow(view, tag);
		
		if (null==tag || tag.length()<=0)
			tag2 = "BackgroundColor";
		else 
			tag2 = tag+"BackgroundColor";				
		
		if(hasAttribute(tag2)) {
			view.setBackgroundColor(getColor(tag2));
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * A missing ShadowColor clears any shadow. ShadowMode defaults to 3 and always uses a 1-pixel
	 * radius: mode 1 offsets the shadow up by one, mode 2 down by one, mode 3 right and down by
	 * one, and other values clear it. Among these values only mode 0 returns false, so mode 4
	 * clears the shadow but still returns true.
	 */
	public boolean setFontShadow(TextView view, String tag) {
		if(null==view)
			return false;
		
		boolean ret;
		String tag2;
		if (null==tag || tag.length()<=0)
			tag2 = "ShadowColor";
		else 
			tag2 = tag+"ShadowColor";
		if(hasAttribute(tag2)) {
			ret = true;
			String modeTag;
			if (null==tag || tag.length()<=0)
				modeTag = "ShadowMode";
			else 
				modeTag = tag+"ShadowMode";
			int shadowMode = getInt(modeTag, 3);
			if(1==shadowMode)
				view.setShadowLayer(1F, 0, -1, getColor(tag2));
			else if(2==shadowMode)
				view.setShadowLayer(1F, 0, 1, getColor(tag2));
			else if(3==shadowMode)
				view.setShadowLayer(1.0F, 1, 1.0F, getColor(tag2));
			else
				view.setShadowLayer(0F, 0, 0F, 0);
			if(0==shadowMode)
				ret = false;
		} else {
			view.setShadowLayer(0F, 0, 0F, 0);
			ret = false;
		}
		return ret;
	}
	
	public boolean setDivider(ListView list) {
		Drawable line = null;
		int lineHeight = 0;
		XUiSkin sLR = getContainer("separatorLineBackground");
		if(null!=sLR) {
			if(sLR.hasAttribute("color")) {
				line = new ColorDrawable(sLR.getColor("color"));
				lineHeight = XUIUtil.getInstance().dipToPx(1);
			} else if(sLR.hasAttribute("image")) {
				Bitmap imageLine = XBitmapPool.getInstance().getBitmap(sLR.getString("image"));
				if(null != imageLine) {
					line = new BitmapDrawable(XUIUtil.getInstance().mRes, imageLine);
					lineHeight = XUIUtil.getInstance().dipToPx(2);
				}
			}				
			
			// The padding key is read from this skin, not from the container. ClipDrawable levels
			// run from 0 to 10000, and with CENTER gravity both edges are clipped evenly. The
			// level keeps the share of screen width left after padding on both sides: at 1080px
			// wide with 48px padding, 10000*(1080-96)/1080 gives 9111. The width comes from
			// DisplayMetrics, not from the list itself.
			int lineLeftRightPad = getInt("separatorLineLeftRightPad", 0);
			if(null!=line && lineLeftRightPad>0) {
				int padding = XUIUtil.getInstance().dipToPx(lineLeftRightPad);				
				line = new ClipDrawable(line, Gravity.CENTER,ClipDrawable.HORIZONTAL);
				DisplayMetrics dm = list.getResources().getDisplayMetrics();
				line.setLevel(10000*(dm.widthPixels-padding*2)/dm.widthPixels);
			}
		}
		if(null==line) {
			list.setDividerHeight(0);
			return false;
		} else {
			list.setDivider(line);
			list.setDividerHeight(lineHeight);
			return true;
		}
	}
	
	/**
	 * Applies, in order, a border from frameSize and frameColor in dp, a corner radius in dp, an
	 * optional shadow, and an icon background and mask from nested containers. The shadow is added
	 * only when paddingShadow is true; the icon's max width and height are then passed to
	 * adjustViewBoundsForShadow. In iconBackground, color wins over image.
	 */
	public void setIconEffect(XImageView icon, boolean paddingShadow) {
		int frameSize = getInt("frameSize",0);
		if (frameSize>0) {
			icon.getDrawEffect().setBorderOverlay(true);
			icon.getDrawEffect().setBorder(getColor("frameColor"), XUIUtil.getInstance().dipToPx(frameSize));
		}
		int cornerRadius = getInt("cornerRadius");
		if (cornerRadius > 0)
			icon.setCornerRadius(XUIUtil.getInstance().dipToPx(cornerRadius));
		if (paddingShadow&&hasAttribute("shadowColor")) {
			icon.getDrawEffect().setShadow(getColor("shadowColor"), 2, getInt("shadowXOffset",1), getInt("shadowYOffset",1));
			icon.getDrawEffect().adjustViewBoundsForShadow(icon, icon.getMaxWidth(), icon.getMaxHeight());
		}
		XUiSkin attr = getContainer("iconBackground");
		if (attr != null) {
			if (attr.hasAttribute("color")) {
				icon.getDrawEffect().setBackgroundColor(attr.getColor("color"));
			} else if (attr.hasAttribute("image")) {
				Bitmap image = XBitmapPool.getInstance().getBitmap( attr.getString( "image" ) );
				if (image != null)
					icon.getDrawEffect().setBackgroundDrawable(new XBitmapDrawable(XUIUtil.getInstance().mRes, image));
			}
		}
		// The mask is the mask container's getBackground, which is null when that container has
		// neither a loadable image nor a color.
		XUiSkin attrMask = getContainer("mask");
		if (attrMask != null) {
			icon.getDrawEffect().setMask( attrMask.getBackground() );
		}
	}
	
	public void setShadow(View v) {
		setShadow(v, null);
	}
	
	/**
	 * Wraps the view's current background in a new XBitmapDrawable, so corners and a shadow can be
	 * drawn with it, and installs that drawable as the background. Shadow offsets default to 1,
	 * and shadowShrink may be null, as setShadow(View) passes. viewOffsetPadding is called on the
	 * view only when a shadow is set.
	 */
	public void setShadow(View v, RectF shadowShrink) {
		XBitmapDrawable bd = new XBitmapDrawable(v.getResources());
		XDrawEffect drawEffect = bd.getDrawEffect();
		if(null!= v.getBackground())
			drawEffect.setBackgroundDrawable(v.getBackground());
		int cornerRadius = getInt("cornerRadius");
		if (cornerRadius > 0)
			drawEffect.setCornerRadius(XUIUtil.getInstance().dipToPx(cornerRadius));
		if (hasAttribute("shadowColor")) {
			drawEffect.setShadow(getColor("shadowColor"), 2, getInt("shadowXOffset",1), getInt("shadowYOffset",1));
			drawEffect.setShadowShrink(shadowShrink);
			drawEffect.viewOffsetPadding(v);
		}
		v.setBackgroundDrawable(bd);
	}
	
	/**
	 * Builds a throwaway XDrawEffect with the same shadow settings and defaults as setShadow and
	 * returns its offset. The result is null when there is no shadowColor entry.
	 */
	public Rect getShadowSize() {
		Rect r = null;
		if (hasAttribute("shadowColor")) {
			XDrawEffect drawEffect = new XDrawEffect();
			drawEffect.setShadow(getColor("shadowColor"), 2, getInt("shadowXOffset",1), getInt("shadowYOffset",1));
			r = drawEffect.getOffset();
		}
		return r;
	}
}
