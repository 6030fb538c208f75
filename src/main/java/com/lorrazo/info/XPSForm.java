/*
 * Represents a form, such as login or registration, as a channel whose children are XPSFormField
 * entries. loadChilds reads the field layout from a cached XML file, where a "postform" node also
 * supplies the form's own attributes, then restores remembered field values from a ".dat"
 * properties file that saveRemember writes. setAttributes derives the action, background and
 * result data type from the form attributes. When a form is bound to a channel, open and close
 * also track that channel.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class XPSForm extends XPSChannel{
	private static final long serialVersionUID = 1L;
	public static final String GUID_LOGIN = "1";
	public static final String GUID_REGISTER = "2";

	public String action;
	public String background;
	public String backgroundUrl;
	public String url;
	public int rdataType;
	/**关联的channel*/
	public XPSChannel bindTo;
	public static final int TYPE_USER_SETTING = 1;
	public static final int TYPE_COMMENT = 2;
	
	public boolean toPost = false;
	/**
	 * the result of form post
	 */
	public String formResult;
	/**
	 * With no parent the form gets uiType 9, data id -9999 and parent id 0; otherwise it copies
	 * the parent's data and takes the parent's data id.
	 */
	public XPSForm(XPSChannel parent){
		if(parent == null){
			uiType = 9;
			setDataId(-9999);
			this.setParentId(0);
		}else{
			super.clone(parent);
			this.setDataId(parent.getDataId());
		}
	}
	@Override
	public String getTableName(){
		return "xpschannel";
	}

	@Override
	public int open(int dataId,int flags,XPSDataListener listener){
		// The bound channel's begin is reported before the form's own, so both count as opened in
		// XPSStat.
		if( bindTo != null){
			XPSStat.onDataBegin(bindTo);
		}
		return super.open(dataId, flags, listener);
	}
	@Override
	public void close(){
		// The bound channel is closed and released before the form itself closes, so bindTo is
		// null afterwards.
		if( bindTo != null){
			bindTo.close();
			bindTo = null;
		}
		super.close();
	}
	public void loadChilds(){
		mChilds = new XDataArray<IXData>(8);
		StringBuffer sBuffer = new StringBuffer(128);
		sBuffer.append(XDataUtil.getDataCacheFdr(this));
		// Forms with a positive data id use the cache file name; others use the guid, which must
		// then be non-null.
		if( this.getDataId() > 0)
			sBuffer.append(XDataUtil.getDataCacheFileName(this));
		else
			sBuffer.append(guid);
		sBuffer.append(".xml");
		File fileCache = new File(sBuffer.toString());
		// When no cache file exists and the guid matches the configured login form, the shared
		// "loginform.xml" in the cache path is used instead.
		if( !fileCache.exists()  && guid.equals(XPSService.getInstance().getConfig().getLoginForm()) ){
			//check for find login form
			sBuffer.delete(0, sBuffer.length());
			sBuffer.append(XPSService.getInstance().getConfig().getCachePath()).append("loginform.xml");
			fileCache = new File(sBuffer.toString());
		}
		if( fileCache.exists() ){
			XXmlParser parser = new XXmlParser();
			FileInputStream fis = null;
			try {	    		
	    		fis = new FileInputStream(fileCache);
	    		// "field" nodes become XPSFormField children, and the "postform" node's attributes
	    		// are kept apart and applied to this form below.
	    		XXmlParser.XDataHandler handler = new XXmlParser.XDataHandler(3,"field",XPSFormField.class);
	    		handler.setParseOthreNode("postform");
	    		// A failed parse or an exception returns before remembered values are restored;
	    		// mChilds was already replaced, so it may stay empty.
	    		if( !parser.parseDatas( fis, handler ) ) 
	    			return;
	            mChilds.addAll(handler.getDatas());
	            this.setAttributes(handler.getOtherNodes("postform"));
			} catch (Exception e) {
				return;
			} finally{
				if( fis != null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			} 
		}
		sBuffer.delete(0, sBuffer.length());
		// The remembered-values file always uses the cache file name, even for forms whose XML was
		// found by guid.
		sBuffer.append(XDataUtil.getDataCacheFdr(this)).append(XDataUtil.getDataCacheFileName(this)).append(".dat");
		Properties pts = null;
		try{
			pts = new Properties();
			pts.load(new FileInputStream(sBuffer.toString()));
		}catch(Exception e){
			pts = null;
		}
		if(pts != null ){
			if(pts.size() > 0)
			for(IXData fieldItem : mChilds){
				XPSFormField field = (XPSFormField)fieldItem;
				// Only fields marked remember with a stored key are filled; every child is assumed
				// to be an XPSFormField.
				if( field.remember && pts.containsKey(field.name)){
					field.setValue(pts.getProperty(field.name));
				}
			}
		}
	}
	public void saveRemember(){
		// Forms with a negative data id, such as the parentless one with id -9999, and forms
		// without fields never save anything.
		if(this.getDataId() < 0 || mChilds == null || mChilds.size() <= 0)
			return;
		Properties pts = new Properties();
		for(IXData fieldItem : mChilds){
			XPSFormField field = (XPSFormField)fieldItem; 
			if( field.remember)
				if(field.getValue() != null)
					pts.setProperty(field.name, field.getValue());
		}
		StringBuilder filep = new StringBuilder().append(XDataUtil.getDataCacheFdr(this) ).append(XDataUtil.getDataCacheFileName(this)).append(".dat");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filep.toString());
			pts.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			XLog.getLog().error("XPSFeedback.saveValues",e);
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
    public void setAttributes(HashMap<String,String> attributes){
    	super.setAttributes(attributes);
    	action = attributes.get("action");
    	// A missing or empty action defaults to "post-form".
    	if(action == null || action.length() <= 0)
    		action = "post-form";
    	String atype = attributes.get("type");
    	if(atype != null)
    		this.area = Integer.parseInt(atype);
    	background = attributes.get("background");
    	// A background given as a URL is kept in backgroundUrl, and background is set to the local
    	// cache path ending in "bg.img" where the image is expected.
    	if(background != null && background.indexOf("://") > 0){
			StringBuilder sBuffer = new StringBuilder(128);
			sBuffer.append(XDataUtil.getDataCacheFdr(this));
			sBuffer.append(XDataUtil.getDataCacheFileName(this)).append("bg.img");
    		backgroundUrl = background;
    		background = sBuffer.toString();
    	}else
    		backgroundUrl = null;
    	url = attributes.get("url");
    	atype = attributes.get("rdatatype");
    	// A result data type of 3 is stored as 7; other values are kept as given.
    	if(atype != null){
    		rdataType = Integer.parseInt(atype);
    		if(2 == rdataType)
    			rdataType = 2;
    		else if( 3 == rdataType)
    			rdataType = 7;
    	}
    }
	public int getFormType(){
		return extProps != null ? extProps.getInt("form_type", 0) : 0;
	}
    
    /**
     * Returns the first child whose type matches, or null when none does or there are no children.
     */
    public XPSFormField findFieldByType(int fieldType){
    	XDataArray<IXData> childs = getChilds();
    	if(childs != null){
    		int count = childs.size();
    		XPSFormField field;
    		for(int i1 = 0;i1<count;i1++){
    			field = (XPSFormField)childs.get(i1);
    			if( fieldType == field.type )
    				return field;
    		}
    		return null;
    	}
    	return null;
    }
    public XPSFormField findFieldByName(String fieldName){
    	if(fieldName == null)
    		return null;
    	XDataArray<IXData> childs = getChilds();
    	if(childs != null){
    		int count = childs.size();
    		XPSFormField field;
    		for(int i1 = 0;i1<count;i1++){
    			field = (XPSFormField)childs.get(i1);
    			// Names match case-insensitively, so "Email" finds a field named "email"; fields
    			// without a name are skipped.
    			if(field.name != null && fieldName.equalsIgnoreCase(field.name) )
    				return field;
    		}
    		return null;
    	}
    	return null;
    }
}
