/*
 * Handles bookcases as xpschannel rows with sourcetype 12, one per area. getBookcaseId finds the
 * row id for an area, and loadByArea loads that row into this object. loadChilds and getChildCount
 * pick their source by area: all finished books, downloader tasks plus failed books, the recent
 * list, or finished books under this bookcase. search stores a keyword and passes the bookcase to
 * the service update, while setSearchResult installs temporary children.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.List;

public class XPSBookcase extends XPSChannel
{
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getTableName() {
		return "xpschannel";
	}
	
	/**
	 * XPSBook.save and remove adjust the AREA_ALL count for every finished book, and setUrl maps
	 * "download:n" to area n+1.
	 */
	public static final int AREA_ALL=1;
	public static final int AREA_GENERAL=2;
	public static final int AREA_COURSEWARE=3;
	public static final int AREA_RECENT=4;
	public static final int AREA_DOWNLOADING=5;
	public static final int AREA_SHUCANG=6;
	public static final String URL_SHUCANG="http://www.shucang.org/s/search.php?query=";
	public static final String URL_SHUCANG_DOMAIN="http://www.shucang.org";

	// url-books, when set, stands for the shucang host: http://www.shucang.org/... -> <url-books>/...
	public static String shucang(String url)
	{
		String host=XPSService.getInstance().getConfig().getStrConfig("url-books");
		return (host!=null&&host.length()>0)?host+url.substring(URL_SHUCANG_DOMAIN.length()):url;
	}

	public XPSBookcase(){
		super();
		this.sourceType=12;
	}
	
	public XPSBookcase(XPSChannel channel){
		// Copies fields and id from the channel; a null channel leaves defaults, and sourceType is
		// not set to 12 here.
		if(channel!=null)
		{
			this.clone(channel);
			this.setDataId(channel.getDataId());
		}
	}
	
	@Override
	public boolean canEdit() {
		return (AREA_SHUCANG!=this.area);
	}

	public boolean loadByArea(int area)
	{
		XStore store=XPSService.getInstance().getStore();

		// True whenever a positive id is found, whatever loadData returns.
		int id=getBookcaseId(area);
		if(id>0)
		{
			this.setDataId(id);
			store.loadData(this);
			return true;
		}
		return false;
	}
	
	public void search(String keyword,XPSDataListener listener)
	{
		this.setSearchKeyword(keyword);
		XPSService.getInstance().updateData(this,listener);
	}
	
	public void setSearchResult(List<XPSBook> books)
	{
		// Results are flagged temporary and the count follows the list size, 0 for null.
		this.mChildIsTmp=true;
		this.setChilds(books);
		this.mChildCount=((books!=null)?books.size():0);
	}
	
	protected void loadChilds() 
	{
		mChilds=new XDataArray<>(8);
		if(AREA_ALL==this.area)
		{
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1",mChilds);
		}
		else if(AREA_DOWNLOADING==this.area)
		{
			List<XPSDownloadable> list=XPSDownloader.getInstance().getTasks();
			if(list!=null)
			{
				for(XPSDownloadable task:list)
				{
					if(XPSBook.class.isInstance(task))
					{
						mChilds.add((XPSBook)task);
					}
				}
			}
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2",mChilds);
		}
		else if(AREA_RECENT==this.area)
		{
			List<XPSBook> list=XPSBookRecent.getInstance().getRecents();
			if(list!=null)
				mChilds.addAll(list);
		}
		else
		{
			// Finished books whose parent is this bookcase.
			XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1 AND parentid="+this.getDataId(),mChilds);
		}
	}
	
	@Override
	public int getChildCount() 
	{
		int count=0;
		if(AREA_RECENT==this.area)
		{
			List<XPSBook> list=XPSBookRecent.getInstance().getRecents();
			if(list!=null)
				count=list.size();
		}
		else if(AREA_DOWNLOADING==this.area)
		{
			// A negative store count is treated as 0, then every queued task is added.
			count=XPSService.getInstance().getStore().getDataCount(XPSBook.class,"downloadflag=2");
			if(count<0)
				count=0;
			List<XPSDownloadable> list=XPSDownloader.getInstance().getTasks();
			if(list!=null)
				count+=list.size();
		}
		else
		{
			// Loaded children win over the stored mChildCount.
			if(mChilds!=null)
				count=mChilds.size();
			else
				count=mChildCount;
		}
		return count;
	}

	/**
	 * Reuses this object as the query target: saves its id, loads the matching row's dataid into
	 * it, restores the id and returns the found one; loadByArea treats 0 or less as not found.
	 */
	public int getBookcaseId(int area)
	{
		int id=this.getDataId();
		XPSService.getInstance().getStore().loadData(this,"dataid","sourcetype=12 and area="+area);
		int shelfid=this.getDataId();
		this.setDataId(id);
		return shelfid;
	}
}
