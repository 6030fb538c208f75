/*
 * Converts characters in place between two parallel character tables loaded from assets, where the
 * character at each index of one table maps to the character at the same index of the other. The
 * constructor reads both tables once; setMode then picks the direction and convertText rewrites a
 * StringBuilder in that direction.
 */
package com.lorrazo.xps.support;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 简繁体转换工具
 */
public final class CharsetConverter {
	private String simplifiedChars = null;
	private String traditionalChars = null;
	
	/**
	 * mode: 0 traditional -> simplified, 1 simplified -> traditional 
	 */
	private int mode = 0;
	
	public CharsetConverter(Context context){
		loadCharsetTables(context);
	}
	
	/**
	 * Reads each asset fully into one shared buffer, which is reset between the two files so the
	 * second table does not carry the first one's bytes; any failure is logged and leaves any
	 * table not yet read as null.
	 */
	private void loadCharsetTables(Context context){
		try{
			AssetManager am = context.getAssets();
			InputStream isp = null;
			
			ByteArrayOutputStream bufo = new ByteArrayOutputStream(8192);
			byte[] bufi = new byte[1024];
			
	        isp = am.open("charset_simplified.txt");
	        if(null != isp){
	        	int rd;
	        	while((rd = isp.read(bufi)) > 0){
	        		bufo.write(bufi, 0, rd);
	        		bufo.flush();
	        	}
	        	isp.close();
	        	// An empty asset leaves its table null.
	        	if(bufo.size() > 0)
	        		simplifiedChars = new String(bufo.toByteArray(), "UTF-8");
	        }
	        bufo.reset();
	        isp = am.open("charset_traditional.txt");
	        if(null != isp){
	        	int rd;
	        	while((rd = isp.read(bufi)) > 0){
	        		bufo.write(bufi, 0, rd);
	        	}
	        	isp.close();
	        	if(bufo.size() > 0)
	        		traditionalChars = new String(bufo.toByteArray(), "UTF-8");
	        	bufo.close();
	        }
	        
		}
		catch(Exception e){
			XLog.getLog().error("XSTConverter init error: ", e);
		}
	}
	
	public final void setMode(int mode){
		this.mode = mode;
	}
	
	public final int getMode(){
		return this.mode;
	}
	
	/**
	 * Does nothing when the simplified table failed to load or the text is null or empty; the
	 * length never changes because each char is replaced by exactly one char.
	 */
	public final void convertText(StringBuilder strText){
		if(null == simplifiedChars || null == strText || strText.length() <= 0)
			return;
		
		int i;
		int ipos;
		int llen;
		char achar;
		if(mode == 0){
	        // 繁体 -> 简体            
			llen = strText.length();
			for (i = 0; i < llen; ++i) {
				achar = strText.charAt(i);
                // Characters 1 to 254 are skipped without a lookup, so for example 'A' stays as it
                // is.
                if (achar > 0 && achar < 255)
                    continue;
                                
                ipos = traditionalChars.indexOf(achar);
                if(ipos >= 0){
                	strText.setCharAt(i, simplifiedChars.charAt(ipos));
                }
            
            }
		}
        else
        {
        	// 简体 -> 繁体
        	llen = strText.length();
			for (i = 0; i < llen; ++i) {
				achar = strText.charAt(i);
                if (achar > 0 && achar < 255)
                    continue;
                                
                ipos = simplifiedChars.indexOf(achar);
                if(ipos >= 0){
                	strText.setCharAt(i, traditionalChars.charAt(ipos));
                }
            
            }
        }
	}

}
