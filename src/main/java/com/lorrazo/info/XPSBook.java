/*
 * Keeps a downloadable book as a store record whose parent id points at a bookcase channel. setUrl
 * parses a link into bookcase, link, format and title and copies the link into guid. download
 * prepares the icon, saves the record with downloadFlag 3 and queues it with the downloader; it
 * first calls initWithNewId (new id and cache path) when isNewBook is false. The downloader's
 * downloadFinish and downloadFail callbacks change the flag and progress and save again, and save
 * and remove keep xpschannel child counts in step with finished (flag 1) books.
 */
package com.lorrazo.info;

import android.net.Uri;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XPSBook extends XPSData implements XPSDownloadable
{
	private static final long serialVersionUID = 1L;

	public String coverUrl;
	public String author; 
	public Date updateTime;
	public String format;
	public String file;
	/**
	 * Picks the save mode: insert (1) while true, update (2) otherwise; initWithNewId sets it and
	 * a successful save clears it.
	 */
	private boolean newRecord=false;
	private int downloadProgress=0;
	/**
	 * Values used here: 3 when queued, 1 when finished, 2 after a failed download, 0 after a
	 * failure with code 65538.
	 */
	public int downloadFlag=0;
	public String path;
	public boolean isZiped;
	public int sourceFlag;
	public int type;
	protected int size;

	public final static int SOURCE_SHUCANG=2000;

	public final static int TYPE_VIDEO=1;
	public final static int TYPE_TXT=2;
	public final static int TYPE_HTML=3;
	public final static int TYPE_OFFICE=4;
	public final static int TYPE_UNKNOWN=5;
	public final static int TYPE_PDF=6;
	
	@Override
	public String getTitle() {
		return title;
	}
	
	/**
	 * Runs the link through setUrl so it is normalised like stored links, then clears the parent;
	 * a match needs loadData to return 0 and a nonzero data id.
	 */
	public static XPSBook isExists(String link)
	{
		XPSBook b=new XPSBook();
		b.setUrl(link);
		b.setParentId(0);
		if(0==XPSService.getInstance().getStore().loadData(b)&&b.getDataId()!=0)
			return b;
		return null;
	}
	
	public static XPSBook getBook(int id)
	{
		// guid is cleared first so that a non-null guid after loading proves a row was found.
		XPSBook b=new XPSBook();
		b.guid=null;
		b.setDataId(id);
		if(0==XPSService.getInstance().getStore().loadData(b)&&b.guid!=null)
			return b;
		return null;
	}
	
	public static List<XPSBook> getDownloads()
	{
		ArrayList datas=new ArrayList(8);
		XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=3", datas);
		// Returns null, not an empty list, when no queued (flag 3) book exists.
		if(datas.size()>0)
		{
			List<XPSBook> list=new ArrayList<XPSBook>(datas.size());
			for(Object data:datas)
				list.add((XPSBook)data);
			datas.clear();
			return list;
		}
		return null;
	}

	public static List<XPSBook> getDownloadFaileds()
	{
		ArrayList datas=new ArrayList(8);
		// Same as getDownloads but for failed downloads (flag 2), also null when none.
		XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2", datas);
		if(datas.size()>0)
		{
			List<XPSBook> list=new ArrayList<XPSBook>(datas.size());
			for(Object data:datas)
				list.add((XPSBook)data);
			datas.clear();
			return list;
		}
		return null;
	}

	public XPSBook() {
		super();
	}

	public void initWithNewId()
	{
		this.newRecord=true;
		this.setDataId(XPSService.getInstance().getStore().genId("book"));
		// Without a format, or with file already set, path stays the configured cache path.
		if(this.path==null)
		{
			this.path=XPSService.getInstance().getConfig().getCachePath();
		}
		// Builds a per-record cache folder, creating only its last level if missing, and sets file
		// to folder + separator + "content" + format, e.g. format ".pdf" gives
		// <folder>/content.pdf.
		if(this.file==null&&this.format!=null)
		{
			StringBuilder sb=new StringBuilder(256);
			sb.append(XDataUtil.getDataCacheFdr(this));
			sb.append(XDataUtil.getDataCacheFileName(this));
			File fd=new File(sb.toString());
			if(!fd.exists())
				fd.mkdir();
			this.path=sb.toString();
			sb.append(File.separatorChar);
			sb.append("content");
			sb.append(this.format);
			this.file=sb.toString();
		}
	}

	public void setUrl(String link)
	{
		if(link.startsWith("download:"))
		{
			int idx=link.indexOf(',', 9);
			setBookcase(Integer.parseInt(link.substring(9,idx))+1);
			this.link=link.substring(idx+1);
			idx=link.lastIndexOf('.');
			if(idx>0&&this.format==null)
			{
				this.format=link.substring(idx).toLowerCase(Locale.getDefault());
				// A lowercased suffix longer than 4 chars is cut at '?' (else '&') when that sits
				// past index 1, so ".pdf?x=1" becomes ".pdf".
				if(this.format!=null&&this.format.length()>4)
				{
					idx=this.format.indexOf('?');
					if(idx<0)
						idx=this.format.indexOf('&');
					if(idx>1)
					{
						this.format=this.format.substring(0,idx);
					}
				}
				if(".epub".equals(this.format)||".zip".equals(this.format))
				{
					this.isZiped=true;
				}
			}
			Uri uri=Uri.parse(this.link);
			// A non-empty title query parameter replaces the current title.
			String ttl=uri.getQueryParameter("title");
			if(ttl!=null&&ttl.length()>0)
			{
				this.title=ttl;
			}
		}
		else
		{
			this.link=link;
			// Plain links go to the AREA_GENERAL bookcase.
			setBookcase(XPSBookcase.AREA_GENERAL);
		}

		// percent-encode characters outside Latin-1
		int i;
		char c;
		String s=this.link;
		int len=s.length();
		StringBuilder sb=new StringBuilder(256);
		for(i=0;i<len;i++)
		{
			c=s.charAt(i);
			// Each char above 255 is encoded alone as UTF-8, so a CJK char becomes three %XX
			// groups.
			if(c>255)
			{
				try{					  
					sb.append(URLEncoder.encode(String.valueOf(c),"UTF-8"));
				}catch(UnsupportedEncodingException e){
					sb.append(c);
				}
			}
			else
				sb.append(c);
		}
		this.link=sb.toString();
		
		this.guid=this.link;
	}
	
	public void setBookcase(int area)
	{
		XPSChannel channel=new XPSChannel();
		XPSService.getInstance().getStore().loadData(channel,"dataid","sourcetype=12 and area="+area);
		// Uses the data id of the bookcase channel with sourcetype 12 and the given area as this
		// book's parent.
		this.setParentId(channel.getDataId());
	}
	
	public boolean save() {
		int updtType;
		if(this.newRecord)
			updtType=1;
		else
			updtType=2;
		if(0==XPSService.getInstance().getStore().saveData(this,updtType))
		{
			// Bit 0x20 is set by downloadFinish only on the first move to flag 1, so each finished
			// book is counted once: in its parent and in the area-1 bookcase, skipped when that is
			// the parent.
			if(0x20==(this.getUpdateFlag()&0x20))
			{
				StringBuilder sb=new StringBuilder(128);
				sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE dataid=");
				sb.append(String.valueOf(this.getParentId()));
				XPSService.getInstance().getStore().execSQL(sb.toString());

				sb.delete(0,sb.length());
				sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE sourcetype=");
				sb.append("12 AND area=1");
				sb.append(" AND dataid<>"+this.getParentId());
				XPSService.getInstance().getStore().execSQL(sb.toString());
			}
			this.newRecord=false;
			return true;
		}
		return false;
	}
	
	public boolean remove()
	{
		// Parent 0 means the book is only in the recent list, so only that list entry is removed
		// and true is returned.
		if(this.getParentId()==0)
		{
			XPSBookRecent.getInstance().removeBookId(this.getDataId());
		}
		else
		{
			if(1!=this.downloadFlag)
			{
				// A book not yet finished may still be queued, so its download task is removed
				// first.
				XPSDownloader.getInstance().removeTask(this);
			}

			if(0==XPSService.getInstance().getStore().deleteData(this))
			{
				// Only finished books were counted by save, so only they decrement; childcount>0
				// keeps counts from going below zero.
				if(1==this.downloadFlag)
				{
					StringBuilder sb=new StringBuilder(128);
					sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND dataid=");
					sb.append(String.valueOf(this.getParentId()));
					XPSService.getInstance().getStore().execSQL(sb.toString());

					sb.delete(0,sb.length());
					sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND sourcetype=");
					sb.append("12 AND area=1");
					sb.append(" AND dataid<>"+this.getParentId());
					XPSService.getInstance().getStore().execSQL(sb.toString());
				}
				return true;
			}
			return false;
		}
		return true;
	}
	
	public void download(boolean isNewBook)
	{
		// Re-parses a link still carrying the download prefix so bookcase and format get set.
		if(link.startsWith("download:"))
			this.setUrl(this.link);

		if(!isNewBook)
			this.initWithNewId();

		if(mIcon!=null)
		{
			StringBuilder sb=new StringBuilder(256);
			sb.append(this.path);
			sb.append(File.separatorChar);
			sb.append("icon.img");
			// Copies the icon to <path>/icon.img; a failed copy drops the icon.
			if(!mIcon.equals(sb.toString()))
			{
				if(!XStore.copyFile(mIcon, sb.toString()))
					mIcon=null;
				else
					mIcon=sb.toString();
			}
		}
		this.updateTime=new Date();
		this.guid=this.link;
		// seq follows the data id, so newer books sort after older ones.
		this.setSeq(this.getDataId());
		this.downloadFlag=3;
		// The record is saved with flag 3 before the task is queued.
		this.save();

		XPSDownloader.getInstance().addTask(this);
	}

	@Override
	public String getFile() {
		return this.file;
	}

	@Override
	public String getUrl() {
		return this.link;
	}

	@Override
	public void setDownloadSize(int size) {
		this.size=size;
	}
	
	@Override
	public int getDownloadSize() {
		return this.size;
	}
	
	@Override
	public void downloadFail(XException exp) {
		// Code 65538 resets the flag to 0 and keeps progress; any other failure zeroes progress
		// and marks flag 2.
		if(65538==exp.Code)
		{
			this.downloadFlag=0;
		}
		else
		{
			this.downloadProgress=0;
			this.downloadFlag=2;
		}
		this.save();
	}
	
	@Override
	public void downloadFinish() 
	{
		// A positive size sets progress to full.
		if(size>0)
			downloadProgress=size;
		if(1!=downloadFlag)
		{
			this.setUpdateFlag(this.getUpdateFlag()|0x20);
			this.downloadFlag=1;
		}
		this.save();
		// 0x20 is cleared right after saving so later saves don't raise child counts again.
		this.setUpdateFlag((this.getUpdateFlag()&(~0x20)));
		// Zipped books are unpacked into path after the save.
		if(this.isZiped)
			XZip.unzipFileTo(this.file,this.path);
	}

	private XPSDownloadListener downloadListener;
	@Override
	public XPSDownloadListener getDownloadListener() {
		return this.downloadListener;
	}

	@Override
	public void setDownloadListener(XPSDownloadListener listener) {
		this.downloadListener=listener;
	}

	@Override
	public String getIcon() {
		return this.mIcon;
	}
	
	@Override
	public int getDownloadFlag() {
		return this.downloadFlag;
	}

	public int getBookType()
	{
		// format must be non-null here; ".zip" maps to TYPE_TXT and ".epub" to TYPE_HTML.
		if(format.equals(".mp4")||format.equals(".mov"))
			return XPSBook.TYPE_VIDEO;
		if(format.equals(".epub"))
			return XPSBook.TYPE_HTML;
		if(format.equals(".zip"))
			return XPSBook.TYPE_TXT;
		if(format.equals(".txt"))
			return XPSBook.TYPE_TXT;
		if(format.equals(".doc"))
			return XPSBook.TYPE_OFFICE;
		if(format.equals(".xls"))
			return XPSBook.TYPE_OFFICE;
		if(format.equals(".ppt"))
			return XPSBook.TYPE_OFFICE;
		if(format.equals(".pdf"))
			return XPSBook.TYPE_PDF;
		return XPSBook.TYPE_UNKNOWN;
	}

	@Override
	public boolean isEqualObject(Object subject) 
	{
		// Throws ClassCastException when subject is not an IXData.
		return this.isEqualData((IXData)subject);
	}

	@Override
	public int getDownloadProgress() {
		return this.downloadProgress;
	}

	@Override
	public void setDownloadProgress(int progress) {
		this.downloadProgress=progress;
	}
}
