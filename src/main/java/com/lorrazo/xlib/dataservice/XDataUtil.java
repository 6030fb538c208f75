/*
 * Copies values between an IXData object's public fields and a string attribute map by reflection,
 * parses and formats dates in several text layouts, and builds cache file names and folders under
 * the configured cache path. attributesToData and dataToAttributes both get their field lists from
 * getPersistentFields, which caches one list per class, and they use stringToDate and dateToString
 * for Date fields. Instance methods are reached through getInstance, which builds the date formats
 * and the field cache once. The static helpers work without an instance.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class XDataUtil {
	//global dataservice mem-data cache sequence.
	public static final int CACHE_SEQ_ICON = 1 ;
	public static final int CACHE_SEQ_ICON_MEDIA = 5 ;
	public static final int CACHE_SEQ_CONTENT = 10 ;
	public static final int CACHE_SEQ_BANNER_MEDIA = 100 ;
	public static final int CACHE_SEQ_CONTENT_MEDIA = 150 ;
	
	private static XDataUtil	instance = null ;	
	private SimpleDateFormat	dateTimeFormat;
	private SimpleDateFormat	isoFormat;
	//Fri, 31 Dec 1999 23:59:59 +0000
	private SimpleDateFormat	rfc822Format;
	//Fri, 31 Dec 1999 23:59:59 GMT
	private SimpleDateFormat	gmtFormat;
	//Fri, 31 Dec 1999 23:59:59
	private SimpleDateFormat    httpDateFormat;

	// Tue Apr 02 15:11:22 GMT+08:00 2013
	private SimpleDateFormat	ascTimeFormat;
	private SimpleDateFormat	dateFormat;
	
	private HashMap<Class<?>, ArrayList<Field>> fieldCache ;
		
	/**
	 * Creates the shared instance lazily under the class lock and sets up every format on the
	 * first call. The day-name and month-name formats use the US locale so English names parse
	 * whatever the default locale is.
	 */
	public static synchronized XDataUtil getInstance (){
		if ( instance == null ) {
			instance = new XDataUtil() ;
			instance.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) ;
			instance.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) ;
			instance.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			instance.rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			instance.gmtFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			instance.httpDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
			instance.ascTimeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			instance.fieldCache = new HashMap<Class<?>, ArrayList<Field>>(4);
		}
		return  instance ;
	}

	/**
	 * Returns the public fields of clazz, inherited ones included, minus final ones such as static
	 * constants. The list is built once per class and then served from fieldCache.
	 */
	private ArrayList<Field> getPersistentFields(Class<?> clazz) {
		ArrayList<Field> fields = fieldCache.get(clazz) ;
		if (fields == null) {
			fields = new ArrayList<Field>() ;
			Field[] declaredFields = clazz.getFields() ;
			for ( int i = 0 ; i < declaredFields.length ; i++ ) {
				if ( !declaredFields[i].getClass().isArray() && !Modifier.isFinal(declaredFields[i].getModifiers())) {
					fields.add(declaredFields[i]) ;
				}
			}
			fieldCache.put(clazz, fields) ;
		}
		return fields ;
	}

	
	/**
	 * map all the attributes whose names are in the attrs to the object's fields
	 */
	public void attributesToData(HashMap<String, String> attrs, IXData data) {
				
		// A null or empty map leaves data untouched. Fields are matched to keys by their
		// lowercased names, so a field parentTitle reads key "parenttitle". A field with no
		// matching key keeps its value.
		if ( attrs== null || attrs.size() <= 0) {
			return ;
		}
		
		ArrayList<Field> declaredFields = getPersistentFields(data.getClass());
		for ( Field fl : declaredFields) {
			String attributeName = fl.getName().toLowerCase(Locale.getDefault());
			if (attrs.containsKey(attributeName)) {
				try {
					if (String.class == fl.getType()) {
						fl.set(data, attrs.get(attributeName));
					} else if (("int".equals(fl.getType().getName())) || Integer.class == fl.getType()) {
						String value = attrs.get(attributeName) ;
						// A null or empty string sets 0. A non-numeric string throws, and the
						// catch below logs it.
						if (value != null && value.length() > 0)
							fl.setInt(data, Integer.parseInt(value));
						else
							fl.setInt(data, 0) ;
					} else if (Date.class == fl.getType()) {
						fl.set(data, stringToDate(attrs.get(attributeName)));
					} else if ("boolean".equals(fl.getType().getName())) {
						String value = attrs.get(attributeName);
						// Anything other than null, "0" or "false" in any case counts as true, so
						// "1", "yes" and even "no" all set true.
						fl.setBoolean(data, (value != null && !"0".equals(value) && !"false".equalsIgnoreCase(value)));
					} else if ( JsonPropSet.class == fl.getType()) {
						fl.set(data, JsonPropSet.getInstance(attrs.get(attributeName))) ;
					} else {
						fl.set(data, attrs.get(attributeName));
					}
				} catch (Exception e) {
					XLog.getLog().error("XDataUtil attributesToData error on field: " + attributeName, e) ;
				}
			}
		}
		
		// These are parsed outside the per-field try, so a non-numeric id throws
		// NumberFormatException to the caller.
		if  ( attrs.containsKey("dataid")) {
			data.setDataId(Integer.parseInt(attrs.get("dataid")));
		}
		if  ( attrs.containsKey("parentid")) {
			data.setParentId(Integer.parseInt(attrs.get("parentid")));
		}				
	}

	/**
	 * Treats attrs as a template: only keys already present are overwritten with current field
	 * values, so a null or empty map is returned unchanged and no key is ever added. A null field
	 * value is stored as a null entry.
	 */
	public void dataToAttributes(IXData data, HashMap<String, String> attrs) {
		if ( attrs== null || attrs.size() <= 0) {
			return;
		}
		
		ArrayList<Field> declaredFields = getPersistentFields(data.getClass());
		for ( Field fl : declaredFields) {
			String attributeName = fl.getName().toLowerCase(Locale.getDefault());
			if (attrs.containsKey(attributeName)) {
				try {
					if (Integer.class == fl.getType()) {
						attrs.put(attributeName, String.valueOf(fl.getInt(data)));
					} else if (Date.class == fl.getType()) {
						attrs.put(attributeName,  dateToString((Date) fl.get(data))) ;
					} else if ( JsonPropSet.class == fl.getType()) {
						JsonPropSet jsonProp = (JsonPropSet) fl.get(data) ;  
						if ( jsonProp  != null) {
							attrs.put(attributeName, jsonProp.toJsonString()) ;							
						} else {
							attrs.put(attributeName, null) ;							
						}
					} else {
						Object fieldValue = fl.get(data);
						if (fieldValue != null) {
							attrs.put(attributeName, fieldValue.toString());
						} else {
							attrs.put(attributeName, null);
						}
					}
				} catch (Exception e) {
					XLog.getLog().error("XDataUtil attributesToData error on field: " + attributeName, e) ;
				}
			}
		}
		
		if  ( attrs.containsKey("dataid")) {
			attrs.put("dataid", String.valueOf(data.getDataId())) ;
		}
		if  ( attrs.containsKey("parentid")) {
			attrs.put("parentid", String.valueOf(data.getParentId())) ;
		}
	}

	/**
	 * Picks a format from the string's shape. Null, empty or unparseable input gives null, and
	 * parse failures are logged. With a comma, "Fri, 31 Dec 1999 23:59:59" (25 characters) uses
	 * httpDateFormat. The +0000 form (31 characters) uses rfc822Format, and the GMT form (29
	 * characters) uses gmtFormat.
	 */
	public Date stringToDate(String dateTime) {
		if ( dateTime != null && dateTime.length() > 0) {
			SimpleDateFormat fmt = null;
			if(dateTime.indexOf(',') > 0) {
				if (dateTime.length() > 25) {
					if (dateTime.indexOf("GMT") > 0) {
						fmt = gmtFormat; 
					} else {
						fmt = rfc822Format;
					}
				} else {
					fmt = httpDateFormat;
				}
			} else if (dateTime.indexOf('T') > 0) {
				fmt = isoFormat;
				int pos = dateTime.length() - 3;
				if (':' == dateTime.charAt(pos)) {
					dateTime = dateTime.substring(0, pos) + dateTime.substring(pos + 1);
				}
			} else {
				// A '+' marks the asctime layout. Otherwise, more than 10 characters, as in
				// "2013-04-02 15:11:22", means date and time, and "2013-04-02" means date only.
				if (dateTime.indexOf('+') > 0) {
					fmt = ascTimeFormat;
				} else if (dateTime.length() > 10) {
					fmt = dateTimeFormat;
				} else {
					fmt = dateFormat;
				}
			}
			try {
				return fmt.parse(dateTime);
			} catch (ParseException e) {
				XLog.getLog().error("XStore.stringToDate error: "  + dateTime, e) ;
			} 			
		}
		return null ;
	}
	
	public String dateToString(Date date) {
		return (date == null) ? "" : dateTimeFormat.format(date) ;
	}
	
	public static String getDataCacheFileName(IXData data) {
		return getDataCacheFileName(data, -1) ;
	}
	
	/**
	 * Joins the lowercased type and the id with underscores. A NewsItem with id 42 and seq 10
	 * gives "newsitem_42_10", and seq -1 gives "newsitem_42_".
	 */
	public static String getDataCacheFileName(IXData data, int seq) {
		StringBuilder sb = new StringBuilder(256) ;
		sb.append(XDataUtil.getDataType(data)) ;
		sb.append('_') ;
		if ( seq == -1) {
			sb.append(String.valueOf(data.getDataId()) + "_") ;
		} else {
			sb.append(String.valueOf(data.getDataId()) + "_" + seq) ;
		}
		
		return sb.toString() ;
	}
	
	/**
	 * Top-level data (parent id 0) gets the base path itself. Otherwise the parent id and a
	 * separator are appended, so base "/cache/" with parent 7 gives "/cache/7/". mkdir creates
	 * only that one level.
	 */
	public static String getDataCacheFdr(IXData data) {
		StringBuilder sb = new StringBuilder(256) ;
		String cacheBasePath = XDataService.getInstance().getConfig().getCachePath() ;
		sb.append(cacheBasePath);

		if ( data.getParentId() != 0 ) {
			sb.append(String.valueOf(data.getParentId()));
			File folder = new File(sb.toString()) ;
			if ( !folder.exists() ) {
				folder.mkdir() ;
			}
			sb.append(File.separatorChar) ;
		}
		
		return sb.toString() ;
	}
	
	/**
	 * Removes the base prefix. A null path, one outside the base, or one exactly equal to the base
	 * is returned as given.
	 */
	public static String getRelativeCachePath(String path) {
		String cacheBasePath = XDataService.getInstance().getConfig().getCachePath() ;		
		if ( path != null && 
			 path.length() > cacheBasePath.length() &&
			 path.startsWith(cacheBasePath)) {
			return path.substring(cacheBasePath.length()) ;
		}
		
		return path ;
	}
	
	/**
	 * Takes the text after the last dot and lowercases it, so com.a.Outer$Inner gives
	 * "outer$inner".
	 */
	public static String getDataType(Object data) {
		String clsName = data.getClass().getName() ;

		int lastDotPos = clsName.lastIndexOf('.') ;
		
		String dataType ;
		if ( lastDotPos > 0 ) {
			dataType = clsName.substring(lastDotPos + 1).toLowerCase(Locale.getDefault()) ;
		} else {
			dataType = clsName.toLowerCase(Locale.getDefault()) ;
		}
		return dataType ;
	}


	public static String getDataType(Class<?> iXDataCls) {
		String clsName = iXDataCls.getName() ;

		int lastDotPos = clsName.lastIndexOf('.') ;
		
		String dataType ;
		if ( lastDotPos > 0 ) {
			dataType = clsName.substring(lastDotPos + 1).toLowerCase(Locale.getDefault()) ;
		} else {
			dataType = clsName.toLowerCase(Locale.getDefault()) ;
		}
		return dataType ;
	}
	
	/**
	 * Looks up a public no-argument getIcon and returns its result's toString. No such method, an
	 * exception or a null result gives null.
	 */
	public static String getDataIcon(IXData data) {
		try {
			Method iconMethod = data.getClass().getMethod("getIcon") ;
			if ( iconMethod != null) {
				Object icon = iconMethod.invoke(data);
				if ( icon != null) {
					return icon.toString() ;
				}
			}
		} catch (Exception e) {
			//no any action
		}
		return null ;
	}
	
	/**
	 * Deletes depth-first so each subdirectory is empty before its own delete. The argument must
	 * be a directory, because listFiles returns null for a plain file.
	 */
	public static void deleteFolder(File fileOrDirectory, boolean includeSelf) {
        for (File child : fileOrDirectory.listFiles()) {
        	if ( child.isDirectory() ) {
        		deleteFolder(child, true) ;
        	} else {
	            child.delete();	        		
        	}
        }
	    
	    if ( includeSelf ) {
	    	fileOrDirectory.delete() ;
	    }
	}
}
