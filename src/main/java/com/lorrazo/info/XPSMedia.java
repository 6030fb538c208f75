/*
 * Represents a downloadable media item whose link may be picked from a '|'-separated list and
 * rewritten for streaming schemes. download resolves a local path. If that file exists, it reports
 * finished to the listener; otherwise it queues itself with XPSDownloader. Callbacks set
 * downloadFlag to 1 on success or -1 on failure. A static scheme table, seeded with rtsp, drives
 * getUrl, isLive and the suffix-based media checks.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSMediaCacheMgr;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class XPSMedia extends XPSData implements XPSDownloadable {

	private static final long serialVersionUID = 1L;
	
	public static final int DL_TYPE_BANNER	= 2;
	public static final int DL_TYPE_CONTENT	= 3;
	public static final int DL_TYPE_ICON	= 1;
	
	public String path;
	/**
	 * 0 until a callback runs, then 1 after downloadFinish or -1 after downloadFail.
	 */
	private int downloadFlag = 0;
	private XPSDownloadListener downloadListener; 
	private int downloadSize;
	private boolean live = false;
	
	@Override
	public void downloadFail(XException xErr) {
		downloadFlag = -1;
	}

	@Override
	public void downloadFinish() {
		
		downloadFlag = 1;
	}

	@Override
	public int getDownloadProgress() {
		return 0;
	}

	@Override
	public XPSDownloadListener getDownloadListener() {
		return downloadListener;
	}

	@Override
	public int getDownloadSize() {
		
		return downloadSize;
	}

	@Override
	public String getFile() {
		return path;
	}
	
	@Override
	public String getUrl() {
		if( null != link) {
			String scheme = getLiveScheme(link);
			if( null != scheme) {
				int idx = link.indexOf("://");
				if( idx > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append(scheme);
					sb.append(link.substring(idx));
					return sb.toString();
				}
			}
		}
		return link;
	}

	public void setUrl(String url) {
		// A new URL always clears any live flag set earlier.
		live = false;
		if( null != url && url.indexOf('|') > 0) {
			link = "";
			StringTokenizer st = new StringTokenizer(url, "|");
			while( st.hasMoreTokens()) {
				String link = st.nextToken();
				if( link.toLowerCase(Locale.getDefault()).startsWith("android=")) {
					this.link = link.substring(8);
					break;
				}
			}
		} else {
			this.link = url;
		}
	}
	
	@Override
	public void setDownloadListener(XPSDownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	@Override
	public void setDownloadProgress(int progress) {
	}

	@Override
	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	@Override
	public int getDownloadFlag() {
		return downloadFlag;
	}

	public void setLive(boolean live) {
		this.live = live;
	}
	
	public boolean isLive() {
		// True when marked by setLive or when the link's scheme is registered.
		return live || null != getLiveScheme(link);
	}

	public static boolean isVideo(String url) {
		if( null == url)
			return false;
		
		int iSep = url.lastIndexOf('.');
		String suffix = null;
		// The suffix keeps its dot, such as ".mp4". A URL starting with '.' is used whole, and one
		// with no dot falls back to the scheme test.
		if( iSep > 0)
			suffix = url.substring(iSep).toLowerCase(Locale.getDefault());
		else if( 0 == iSep)
			suffix = url.toLowerCase(Locale.getDefault());
		else
			return null != getLiveScheme(url);
		
		String mime = XFileType.getInstance().getMediaType(suffix);
		if( null == mime)
			return null != getLiveScheme(url);

		return "video".equals(mime);
	}

	public static boolean isMedia(String url) {
		int iSep = url.lastIndexOf('.');
		String suffix = null;
		if( iSep > 0)
			suffix = url.substring(iSep).toLowerCase(Locale.getDefault());
		else if( 0 == iSep)
			suffix = url.toLowerCase(Locale.getDefault());
		else
			return null != getLiveScheme(url);
		
		String mime = XFileType.getInstance().getMediaType(suffix);
		if( null == mime)
			return null != getLiveScheme(url);

		// Any recognised media type counts here, not only video.
		return true;
	}
	
	public void download() {
		
		// A null path comes from the media cache manager, and a relative path is prefixed with the
		// configured cache folder.
		if( null == path) {
			path = XPSMediaCacheMgr.getInstance().getMediaPath(link);
		} else if( File.separatorChar != path.charAt(0)) {
			// 如果文件名没有以'/'开始
			path = XPSService.getInstance().getConfig().getCachePath() + path;
		}
		
		// When the file already exists, the listener is told at once and nothing is queued.
		if( (new File(path)).exists()) {
			if( null != downloadListener)
				downloadListener.downloadFinish(this);
		} else
			XPSDownloader.getInstance().addTask(this);
	}
	
	/**
	 * Builds the path from the data's cache folder and file name plus ".img". It returns true if
	 * that file exists, otherwise the result of downloading link to it.
	 */
	public boolean cacheBy(XPSData data, int index) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(XDataUtil.getDataCacheFdr(data));
		sb.append(XDataUtil.getDataCacheFileName(data, index));
		sb.append(".img");
		path = sb.toString();
		sb.delete(0, sb.length());
		
		return (new File(path)).exists() ? true : (new XConnection()).downloadFile(link, path);
	}
	
	private static HashMap<String, String> liveSchemes = null;
	
	public static String getLiveScheme(String url) {
		if( null == liveSchemes) {
			liveSchemes = new HashMap<String, String>(4);
			liveSchemes.put("rtsp", "rtsp");
		}
		
		String scheme = null;
		if( null != url && url.length() >= 4) {
			int idx = url.indexOf("://");
			if( idx > 0) {
				url = url.substring(0, idx);
			}
			scheme = liveSchemes.get(url.toLowerCase(Locale.getDefault()));
		}
		return scheme;
	}
	
	/**
	 * The key is the lowercased prefix before "://"; the stored scheme is what getUrl substitutes.
	 */
	public static void registerLiveScheme(String url, String scheme) {
		if( null == liveSchemes) {
			liveSchemes = new HashMap<String, String>(4);
			liveSchemes.put("rtsp", "rtsp");
		}

		int idx = url.indexOf("://");
		if( idx > 0) {
			url = url.substring(0, idx);
		}
		
		liveSchemes.put(url.toLowerCase(Locale.getDefault()), scheme);
	}
	
	public boolean isVideoOrAudio() {
		// Uses getUrl, so any registered scheme rewrite applies before the suffix check.
		String url = getUrl();
		if( null == url) 
			return false;
		
		int iSep = url.lastIndexOf('.');
		String suffix = null;
		if( iSep > 0)
			suffix = url.substring(iSep).toLowerCase(Locale.getDefault());
		else if( 0 == iSep)
			suffix = url.toLowerCase(Locale.getDefault());
		else
			return null != getLiveScheme(url);
		
		String mime = XFileType.getInstance().getMediaType(suffix);
		if( null == mime)
			return null != getLiveScheme(url);

		return "video".equals(mime) || "audio".equals(mime);
	}

	@Override
	public boolean isEqualObject(Object obj) {
		// obj must be an IXData, otherwise the cast throws ClassCastException.
		return isEqualData((IXData)obj);
	}
}
