/*
 * Runs one background worker that downloads queued items over HTTP, one at a time, and reports
 * each step to a Handler. addTask and addTasks append to a shared queue and start or wake the
 * worker. run takes the head of the queue, writes it through downloadFile into a ".tmp" file that
 * can resume from its current size, then renames that file to the target and removes the item.
 * Each status message carries a status code in arg1, a number in arg2 and the current item in obj.
 * removeTask and stopThread set flags that the read loop checks after every read.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class XPSDownloader implements Runnable{


	/**
	 * Status codes sent as Message.arg1. arg2 holds the byte count for progress and the total size
	 * for length, and 0 otherwise.
	 */
	private final int statusStart=1, statusFinish=2;
	private final int statusFail=3,statusProgress=4;
	private final int statusLength=5;
	
	private ArrayList<XPSDownloadable> tasks;
	private XPSDownloadable currentTask;
	private boolean stopped=true, cancelled=false;
	private Thread thread;
	private boolean waitStart = false;
	Handler handler = new DownloaderHandler(this);
	private static XPSDownloader instance;
	
	private XPSDownloader(){
		tasks = new ArrayList<XPSDownloadable>(4);
	}

	/**
	 * The event captures currentTask at posting time, so messages posted from downloadFile refer
	 * to the item run chose before calling it.
	 */
	private void postStatus(int status, int progress, XException error){
		Message b = handler.obtainMessage();
		b.arg1 = status;
		b.arg2 = progress;
		b.obj = new TaskEvent(this, currentTask, error);
		handler.sendMessage(b);
	}
	
	public synchronized static XPSDownloader getInstance(){
		if (instance == null)
			instance = new XPSDownloader();
		return instance;
	}
	
	/**
	 * Reached only from the synchronized add methods. The first call starts the worker, with the
	 * singleton as its Runnable. Later calls notify the thread object, which the idle worker waits
	 * on in run.
	 */
	private void ensureRunning(){
		if (thread==null){
			stopped = false;
			thread = new Thread(instance,"XPSDownloadThread");
			thread.start();
		}
		else {
			synchronized(thread){
			thread.notify();
			}
		}
	}
	
	/**
	 * When true, run sleeps 20 seconds before taking any item. It has an effect only if set before
	 * the worker starts.
	 */
	public void setWaitStart(boolean wait){
		waitStart = wait;
	}
	public synchronized void addTask(XPSDownloadable task){
		if (task==null)
			return;
		tasks.add(task);
		ensureRunning();
	}
	
	public synchronized void addTasks(List<? extends XPSDownloadable> queue){
		if (queue==null || queue.size()<=0)
			return;
		tasks.addAll(queue);
		ensureRunning();
	}
	
	/**
	 * For the running item, removing it from the list does not stop it. Only the cancelled flag
	 * does, at the next read. For a queued item, the exact instance is removed, or else every
	 * entry that isEqualObject matches.
	 */
	public synchronized void removeTask(XPSDownloadable task){
		if (task == currentTask || task.isEqualObject(currentTask)){
			tasks.remove(currentTask);//下载中的任务不支持暂停，就是取消，但是取消不一定被响应
			cancelled = true;
			return;
		}
		if (!tasks.remove(task)){
			List<XPSDownloadable> temp = new ArrayList<XPSDownloadable>();
			for(XPSDownloadable b : tasks){
				if (b.isEqualObject(task))
					temp.add(b);
			}
			if (temp.size()>0)
				tasks.removeAll(temp);
		}
	}

	/**
	 * The notify lets a worker blocked in wait see stopped and leave its loop. Clearing thread
	 * makes the next add start a new worker.
	 */
	public synchronized void stopThread(){
		stopped = true;
		tasks.clear();
		if (thread!=null){
			synchronized(thread){
				thread.notify();
			}
			thread = null;
		}
	}
	
	public List<XPSDownloadable> getTasks(){
		return tasks;
	}
	
	public void run() {
		try{
			if (waitStart) Thread.sleep(20000);
		}catch(Exception e0){}
		while (!stopped){
			if (tasks.size()<=0){
				try {
					// The size is checked again under the same monitor ensureRunning notifies on,
					// so a notify cannot fall between this check and wait.
					synchronized(thread){
						if (tasks.size()<=0 && !stopped)
							thread.wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (tasks.size()>0){
				cancelled = false;
				XPSDownloadable task;
				// The queue may have been emptied since the unlocked check. In that case continue
				// goes back to waiting.
				synchronized(this){
					if (tasks.size()<=0)
						continue;
					task = tasks.get(0);
					currentTask = task;
				}
				try{
					task.setDownloadProgress(1);
					postStatus(statusStart,0,null);
					if (XPSBook.class.isInstance(task)){
						//sourceFlag 2000 is downloaded with its own User-Agent
						if (2000 == ((XPSBook)task).sourceFlag)
							downloadFile(task.getUrl(), task.getFile(),"Acme Reader");
						else
							downloadFile(task.getUrl(), task.getFile(),null);
					}
					else
						downloadFile(task.getUrl(), task.getFile(),null);
					task.downloadFinish();			
					postStatus(statusFinish,0,null);
				}
				catch(XException e){
					task.downloadFail(e);
					// 65538 is the code downloadFile throws on stop or cancel. A cancelled item
					// still gets downloadFail, but no fail status is posted.
					if (65538 != e.Code)
						postStatus(statusFail,0,e);
				}
				synchronized(this){
					tasks.remove(currentTask);
					currentTask = null;
				}
			}
		}
		thread = null;
	}

	
	/**
	 * Reads inUrl into outFile plus ".tmp" and renames it to outFile on success. XException codes
	 * separate connect errors, bad HTTP status and cancel.
	 */
	private void downloadFile(String inUrl, String outFile, String agent) throws XException{
		XLog.getLog().debug("XPSDownloader.downloadFile: "+inUrl );
		HttpURLConnection conn = null;
		File file = null;
		boolean maybeSupportRange = false;
		try {
			URL url = new URL(inUrl);
			conn = (HttpURLConnection)url.openConnection();
			if (conn == null)
				throw new XException(65540,inUrl);
			conn.setDoInput( true );
			conn.setDoOutput( false );
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects (true);
			if (agent != null && agent.length()>0)
				conn.setRequestProperty("User-Agent", agent);
			else
				XDataService.getInstance().getConfig()
					.getHttpParams().setHeaders(conn);
			long bytesCopied = 0;
			file = new File(outFile+".tmp");
			// For example, a 1000-byte temp file sends "Range: bytes=1000-".
			if (file.exists() && file.length()>0){
				bytesCopied = file.length();
				XLog.getLog().debug("Range: bytes="+bytesCopied);
				conn.setRequestProperty("Range", "bytes="+bytesCopied+"-");
			}
			file = null;

			try {
				conn.connect();
			} catch (Exception e) {
				XLog.getLog().error("downloadFile", e);
				throw new XException(73728, e.getMessage());
			}
			
			byte[] buffer = new byte[4096];
			int readlen = 0, wt=0, sses=0, copied=0;

			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK!=responseCode &&
				206!=responseCode){
				throw new XException(69632,
						"http "+responseCode);
			}
			file = new File(outFile+".tmp");
			FileOutputStream out = null;
			InputStream conn_in = conn.getInputStream();
			try{
				int contentLength = conn.getContentLength();
				// A 206 reply counts only the remaining bytes, so 500 more plus 1000 held gives
				// 1500. A 200 reply resends the whole file, so copying restarts at zero and the
				// file is overwritten, not appended.
				if (bytesCopied>0){
					if (206==responseCode){
						contentLength = (int) (contentLength + bytesCopied);
						maybeSupportRange = true;
					}
					else{
						maybeSupportRange = false;
						bytesCopied = 0;
					}
				}
				else{
					// On a fresh download the partial file is kept after a failure only when the
					// server advertises byte ranges.
					String accept_range = conn.getHeaderField("Accept-Ranges");
					maybeSupportRange = accept_range!=null && "bytes".equals(accept_range);
				}
				postStatus(statusLength,contentLength,null);
				sses = (int) bytesCopied;
				copied = sses;
				out = new FileOutputStream(file,bytesCopied>0);
				// wt is one thirtieth of the total. With 300000 bytes, progress is posted after
				// each 10000 bytes or more. If the size is unknown, wt stays 0 and no progress is
				// posted.
				if (contentLength>0)
					wt = contentLength/30;
				while ((readlen=conn_in.read(buffer))>=0){
					if (readlen>0){
						out.write(buffer,0,readlen);
						out.flush();
						copied += readlen;
						sses += readlen;
						if (wt > 0 && sses>=wt || wt<0 && sses>1024){
							sses = 0;
							if (currentTask!=null)
								currentTask.setDownloadProgress(copied);
							postStatus(statusProgress,copied,null);
						}
					}
					// Checked after each read, so a cancel stops the download within one 4096-byte
					// buffer.
					if (stopped || cancelled)
						throw new XException(65538,"cancel");
				}
				out.close();
				out = null;
				// Any old target is deleted first and the temp file renamed. Setting file to null
				// keeps the outer finally from deleting the result.
				File file_exists = new File(outFile);
				if (file_exists.exists())
					file_exists.delete();
				file.renameTo(file_exists);
				file = null;
			}
			finally{
				try {
					if (out != null)
						out.close();
					if (conn_in != null)
						conn_in.close();
				} catch (Exception e) {
				}
			}
		} catch (XException e) {
			XLog.getLog().error("downloadFile:", e);
			throw e;
		} catch (Exception e) {
			XLog.getLog().error("downloadFile:", e);
			throw new XException(73728,e.getMessage());
		}
		finally{
			//a partial file is kept only when the server may resume it
			if (!maybeSupportRange && file!=null && file.exists())
				file.delete();
		}
	}

}
