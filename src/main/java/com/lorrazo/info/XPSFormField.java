/*
 * Describes one form field built from parsed attributes. setAttributes maps the "style" attribute
 * to a TYPE_ code and copies any default value, which also turns on remember. getEncodeValue
 * converts the values of password, photo, camera and handsign fields on demand. Passwords get an
 * MD5 hash. Image files are Base64-encoded, after being shrunk to param width when needed. The
 * result is cached in encodedValue, which setValue clears; getEncodeType and getEncodeName call
 * getEncodeValue first so that their fields are filled. getOptionList parses the option JSON into
 * XItem pairs once and keeps the list.
 */
package com.lorrazo.info;

import android.graphics.Bitmap;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPSFormField extends XPSData { 
	
	private static final long serialVersionUID = 1L;
	
	// 类型
	public static final int TYPE_TEXT 		= 0; 	// 文本
	public static final int TYPE_URL		= 1; 	// URL地址
	public static final int TYPE_NUMBER		= 2; 	// 数字
	public static final int TYPE_PHONE		= 3; 	// 电话
	public static final int TYPE_EMAIL		= 4; 	// 邮箱
	public static final int TYPE_PHOTO		= 5; 	// 相册上传
	
	public static final int TYPE_CONTENT	= 6; 	// 多行的文本
	
	public static final int TYPE_LABEL		= 7; 	// 显示的内容

	public static final int TYPE_PASSWORD	= 8; 	// 密码

	public static final int TYPE_CAMERA		= 9; 	// 自拍上传
	
	public static final int TYPE_HIDDEN		= 10; 	// 隐藏字段

	public static final int TYPE_GPS		= 11; 	// GPS定位
	
	public static final int TYPE_CHECKBOX	= 12; 	// 多选框
	public static final int TYPE_RADIOBOX	= 13; 	// 单选框
	public static final int TYPE_SELECT		= 14; 	// 下拉框
	/**
	 * These codes are not in ascending order, since 15 to 18 follow below; each value from 0 to 20
	 * is used exactly once.
	 */
	public static final int TYPE_SELECTMUCH	= 19; 	// 选择

	public static final int TYPE_SWITCH		= 20; 	// 切换器
	
	public static final int TYPE_HANDSIGN		= 15; 	// 手写签名

	public static final int TYPE_REGISTER		= 16; 	// 注册

	public static final int TYPE_SUBMIT			= 17; 	// 提交
	
	public static final int TYPE_DATE			= 18; 	// 日历选择
	
	public String desc;			// 描述
	public String option;
	public String group;		// 分组名称
	
	public String name;			// 字段名称
	public int type;			// 类型
	public int minLength;		// 最短长度
	public int maxLength;		// 最大长度
	/**
	 * Read by getEncodeValue as the width limit for images; zero or less skips shrinking.
	 */
	public int param;			// 上传照片的最大宽度
	public boolean required;	// 是否必填
	/**
	 * Set true exactly when a non-empty "default" attribute is supplied.
	 */
	public boolean remember;	// 是否记住该值
	
	private String value;

	private ArrayList<XItem> optionList;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		// Dropping the cached encoding makes the next getEncodeValue call work from the new value.
		encodedValue = null;
	}

	@Override
	public void setAttributes(HashMap<String, String> attributes) {
		// A map holding only "@text" is a bare description, so the superclass attributes, type,
		// name and default handling are all left untouched.
		if( 1 == attributes.size() && attributes.containsKey("@text")) {
			// 仅title
			desc = attributes.get("@text");
			if( null == title || title.length() <= 0)
				title = desc;
		} else {
			super.setAttributes(attributes);
			
			// default
			String sDefault = attributes.get("default");
			// Any non-empty default both becomes the value and marks the field to be remembered.
			this.remember = (null != sDefault && sDefault.length() > 0); 
			if( this.remember) {
				setValue(sDefault);
			}
			
			// description
			desc = attributes.get("@text");
			if( null == title || title.length() <= 0)
				title = desc;
			
			// style
			String style = attributes.get("style").toLowerCase(Locale.getDefault());
			if("text".equals(style)) {
				type = TYPE_TEXT;
			} else if("content".equals(style)) {
				type = TYPE_CONTENT;
			} else if("number".equals(style)) {
				type = TYPE_NUMBER;
			} else if("email".equals(style)) {
				type = TYPE_EMAIL;
			} else if("url".equals(style)) {
				type = TYPE_URL;
			} else if("phone".equals(style)) {
				type = TYPE_PHONE;
			} else if("password".equals(style)) {
				type = TYPE_PASSWORD;
			} else if("photo".equals(style)) {
				type = TYPE_PHOTO;
			} else if("camera".equals(style)) {
				type = TYPE_CAMERA;
			} else if("checkbox".equals(style)) {
				type = TYPE_CHECKBOX;
			} else if("select".equals(style)) {
				type = TYPE_SELECT;
			} else if("hide".equals(style)) {
				type = TYPE_HIDDEN;
			} else if("radiobox".equals(style)) {
				type = TYPE_RADIOBOX;
			} else if("gps".equals(style)) {
				type = TYPE_GPS;
			} else if("handsign".equals(style)) {
				type = TYPE_HANDSIGN;
			} else if("register".equals(style)) {
				type = TYPE_REGISTER;
			} else if("submit".equals(style)) {
				type = TYPE_SUBMIT;
			} else if("date".equals(style)) {
				type = TYPE_DATE;			
			} else if("selectmuch".equals(style)) {
				type = TYPE_SELECTMUCH;					
			} else if("switch".equals(style)) {
				type = TYPE_SWITCH;					
			} else if("label".equals(style)) {
				type = TYPE_LABEL;
				// Labels lose their name, so getGuid returns null for them.
				name = null;
			}
		}
	}
	
	/** 返回唯一标识:name */
	@Override
	public String getGuid() {
		return name;
	}
	
	/** 返回序号:0 */
	@Override
	public int getSeq() {
		return 0;
	}
	
	/** 不更新, 返回0 */
	@Override
	public int updateData(IXData data) {
		return 0;
	}
	
	/** 是否需要转编码 */
	public boolean isEncode() {
		// Only these four types produce an encoding; for the others getEncodeValue returns
		// encodedValue unchanged.
		return TYPE_PHOTO == type || TYPE_CAMERA == type
			|| TYPE_HANDSIGN == type || TYPE_PASSWORD == type;
	}
	
	private String encodeType;
	private String encodeName;
	private String encodedValue;
	
	public String getEncodeType() {
		// Called only to fill encodeType and encodeName as a side effect.
		getEncodeValue();
		return encodeType;
	}
	
	public String getEncodeName() {
		getEncodeValue();
		return encodeName;
	}
	
	/** 取编码格式的值 */
	public String getEncodeValue() {
		String deleteFile = null;
		
		// A cached result is returned without being recomputed.
		if( null != encodedValue)
			deleteFile = encodedValue;
		else if(isEncode()) {
			// A null or empty value leaves encodedValue, encodeType and encodeName unset.
			if( null != value && value.length() > 0) {
				if( XPSFormField.TYPE_PASSWORD == type) {
					encodeType = "MD5";
					encodedValue = XCoder.getInstance().getMD5(value);
					encodeName = "";
				} else {
					// 先判断大小,并压缩
					if( param > 0) {
						Bitmap bm = XBitmapPool.getInstance().loadBitmap(value);
						if( null != bm && bm.getWidth() > param) {
							StringBuilder sb = new StringBuilder();
							sb.append(XPSService.getInstance().getConfig().getCachePath());
							sb.append("tmp_form_img.jpg");
							if( XUIUtil.getInstance().shrinkImage(bm, param, 0, sb.toString())) {
								deleteFile = value = sb.toString();
							}
						}
						// The bitmap is recycled whether or not it was shrunk.
						if( null != bm && !bm.isRecycled())
							bm.recycle();
					}

					// 进行BASE64转换
					encodedValue = XCoder.getInstance().base64Encode(new File(value));
					if( null != encodedValue) {
						encodeType = "BASE64";
						// encodeName is the last path segment, so "/a/b.jpg" gives "b.jpg"; with
						// no '/', lastIndexOf gives -1 and the whole value is used.
						int iSep = value.lastIndexOf('/');
						this.encodeName = value.substring(iSep + 1);
					}					
					
					// 删除临时文件
					if( null != deleteFile) 
						new File(deleteFile).delete();
				}
				return encodedValue;
				
			}	
		}
		return encodedValue;
	}

	/** 取选项列表 */
	public List<XItem> getOptionList() {
		
		// Parsed only once, so later changes to option are not seen; a null or empty option
		// returns null.
		if( null == optionList) {
			if( null != option && option.length() > 0) {
				try {
					JSONArray items = new JSONArray(option);
					int iLen = items.length();
					optionList = new ArrayList<XItem>(iLen);
					for(int i=0; i<iLen; i++) {
						Object item = items.get(i);
						if( null != item) {
							XItem xi = new XItem();
							// Elements take three shapes: {"name":n,"value":v}; a one-key object
							// {"k":"v"}, giving Name k and Value v; or a plain value, used for
							// both Name and Value.
							if( item instanceof JSONObject) {
								JSONObject jo = (JSONObject)item;
								if( jo.has("name")) {
									xi.Name		= jo.getString("name");
									xi.Value	= jo.getString("value");
								} else {
									Iterator<?> iter = jo.keys();
									if( iter.hasNext()) {
										xi.Name = iter.next().toString();
										xi.Value = jo.getString(xi.Name);
									}
								}
							} else {
								xi.Name = item.toString();
								xi.Value = item.toString();
							}
							optionList.add(xi);
						}
					}
				} catch (JSONException e) {
					XLog.getLog().error("XPSFormField.getOptionList error: ", e);
				}
			}
		}
		return optionList;
	}
}
