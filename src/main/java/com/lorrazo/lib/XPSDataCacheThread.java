/*
 * Runs one background worker that downloads and caches icons for XPSData items one at a time and
 * reports completion to registered download listeners. Callers queue items through cacheDataIcon
 * or cacheDataIcons, which start the worker when none is running. run takes the head of iconQueue
 * and fetches its icon, plus its media icons when the item has a positive data id. It records any
 * failure in error, posts a finish event for each listener registered on that item, then drops the
 * head and hands the same icon to equal items still queued. The listener list and the queue are
 * shared between caller threads and the worker, and stopThread cancels the active connection and
 * ends the loop.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;

public class XPSDataCacheThread implements Runnable {

	/**
	 * Listener registrations per item; an item may have several, and all of an item's entries are
	 * dropped once it has been notified.
	 */
	private ArrayList<CacheListenerRef> listeners = new ArrayList<CacheListenerRef>(8);
	ReferenceQueue<XDownloadListener> refQueue = new ReferenceQueue<XDownloadListener>();
	
	Handler handler = new CacheDownloadHandler(this);
	
	/**
	 * Pending items; index 0 is the item the worker is handling, and it is removed only after its
	 * listeners have been notified.
	 */
	XDataArray<XPSData> iconQueue = new XDataArray<XPSData>(32);
	boolean stopped;
	/**
	 * Set only while a download runs, so stopThread can cancel it; null otherwise.
	 */
	XConnection connection;
	
	Thread worker;
	/**
	 * Failure from the latest download, cleared at the start of each item and handed to listeners
	 * with the finish event.
	 */
	XException error;
	
	public boolean isStop() {
		return stopped;
	}

	public void stopThread() {
		XLog.getLog().info("XPSDataCacheThread.stopThread...");
		
		stopped = true;
		if( connection != null)
			connection.cancel();
	}

	public synchronized void cacheDataIcon(XPSData data, XDownloadListener listener) {
		
		if( listener != null ) {
			CacheListenerRef ref = new CacheListenerRef(this, data, listener);
			listeners.add(ref);
			
			int posAdd = -1;
			// The scan starts at index 2, leaving the head and the next entry untouched. The new
			// item goes before the first entry that has no listener, so items with listeners are
			// served first. For example, in [A,B,C,D] with only C registered it goes at 3, giving
			// [A,B,C,new,D]. Meeting the same object ends the scan without queueing it again.
			for( int i=2; i<iconQueue.size(); i++) {
				XPSData it = iconQueue.get(i);
				if( it == null )
					break;
				if( it == data ) {
					data = null;
					break;
				}

				boolean exist = false;
				if( listeners.size() > 0) {
					for( CacheListenerRef listenerRef : listeners ) {
						if( it == listenerRef.data ) {
							exist = true;
							break;
						}
					}
				}
				
				if( exist )
					continue;
				else
					posAdd = i;
				break;
			}
			
			if( data != null ) {	// 是否已经在队列中
				if( posAdd >=0 && posAdd < iconQueue.size() ) {
					iconQueue.add(posAdd, data);
					data = null;
				}
			}
			// No entry without a listener was found past index 1, so the item is appended.
			if( data != null )
				iconQueue.add(data);
			
		} else {
			iconQueue.add(data);
		}
		
		// run clears worker when it exits, so a later call starts a fresh thread.
		if( worker == null ) {
			worker = new Thread(this, "XPSDataCacheThread");
			worker.start();
		}
	}

	public void cacheDataIcons(List<? extends IXData> dataList, XDownloadListener listener) {
		
		for( IXData it : dataList ) {
			// Each element must be an XPSData; only items that still need an icon are queued.
			XPSData data = (XPSData)it;
			if( data.needDownloadIcon(true) )
				cacheDataIcon(data, listener);
		}
	}
	public void cacheDataIcons(List<? extends IXData> dataList) {
		cacheDataIcons( dataList, null );
	}
	
	
	/**
	 * 设置图标下载完成的监听器，每个对象只保持一个监听器，多个监听器则覆盖，因此，如果的设置过就不需要在设置。
	 */
	public synchronized void setCacheListener(XPSData data, XDownloadListener listener) {
		// Drops every earlier registration for this item first, so at most one listener remains; a
		// null listener just clears them.
		removeListener(data, null);
		
		if( listener != null ) {
			CacheListenerRef ref = new CacheListenerRef(this, data, listener);
			listeners.add(ref);
		}
	}
	public void cancelCacheListener(XDownloadListener listener) {
		removeListener(null, listener);
	}
	
	@Override
	public void run() {
		
		XLog.getLog().debug("XPSDataCacheThread run...");
		
		stopped = false;
		while( !stopped ) {
			
			if( iconQueue.size() <= 0 ) {
				// Polls every 200 ms instead of blocking, so a stop request is seen within one
				// interval.
				while( !stopped ) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					if( iconQueue.size() > 0 )
						break;
				}
			}
			if( error != null)
				error = null;

			if( stopped )
				break;
			
			XPSData data = iconQueue.get(0);
			
			// Items with a positive data id use the store-backed download plus media icons. Other
			// items use the shared media cache and reuse an existing file when there is one.
			if( data.getDataId() > 0 ) {
				if( !downloadIcon(data) )
					XLog.getLog().info("Cache data icon failed!");
				cacheMedias(data);

			} else {
				String icon = data.getIcon();
				if( icon == null || icon.indexOf(":...") <= 0 ) {
					// 设置图标文件
					XPSMediaCacheMgr mgr = XPSMediaCacheMgr.getInstance();
					String file = mgr.getMediaFile( data.getIconUrl() );
					if( file != null )
						data.setIcon(file);
					else {
						file = mgr.getMediaPath( data.getIconUrl() );
						downloadIconToFile(data, file);
					}
				} else {
					// Drops the last four characters of the icon string to get the source file
					// path.
					String srcFile = icon.substring(0, icon.length()-4);
					if( new File(srcFile).exists() ) {
						data.setIcon( srcFile );
					} else {
						downloadIconToFile(data, srcFile);
					}
				}
			}
			
			// Listeners are told before the head is removed; propagateIcon then settles equal
			// entries further back so they are not downloaded again.
			notifyListeners(data, error);
			
			iconQueue.remove(0);

			if( iconQueue.size() > 0 ) {
				propagateIcon(data);
			}
		}

		XLog.getLog().debug("XPSDataCacheThread stop.");
		
		stopped = true;
		worker = null;
	}
	
	private boolean downloadIcon(XPSData data) {
		
		if( data == null )
			return true;
		
		XPSService service = XPSService.getInstance();
		XStore store = service.getStore();
		
		// Reloads the stored icon field, which may already point to a cached file and make the
		// download unnecessary.
		store.loadData(data, "icon");
		
		if( !data.needDownloadIcon(true) )
			return true;
		
		StringBuilder sb = new StringBuilder(128);
		sb.append(XDataUtil.getDataCacheFdr(data));
		sb.append( XDataUtil.getDataCacheFileName(data, 1) );
		sb.append(".img");
		String iconFile = sb.toString();
		
		sb.delete(0, sb.length());
		sb.append(XDataUtil.getDataCacheFdr(data));
		sb.append( XDataUtil.getDataCacheFileName(data, 2) );
		sb.append(".img");
		String sizeFile = sb.toString();
		
		// When the second character is a comma, a one-digit size level comes before the URL:
		// "2,<url>" gives level 2 and the text after the comma. This step needs a URL of at least
		// two characters.
		String url = data.getIconUrl();
		int sizeLevel = 0;
		if( ',' == url.charAt(1) ) {
			sizeLevel = Integer.parseInt(url.substring(0, 1));
			url = url.substring(2);
		}
		
		boolean ret = true;
		connection = new XConnection();
		XLog.getLog().debug("Cache data icon: " + data.guid);
		if( connection.downloadFile(url, iconFile) ) {
			data.setIcon(iconFile);
			
			// 多媒体图标尺寸
			if( sizeLevel > 0 ) {
				// Level 3 maps to 320, level 2 to 120 and any other positive level to 60, then the
				// width factor scales it. For example, level 2 at factor 1.5 gives a 180 by 180
				// copy saved under the second cache name.
				int size = 60;
				if( 3 == sizeLevel )
					size = 320;
				else if( 2 == sizeLevel )
					size = 120;
				
				size = (int) ( size * XUIUtil.getInstance().getWidthScalePx() );
				if( XUIUtil.getInstance().resizeImageTo(iconFile, size, size, sizeFile) )
					data.setIcon(sizeFile);
			}
			
			store.saveDataFields(data, "icon");
			
		} else {
			ret = false;
			// Kept for notifyListeners; run resets it before the next item.
			error = new XException(connection.result, connection.message);
		}
		
		connection = null;
		return ret;
	}
	
	/**
	 * Same download and resize as downloadIcon, but to a path the caller gives and without saving
	 * to the store; the resized copy is that path with the level digit appended.
	 */
	private boolean downloadIconToFile(XPSData data, String file){

		if( data == null || !data.needDownloadIcon(true) )
			return true;
		
		String url = data.getIconUrl();
		int sizeLevel = 0;
		if( ',' == url.charAt(1) ) {
			sizeLevel = Integer.parseInt(url.substring(0, 1));
			url = url.substring(2);
		}
		
		boolean ret = true;
		connection = new XConnection();
		XLog.getLog().debug("Cache data icon: " + data.guid);
		if (connection.downloadFile(url, file)) {
			data.setIcon(file);

			// 多媒体图标尺寸
			if (sizeLevel > 0) {
				int size = 60;
				if (3 == sizeLevel)
					size = 320;
				else if (2 == sizeLevel)
					size = 120;

				size = (int) (size * XUIUtil.getInstance().getWidthScalePx());
				String sizeFile = file + sizeLevel;
				if (XUIUtil.getInstance().resizeImageTo(file, size, size,
						sizeFile))
					data.setIcon(sizeFile);
			}

		} else {
			ret = false;
			error = new XException(connection.result, connection.message);
		}

		connection = null;
		return ret;
	}
	
	private boolean cacheMedias(XPSData data) {
		
		if( data == null )
			return true;
		
		// Checked before loading media properties, so items without media skip the store read.
		List<XPSMedia> oldList = data.getMedias( 1 );
		if( oldList == null || oldList.size() <= 0 )
			return true;
		
		XPSService service = XPSService.getInstance();
		XStore store = service.getStore();
		
		store.loadData(data, "mediaprops");
		
		List<XPSMedia> mediaList = data.getMedias(1);
		if( mediaList == null || mediaList.size() <= 0 )
			return true;

		StringBuilder sb = new StringBuilder(128);
		// Media cache names start at variant 5 and advance for every media, downloaded or not, so
		// each media keeps its own file slot.
		int fileCount = 5;
		int updated = 0;
		connection = new XConnection();
		XLog.getLog().debug("Cache data icon medias: " + data.guid);
		for( XPSMedia media : mediaList ) {
			
			if( !media.needDownloadIcon(true) ) {
				fileCount++;
				continue;
			}
			
			sb.append(XDataUtil.getDataCacheFdr(data));
			sb.append( XDataUtil.getDataCacheFileName(data, fileCount++) );
			sb.append(".img");
			String iconFile = sb.toString();
			
			sb.delete(0, sb.length());
			
			if( connection.downloadFile(media.getIconUrl(), iconFile) ) {
				media.setIcon(iconFile);
				updated++;
			} else {
				// A failed media download is recorded, but the loop goes on with the remaining
				// media.
				error = new XException(connection.result, connection.message);
			}
		}
		
		if( updated > 0) {
			data.setMedias(1, mediaList);
			
			store.saveDataFields(data, "mediaprops");
		}

		connection = null;
		return (updated > 0);
	}
	
	/**
	 * Matches registrations by object identity and posts a CacheFinishEvent through the handler
	 * for each live, valid listener. It then removes all registrations for the item so none is
	 * notified twice.
	 */
	private synchronized void notifyListeners(XPSData data, XException error ) {
		
		for( int i=0; i<listeners.size(); i++) {
			
			CacheListenerRef ref = listeners.get(i);
			if( data == ref.data ) {
				XDownloadListener listener = ref.listenerRef.get();
				if( listener != null ) {
					if( listener.isListenerValid()) {
						Message msg = handler.obtainMessage();
						msg.obj = new CacheFinishEvent(this, listener, data, error);
						handler.sendMessage(msg);
					} else
						XLog.getLog().debug("Cache data finish listener invalid.");
				}
			}
		}
		removeListener(data, null);
	}
	private void propagateIcon(XPSData data) {
		// Walks backward so that removing an entry does not shift the entries still to be visited.
		// Each equal entry gets the icon, its listeners are notified with the same error, and it
		// leaves the queue.
		for( int i=iconQueue.size()-1; i>=0; --i ) {
			XPSData it = iconQueue.get(i);
			if( data.isEqualData(it) ) {
				it.setIcon(data.getIcon());
				notifyListeners(it, error);
				iconQueue.remove(i);
			}
		}
	}
	/**
	 * A non-null data removes that item's entries by identity. A non-null listener removes its
	 * entries and also prunes entries whose listener reference has been cleared.
	 */
	private synchronized void removeListener(Object data, XDownloadListener listener) {
		if( data != null ) {
			for( int i=listeners.size()-1; i>=0; --i ) {
				CacheListenerRef ref = listeners.get(i);
				if( data == ref.data )
					listeners.remove(i);
			}
		}
		if( listener != null ) {
			for( int i=listeners.size()-1; i>=0; --i ) {
				CacheListenerRef ref = listeners.get(i);
				XDownloadListener ref2 = ref.listenerRef.get();
				if( ref2 == null )
					listeners.remove(i);
				else {
					if( listener == ref2 )
						listeners.remove(i);
				}
			}
		}
	}

}
