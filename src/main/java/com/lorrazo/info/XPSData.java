/*
 * Defines the abstract base for feed items such as channels, articles, adverts, groups, books and
 * media, holding their shared text fields, property sets, sequence number and icon state. The
 * default open and close toggle an opened flag and report begin and end to XPSStat. The icon pair
 * keeps a local path in mIcon and a remote address in mIconUrl, with a ":..." suffix marking a
 * download still pending. Attribute maps fill and read these fields, and isModified and equalData
 * compare and copy them between two instances. Subclasses supply media lists through getMedias and
 * setMedias, which checkMediasDownloaded relies on.
 */
package com.lorrazo.info;

import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.ui.IXDataItem;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The basic class of data
 */
public abstract class XPSData extends XDataImpl implements IXDataItem, Serializable {
	private static final long serialVersionUID = 1L;
	protected String mIcon = null;
	protected String mIconUrl = null;
	protected int mSeq = 0;	
	/**
	 * Set by both open overloads and cleared by close; isOpened reports it.
	 */
	protected boolean mOpened;
	
	public static final int DATA_CHANNEL = 1;
	public static final int DATA_ARTICLE = 2;
	public static final int DATA_ADVERT = 3;
	public static final int DATA_STATISTIC = 4;
	public static final int DATA_MEDIA = 5;
	public static final int DATA_BOOK = 6;
	public static final int DATA_FIELD = 7;
	public static final int DATA_GROUP = 8;

	public String title;
	public String guid;	
	public String link;
	public String summary;
	public Date pubDate;
	public JsonPropSet extProps = null;
	public JsonPropSet innerProps = null;
	
	@Override
	public String getTitle(){
		return title;
	}
	public boolean isOpened(){
		return mOpened;
	}
	
	/**
	 * Default behaviour: marks the item opened, reports the begin to XPSStat, calls the listener
	 * at once with 0 and returns the constant 2.
	 */
	public int open(int flags,XPSDataListener listener){
		mOpened = true;
		XPSStat.onDataBegin(this);
		if(listener != null)
			listener.dataDidFinish(0);
		return 2;
	}	
	/**
	 * open reference data 
	 * 
	 * @param dataId the id of data will to open
	 * @param flags open flags
	 * @param listener notified when the data is ready
	 * @return the open state
	 */
	public int open(int dataId,int flags,XPSDataListener listener){
		// Behaves exactly like the two-argument open; dataId and flags are not used here.
		mOpened = true;
		XPSStat.onDataBegin(this);
		if(listener != null)
			listener.dataDidFinish(0);
		return 2;
	}	
	public void close(){
		// Clears the flag and reports the end to XPSStat, pairing with the begin reported by open.
		mOpened = false;
		XPSStat.onDataEnd(this);
	}
	public static String typeName(int dataType){
		// Codes 5 and 6 both give "Media" and 8 gives "Global"; 4, 7 and any other code give
		// "Unknown".
		switch(dataType){
		case 1:
			return "Channel";
		case 2:
			return "Article";
		case 3:
			return "Advert";
		case 5:
			return "Media";
		case 6:
			return "Media";
		case 8:
			return "Global";
		default:
			return "Unknown";
		}
	}
	
	public int getDataTypeId(){
		// The first class that matches wins, so every subclass of XPSChannel, XPSForm included,
		// reports DATA_CHANNEL; anything matching none of the five classes reports DATA_MEDIA.
		return XPSChannel.class.isInstance(this) ? XPSData.DATA_CHANNEL :
			(XPSArticle.class.isInstance(this) ? XPSData.DATA_ARTICLE : 
				(XPSAdvert.class.isInstance(this) ? XPSData.DATA_ADVERT : 
					(XPSGroup.class.isInstance(this) ? XPSData.DATA_GROUP : 
						(XPSBook.class.isInstance(this) ? XPSData.DATA_BOOK : XPSData.DATA_MEDIA) ) ) );
	}
	@Override
	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

	public String getIconUrl() {
		return mIconUrl;
	}
	public boolean needDownloadIcon(){
		return mIconUrl != null && mIconUrl.length() > 0 && 
				(mIcon == null || mIcon.length() <= 0 || mIcon.endsWith(":..."));
	}
	/**
	 * whether icon need download
	 * @param checkFile whether should check existed
	 * @return true mean need download icon
	 */
	public boolean needDownloadIcon(boolean checkFile){
		// A URL shorter than five characters counts as none; with checkFile set, a local path
		// naming a file that does not exist also triggers a download.
		if(mIconUrl != null && mIconUrl.length() >= 5){			
			return (mIcon == null || mIcon.length() <= 0 || mIcon.endsWith(":...") || (checkFile && !new File(mIcon).exists()) );
		}
		return false;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public int getSeq() {
		return mSeq;
	}

	public void setSeq(int seq) {
		this.mSeq = seq;
	}
	
	/******************************
	 * the below methods should override in child classes
	 */
	@Override
	public int updateData(IXData data){
		return 0;
	}	
	public void onUpdateFinish(int result){
		
	}
	/**
	 * Only stored and returned here; nothing in this class calls it.
	 */
	private IXDataProcess dataProcess; 
	public IXDataProcess getDataProcess() {
		return dataProcess;
	}
	/**
	 * specify a data process to dispose
	 * @param p
	 */
	public void setDataProcess(IXDataProcess p){
		dataProcess = p;
	}
	//***********************************
    /**
     * 注意:　此方法只解析了(由getAttributes设置的)特定属性，如果还有其它属性，请务必在子类中重写
     * 当重写时请用：super.setAttributes(../)　以解析父类
     */
    @Override
	public void setAttributes(HashMap<String,String> attributes){
    	super.setAttributes(attributes);
    	// Integer.parseInt throws NumberFormatException when "seq" or "dataflags" is not numeric.
    	if(attributes.containsKey("seq"))
    		setSeq(Integer.parseInt(attributes.get("seq")));
    	if(attributes.containsKey("dataflags"))
    		setDataFlags(Integer.parseInt(attributes.get("dataflags")));
    	if(attributes.containsKey("icon")){
    		if(!attributes.containsKey("iconurl")){
    			mIcon = attributes.get("icon");
    			if(mIcon != null && mIcon.indexOf(':') > 0){
    				mIconUrl = mIcon;
    				mIcon = null;
    			}
    		}else{
	    		mIcon = attributes.get("icon");
	    		mIconUrl = attributes.get("iconurl");
    		}
    	}
    	else if(attributes.containsKey("iconurl"))
    		mIconUrl = attributes.get("iconurl");
    }
    /**
     * 注意:　此方法只设置了特定属性，如果还有其它属性，请务必在子类中重写
     * 当重写时请用：super.getAttributes(../)　以设置父类
     */
    @Override
	public void getAttributes(HashMap<String,String> attributes){    	
    	super.getAttributes(attributes);
    	// Only keys the caller already put in the map are filled, so the caller chooses which
    	// values to read; the stored value may be null.
    	if(attributes.containsKey("icon"))
    		attributes.put("icon", mIcon);
    	if(attributes.containsKey("iconurl"))
    		attributes.put("iconurl",mIconUrl);
    	if(attributes.containsKey("seq"))
    		attributes.put("seq",String.valueOf(mSeq));
    	if(attributes.containsKey("dataflags"))
    		attributes.put("dataflags",String.valueOf(mDataFlags));
    }
    @Override
    public String getDataType(){
    	String dt = super.getDataType();
    	// A type of four or more characters loses its first three, so "xyzItem" becomes "Item";
    	// shorter values and null are returned unchanged.
    	if(dt != null && dt.length()> 3)
    		return dt.substring(3);
    	return dt;
    }
    /**
     * search text
     * @param field the ext property to search in, null to search title and summary
     * @param text the text will to search
     */
    @Override
    public boolean searchText(String field,String text){
    	// Matching is case-sensitive; with no field, a hit in either title or summary counts.
    	if(field == null){
    		if((title != null && title.indexOf(text) >= 0) || ( summary!= null && summary.indexOf(text) >= 0))
    			return true;
    		return false;
    	}
    	// A named field is looked up only in extProps, never in title or summary.
    	if(extProps != null && extProps.hasAttribute(field))
    		return (extProps.getString(field).indexOf(text) >= 0);
    	return false;
    }
    public boolean isModified(XPSData otherData){
    	if(otherData == null)
    		return false;
		// Only the icon URL and pubDate are compared; the first check skips equals when both
		// references are identical, including both null.
		if( mIconUrl != otherData.getIconUrl() && 
				(mIconUrl == null || otherData.getIconUrl() == null || !mIconUrl.equals(otherData.getIconUrl())) )
    		return true;
    	else if(pubDate != otherData.pubDate){
    		if(pubDate == null || otherData.pubDate == null)
    			return true;
    		else if(!pubDate.equals(otherData.pubDate))
    			return true;
        }
    	return false;
    }
    protected void equalData(XPSData otherData,boolean skipInnerProp){
    	// A zero parent id in the source is not copied, so the current parent is kept.
    	if(otherData.getParentId() != 0)
    		setParentId(otherData.getParentId());
		setDataFlags(otherData.getDataFlags());
    	setSeq(otherData.getSeq());
    	this.title = otherData.title;
    	this.guid = otherData.guid;
    	this.link = otherData.link;
    	this.summary = otherData.summary;
    	// The same JsonPropSet object is then shared by both items, so later changes to it show in
    	// both.
    	this.extProps = otherData.extProps;
    	if(!skipInnerProp)
    		this.innerProps = otherData.innerProps;
		// The icon pair is copied only when the URLs differ, so a local icon already resolved for
		// the same URL is kept.
		if(mIconUrl != otherData.mIconUrl && (mIconUrl == null || !mIconUrl.equals(otherData.mIconUrl)) ){
			mIcon = otherData.mIcon;
    		mIconUrl = otherData.mIconUrl;
    	}
    }
    public XDataArray<XPSMedia> getMedias(int type){
    	return null;
    }
    public void setMedias(int type,List<XPSMedia> medias){
    	
    }

    /**
     * after check icon is download complete(means icon ext is correct):<br>
     * check all medias of this data, assign the local path to each media
     * and set the changed medias back to this data
     * @return true if any icon is download successed
     */
	public boolean checkMediasDownloaded() {
		int nDownloadCount = 0,j1,tp;
		String icon,iconTmp;
		XDataArray<XPSMedia> medias;
		// Media types 1, 2 and 3 are each fetched from the subclass; a null list is skipped.
		int[] types = new int[]{1,2,3};//all media types
		for(j1 = 0;j1< types.length;j1++){
			tp = types[j1];
			medias = getMedias(tp);
			if(medias !=null){
				//check medias icon's download state
				boolean bChanged = false;
				for(XPSMedia media1 : medias){
					icon = media1.getIcon();
					// Pending icons end in ":..."; dropping the last four characters gives the
					// local path, so "/c/p.jpg:..." becomes "/c/p.jpg" once that file exists.
					if(icon != null && icon.indexOf(":...") > 0){
						iconTmp = icon.substring(0,icon.length() - 4);
						if(new File(iconTmp).exists()){
							media1.setIcon(iconTmp);
							bChanged = true;
						}
					}
				}
				// The list is written back once per type that changed, and the counter counts
				// types, not individual media.
				if(bChanged)
				{
					setMedias(tp, medias);
					nDownloadCount++;
				}
			}
		}
		return nDownloadCount > 0 ? true : false;
	}

}
