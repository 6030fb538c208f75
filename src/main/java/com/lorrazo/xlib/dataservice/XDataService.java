/*
 * Holds the process-wide service singleton, which owns the shared XConfig and XStore, an online
 * flag and the Android Context given to init. getInstance creates the instance on first use. init
 * must run before installOfflineData, because that method reads assets through the stored Context.
 * The cache helpers measure and empty the private store and cache directories.
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class XDataService {
	protected static XDataService mInstance = null;
	private Context context;
	/**
	 * 联网状态，默认为联网。
	 */
	protected boolean mOnline = true;
	protected XConfig mConfig = null;
	protected XStore mStore = null;
	
	protected XDataService() {
		mConfig = new XConfig(null);		
		mStore = new XStore();
	}
	
	public static XDataService getInstance() {
		if(mInstance==null) {
			mInstance = new XDataService();
		}
		return mInstance;
	}
	
	public void init(Context context) {
		this.context = context;
		Res.init(context);
		XDevice.getInstance().init(context);
	}
	
	public Context getContext() {
		return context;
	}
	
	public XStore getStore() {
		return mStore;
	}
	
	/**
	 * 获取配置参数。
	 */
	public XConfig getConfig() {		
		return mConfig;
	}
	
	/**
	 * 检查当前联网状态，默认为联网。
	 */
	public boolean isOnline() {
		return mOnline;
	}
	
	public void setOnline(boolean isOnLline) {
		mOnline = isOnLline;
	}
	
	/**
	 * 计算缓存空间
	 */
	public long calculateCacheSize() {
		// Sums both directories recursively, then subtracts the store's own reported size so that
		// only cache content is counted.
		long size = 0;
		size += this.fileSize(new File(getConfig().getPrivateStorePath()));
		size += this.fileSize(new File(getConfig().getCachePath()));		
		size -= getStore().getSize();
		return size;
	}
	
	/**
	 * 清除所有缓存
	 */
	public void clearCache() {
		XDataUtil.deleteFolder(new File(getConfig().getPrivateStorePath()), false);
		XDataUtil.deleteFolder(new File(getConfig().getCachePath()), false);
	}
	
	/**
	 * 计算文件或文件夹大小，单位B
	 */
	public long fileSize(File file) {
		// A plain file yields its length; a directory is summed recursively over its files and
		// subdirectories.
		long size = 0;
		if(file!=null){
			if(!file.isDirectory()){
				size = file.length();
			}
			else{
				File fs[] = file.listFiles();
				for(File f : fs) {
					if(f.isFile()){
						size += f.length();
					}
					else if(f.isDirectory()) {
						size += fileSize(f);
					}
				}
			}
		}
		return size;
	}
	
	public boolean installOfflineData() {
		InputStream assetStream = null;
		File tmp = null;
		boolean rc = false;
		String cp = getConfig().getCachePath();
		try{
			// Copies the bundled offline.zip asset to tmp.zip in the cache path and unzips it
			// there, deleting tmp.zip whatever the outcome; returns true only when the unzip
			// succeeds.
			assetStream = context.getAssets().open("offline.zip");			
			if(assetStream!=null) {
				XLog.getLog().debug("installOfflineData...");
				tmp = new File(cp+"tmp.zip");
				FileOutputStream out = new FileOutputStream(tmp);
				byte[] buff = new byte[1024*4];
				int n = 1;
				while(n > 0) {
					n = assetStream.read(buff);
					if(n > 0) {
						out.write(buff, 0, n);
					}
				}
				out.flush();
			    out.close();
			    assetStream.close();
			    assetStream = null;				    
			    rc = tmp.exists();
			}
		}
		catch(Exception e) {
			if(tmp!=null && tmp.exists()) {
				tmp.delete();
			}
			rc = false;
		}
		finally {
			try {
				if(assetStream!=null) {
					assetStream.close();
				}
			} 
			catch (IOException e) {
			}			
		}
		if(rc) {
			XLog.getLog().debug("installOfflineData unzip ...");
			rc = XZip.unzipFileTo(tmp.getAbsolutePath(), cp);
		}
		if(tmp!=null && tmp.exists()) {
			tmp.delete();
		}
		if(rc) {
			XLog.getLog().debug("installOfflineData OK");
		}
		return rc;
	}

	public void onReActiveApp() {
		getConfig().resetConnectionUserAgent();
	}

}
