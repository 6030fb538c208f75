/*
 * Builds a request URL from a channel's link, optional search keyword and paging values, fetches
 * it through the connection with a URL cache keyed by the channel guid, and parses each "item"
 * element into advert or article objects. Around storing, beforeStore analyzes descriptions of
 * flagged articles for source type 13, and afterStore saves the cache state, sorts the children
 * and downloads icons for other source types. The urlCache field is set by loadData and read by
 * afterStore, so loadData must run first for cache state to be saved.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

public class RssDataSource implements IXDataSource {

	/**
	 * Replaced on each loadData call and saved by afterStore; stays null if loadData never ran on
	 * this instance.
	 */
	XUrlCache urlCache=null;
	
	@Override
	public void stop() {

	}

	@Override
	public List<IXData> loadData(XPSData data,XConnection connection) throws XException{
		XPSChannel channel=(XPSChannel)data;
		StringBuilder urlBuilder=new StringBuilder(256);
		//url
		urlBuilder.append(channel.link);
		if(  channel.getSearchKeyword()!=null
		   &&channel.getSearchKeyword().length()>0)//搜索
		{
			// If the link already ends with '=', the keyword becomes that parameter's value;
			// otherwise a keyword parameter is added, e.g. "feed.xml" gets "?keyword=" and
			// "feed.xml?a=1" gets "&keyword=".
			if('='!=urlBuilder.charAt(urlBuilder.length()-1))
			{
				// Only a '?' after position 0 counts as an existing query string.
				if(urlBuilder.indexOf("?")>0)
				    urlBuilder.append("&keyword=");
				else
					urlBuilder.append("?keyword=");
			}
			
			try
			{
			     // Encoded as UTF-8; if encoding throws, the raw keyword is appended instead.
			     urlBuilder.append(URLEncoder.encode(channel.getSearchKeyword(),"UTF-8"));
			}
			catch(Exception e)
			{
				 urlBuilder.append(channel.getSearchKeyword());
			}
		}
		// Example: page 2 with no last id on "feed.xml" yields "feed.xml?curpage=2&lastid=0".
		if(channel.getUpdatePage()>0)//拉下加载后面几页
		{
			if(urlBuilder.indexOf("?")>0)
			    urlBuilder.append("&curpage="+channel.getUpdatePage());
			else
				urlBuilder.append("?curpage="+channel.getUpdatePage());
			urlBuilder.append("&lastid=");
			if(channel.getUpdatePageId()==null)
			{
				urlBuilder.append("0");
			}
			else
			{
				urlBuilder.append(channel.getUpdatePageId());
			}
		}
		String url=urlBuilder.toString();
		XLog.getLog().debug("update channel from: "+url);
		urlCache=new XUrlCache();
		// Loads any cache state stored for this URL under the channel guid before the request uses
		// it.
		urlCache.getCache(url, channel.guid);
		
		// When bit 64 of the update flag is set, the timeout is cleared before the request.
		if(64==(channel.getUpdateFlag()&64))
		{//该更新标志下不使用缓存超时
			urlCache.timeout=null;
		}
		
		byte[] xmlData=connection.doGet(url,urlCache);
		
		List<IXData> result=null;
		boolean xmlFormat=false;
		// A zero result with no bytes falls through both branches, so null is returned without an
		// exception.
		if(connection.result==0&&xmlData!=null)
		{
			XXmlParser xmlParser=new XXmlParser();
			XXmlParser.XDataHandler handler=null;
			// Source type 14 maps items to XPSAdvert and every other type to XPSArticle; both read
			// "item" elements.
			if(14==channel.sourceType)
			{
				handler=new XXmlParser.XDataHandler(1,"item",XPSAdvert.class);
				xmlFormat= xmlParser.parseDatas(new ByteArrayInputStream(xmlData), handler);
			}
			else
			{
				handler=new XXmlParser.XDataHandler(1,"item",XPSArticle.class);
			    xmlFormat= xmlParser.parseDatas(new ByteArrayInputStream(xmlData), handler);
			}
			if(xmlFormat==true)
			{
				result=handler.getDatas();
			}
			
			if(xmlFormat==false)
			{
				// Unparseable XML is reported with code 65537 even though the download succeeded.
				throw new XException(65537,"Rss xml invalid.");
			}
		}
		else if(connection.result!=0)
		{
			// A nonzero connection result is rethrown with the connection's own code and message.
			throw new XException(connection.result,connection.message);
		}
		return result;
	}
	
	
	
	@Override
	public void beforeStore(XPSData data,XConnection connection) {
		XPSChannel channel=(XPSChannel)data;
		// For source type 13 only, articles with update flag 1 or 3 get data flag 4 set and their
		// description analyzed against the channel.
		if(13==channel.sourceType)
		{
			XLog.getLog().debug("rss analyze desc ...");
			XDataArray<IXData> childs=channel.getChilds(2);
			if(childs!=null&&childs.size()>0)
			{
				for(IXData article:childs)
				{
					if(1==article.getUpdateFlag()
					 ||3==article.getUpdateFlag())
					{
						article.setDataFlag(4, true);
						{
							((XPSArticle)article).analyzeDesc(channel);
						}
					}
				}//end for
			}//end if childs
		}//end if rss type
	}

	@Override
	public void afterStore(XPSData data,XConnection connection) {
		XPSChannel channel=(XPSChannel)data;
		if(urlCache!=null)
		{//存储缓存信息
			urlCache.save(channel.guid);
		}
		// Children are sorted before icon download, so the scan below runs in sorted order.
		channel.sortChidls();
		
		if(13!=channel.sourceType)
		{
			//下载ICON
			downloadIcons(connection,channel.getChilds());
		} 
		
	}
	
	
	/**
	 * 下载icon
	 * @param connection
	 * @param childs
	 */
	private void downloadIcons(XConnection connection,List<IXData> childs)
	{
		
		// For each child needing an icon, the target is its cache folder plus cache file name plus
		// ".img"; on success only the "icon" field is saved. The loop stops at the first child
		// whose icon is non-empty and does not end in ":...".
		if(childs!=null&&childs.size()>0)
		{
			for(IXData child:childs)
			{
				XPSData xps=(XPSData)child;
				if(xps.needDownloadIcon())
				{
					StringBuilder filePath=new StringBuilder(128);
					
					filePath.append(XDataUtil.getDataCacheFdr(xps));
					
					filePath.append(XDataUtil.getDataCacheFileName(xps));
					
					filePath.append(".img");
					
					if(connection.downloadFile(xps.getIconUrl(), filePath.toString()))
					{
						xps.setIcon(filePath.toString());
						//保存到数据库
						XPSService.getInstance().getStore().saveDataFields(xps, "icon");
					}
				}//end if
				
				if(xps.getIcon()!=null&&xps.getIcon().length()>0&&
						!xps.getIcon().endsWith(":..."))
				{//icon已经下载
					break;
				}
			}//end for
		}//end if
	}//end method

	
	
	
}
