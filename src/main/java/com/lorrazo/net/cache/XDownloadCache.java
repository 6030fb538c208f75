package com.lorrazo.net.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.lorrazo.util.Logger;

/**
 * Cache index of downloaded files.<br/>
 * <p>Example 1: Initializes at first.</p>
 * <pre>
 * XDownloadCache.init(context);
 * </pre>
 * <p>Example 2: Use a cached file or record a downloaded one.</p>
 * <pre>
 * XDownloadCache cache = new XDownloadCache();
 * if (cache.hasCache(key) && cache.copyTo(targetPath)){
 *     //use the file at targetPath
 * } else {
 *     //download file to targetPath
 *     cache.put(key, targetPath);
 * }
 * </pre>
 */
public final class XDownloadCache {
	
	/**
	 * Initializes cache file path according to context.
	 * @param context Instance of {@link Context}
	 */
	public static void init(Context context){
		if (context == null){
			cacheFilePath = null;
		} else if (cacheFilePath == null){
			cacheFilePath = context.getCacheDir().getAbsolutePath() + "/" + "xdownladcache.dat";
		}
	}
	
	/** File path where cache index is saved， null if init() has not been called. */
	private static String cacheFilePath = null;
	/** Cached download file path .*/
	private String cachedPath;
	/** HashMap cached file index <key, filePath>.*/
	private HashMap<String, String> cacheIndex;
	
	public XDownloadCache(){
		if (cacheFilePath != null){
			load();
			if (cacheIndex == null){
				cacheIndex = new HashMap<String, String>(4);
			}
		}
	}
	
	/**
	 * Determines whether if has cache file.
	 * @param key key
	 * @return True if has
	 */
	public final boolean hasCache(String key){
		if (cacheIndex != null){
			cachedPath = cacheIndex.get(key);
			return (cachedPath != null) && (new File(cachedPath).exists());
		}
		return false;
	}
	
	/**
	 * Copy cached file to target path.
	 * @param target Full path of target file
	 * @return True if success.
	 */
	public final boolean copyTo(String target){
		if (target == null || cachedPath == null){
			return false;
		}
		if (target.equals(cachedPath)){
			return true;
		} else {
			boolean finished = false;
    		FileOutputStream output = null;
    		FileInputStream input = null;
    		try{
    			byte[] buffer = new byte[1024 * 10];
    			int len = 1;
    			output = new FileOutputStream(target);
    			input = new FileInputStream(cachedPath);    
    			while (len > 0){
    				len = input.read(buffer);
    				if (len > 0){
    					output.write(buffer, 0, len);
    					output.flush();
    				}
    			}
    			output.close();
    			input.close();
    			finished = true;
    		} catch (Exception ex){
    			Logger.getCurrent().logException("XDownloadCache.pasteTo error: ", ex);
    		} finally {
    			if (output != null){
    				try {
						output.close();
					} catch (IOException e) {
					}
    			}
    			if (input != null){
    				try {
						input.close();
					} catch (IOException e) {
					}
    			}
    		}
    		return finished;
		}
	}
	
	/**
	 * Put file to cache.
	 * @param key key of file
	 * @param filePath file path, use null to remove cache
	 */
	public final void put(String key, String filePath){
		if (cacheIndex != null){
			if (filePath != null){
				ArrayList<String> toRemove = new ArrayList<String>(2);
	    		for (String k : cacheIndex.keySet()){
	    			if (filePath.equals(cacheIndex.get(k))){
	    				toRemove.add(k);
	    			}
	    		}
	    		for (String k : toRemove){
	    			cacheIndex.remove(k);
	    		}
				cacheIndex.put(key, filePath);
			} else {
				cacheIndex.remove(key);
			}		
			save();
		}		
	}
	
	/**
     * Load cache index from the local file.
     */
    private void load(){
    	File indexFile = new File(cacheFilePath);
    	if (indexFile.exists()){
    		FileInputStream fis = null;
    		ObjectInputStream ois = null;
    		try{
    			fis = new FileInputStream(indexFile);
    			ois = new ObjectInputStream(fis);
    			int size = ois.readInt();
    			if (size > 0){	    			
    				cacheIndex = new HashMap<String, String>(size);	    				
    				for (int i = 0; i < size; i++){
    					cacheIndex.put(ois.readUTF(), ois.readUTF());
    				}
    				ois.close();
    			} 
    		} catch (Exception ex){
    			Logger.getCurrent().logException("XDownloadCache.load error: ", ex);
    		} finally {
    			if (ois != null){
    				try {
						ois.close();
					} catch (IOException e) {
					}	
    			}
    			if (fis != null){
    				try {
						fis.close();
					} catch (IOException e) {
					}
    			}
    		}	
    	}
    }
    
    /**
     * Saves cache index to index file.
     */
    private void save(){
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
    	try{
    		fos = new FileOutputStream(cacheFilePath);
    		oos = new ObjectOutputStream(fos);
    		int size = cacheIndex.size();
    		oos.writeInt(size);
    		if (size > 0){
    			for (String key : cacheIndex.keySet()){
    				oos.writeUTF(key);
    				oos.writeUTF(cacheIndex.get(key));
    			}	    			
    			oos.flush();	    			
    		}	
    		fos.close();
    	} catch (Exception ex){
			Logger.getCurrent().logException("XDownloadCache.load error: ", ex);
		} finally {
			if (oos != null){
				try {
					oos.close();
				} catch (IOException e) {
				}	
			}
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
    }
    
}
