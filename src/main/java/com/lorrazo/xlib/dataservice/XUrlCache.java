/*
 * Keeps HTTP cache data for a downloaded URL (its ETag, a max-age expiry, and the local file with
 * its modification time) and persists it through the XDataService store under a guid built from
 * the URL path. setCache fills the record from a response and saves it. getCache reloads it and
 * drops it if the file is gone or changed. isTimeout then decides whether the copy is still
 * usable, and pasteTo copies it out.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 缓存URL文件内容及相关属性信息
 */
public class XUrlCache extends XDataImpl {
	
	private static final long serialVersionUID = 1L;

	public String 	guid ;

	public Date 	fileTime ;
	public Date 	timeout ;
	
	public String	etag ;
	public String 	file ;
	
	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public int updateData(IXData newData) {
		return 0;
	}

	@Override
	public int getSeq() {
		return 0;
	}

	public boolean getCache(String url) {
		return getCache(url, null) ;
	}
	
	public boolean getCache(String url, String guidPreFix) {
		
		boolean result = false ;
		
		this.etag = null ;
		this.timeout = null ;
		this.file = null ;
		this.guid = null ;
		
		try {
			URI uri = new URI(url) ;
			if ( guidPreFix != null) {
				this.guid = guidPreFix + uri.getPath() ;
			} else {
				this.guid = uri.getPath() ;
			}
		} catch (Exception e) {
			return result ;
		}

		setDataId(0) ;
		XDataService.getInstance().getStore().loadData(this, null) ;
		if ( this.etag != null && this.file != null) {
			File f = new File(this.file) ;
			if ( !f.exists() ) {
				XDataService.getInstance().getStore().deleteData(this) ;
				setDataId(0) ;
				this.etag = null ;

			} else if ( f.lastModified() / 1000 != fileTime.getTime() / 1000 ) {
				XDataService.getInstance().getStore().deleteData(this) ;
				setDataId(0) ;
				this.etag = null ;
			} 
		} 

		if (this.etag != null || this.timeout != null) {
			result = true ;
		}
		
		return result ;
	}
	
	/**
	 * Saves only when filePath names an existing file and an ETag or a positive max-age was found.
	 * The guid gets no prefix here. A positive id left by an earlier getCache turns the save into
	 * an update.
	 */
	public void setCache(String url, HttpResponse response, String filePath) {

		this.etag = null ;
		this.timeout = null ;
		this.file = null ;
		this.guid = null ;

		try {
			URI uri = new URI(url) ;
			this.guid = uri.getPath() ;
		} catch (URISyntaxException e) {
			return ;
		}

		if ( response == null) {
			return ;
		}
		
		Header[] h = response.getHeaders("Etag") ;
		if ( h != null && h.length > 0 ) {
			this.etag = h[0].getValue() ;
		}

		h = response.getHeaders("Cache-Control") ;
		if ( h != null && h.length > 0 ) {
			String v = h[0].getValue() ;
			// Reads the number after "max-age=" up to the next comma. "public, max-age=3600,
			// no-cache" gives 3600, so timeout becomes now plus one hour. max-age=0 leaves timeout
			// null, and a non-numeric value throws out of setCache.
			int x = v.indexOf("max-age=") ;
			if ( x >= 0) {
				x += 8 ;
				int y = v.indexOf(',', x) ;
				int maxAge ;
				if ( y > 0) {
					maxAge = Integer.parseInt(v.substring(x, y)) ;
				} else {
					maxAge = Integer.parseInt(v.substring(x)) ;
				}
				
				if ( maxAge > 0 ) {
					Calendar c =  Calendar.getInstance();
					c.add(Calendar.SECOND, maxAge);
				    this.timeout = c.getTime() ;
				}
			} 
		} 
		
		if ( filePath != null) {
			File f = new File(filePath) ;
			if ( f.exists() ) {
				this.file = filePath ;
				this.fileTime = new Date(f.lastModified()) ;
			} else {
				this.timeout = null ;
				this.etag = null ; 
			}
		
			if (this.etag != null || this.timeout != null) {

				if ( getDataId() == 0) {
					// Replacing a zero id with a negative one sends the save down the add path.
					setDataId(-9999) ;
				}
				
				// 1 adds a new record, 2 updates the existing one
				XDataService.getInstance().getStore().saveData(this, 
						getDataId() <= 0 ? 1 : 2);
			} 
		}		

	}

	public void save(String guidPreFix) {
		if (this.etag != null || this.timeout != null) {

			// The prefix is added only if it is not already there, so repeated saves do not stack
			// it. guid must already be set by getCache or setCache.
			if ( guidPreFix != null && !this.guid.startsWith(guidPreFix)) {
				this.guid = guidPreFix + this.guid ;
			}
			
			if ( getDataId() == 0) {
				setDataId(-9999) ;
			}
			
			XDataService.getInstance().getStore().saveData(this, getDataId() <= 0 ? 1 : 2);
		} 

	}
	
	/**
	 * No timeout counts as expired. A timeout that has not passed is still treated as expired when
	 * the recorded file no longer exists.
	 */
	public boolean isTimeout() {
		if ( timeout != null) {
			if ( timeout.before(new Date()) ) {
				return true ;
			}
			if ( file == null ) {
				return false ;
			}
			
			File f = new File(file) ;
			return !f.exists() ;
		} else {
			return true ;
		}
	}
	
	public boolean pasteTo(String dstFile) {
		if ( file != null && dstFile != null) {
			return file.equals(dstFile)? true : XStore.copyFile(file, dstFile) ;
		} else {
			return false ;
		}
	}
}
