/*
 * Models a channel node in a content tree. It holds display, source and content type codes,
 * decides whether the channel's data is fetched through the service or read from the local store,
 * and loads, caches and counts its child items. open() works out an online or offline state and
 * the page to load, then either hands the channel to XPSService.updateData or loads children
 * locally through getChilds and notifies the listener at once. Children load lazily in
 * loadChildPage, which picks a store query from the data id, guid, source type and UI type.
 * onUpdateFinish sets the low bit of dirtyFlags, so the next getChilds reloads from the store.
 * setAttributes turns string attributes into the type codes, and getDataSource builds the source
 * class registered for sourceType.
 */
package com.lorrazo.info;

import com.lorrazo.lib.IXDataSource;
import com.lorrazo.lib.RssDataSource;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** 频道定义 */
public class XPSChannel extends XPSData implements IXDataWithChilds {
	private static final long serialVersionUID = 1L;

    public static final String GUID_HOME = "home";
    public static final String GUID_SETTING = "setting";
    public static final String GUID_ADVERT = "advert";
    //数据相关
    public static final int ID_ALL = 0;					// 所有的频道的根
    public static final int ID_ROOT = 1;				// 顶级标签默认编号
    public static final int ID_MORE = 18;				// 标签管理标签默认编号
    public static final int ID_BANNER = 19;				// 广告图片管理标签默认编号
    public static final int CUSTOM_FORM_ID = 20; 		// 自定义表单频道默认编号

    //数据来源类型
    public static final int SOURCE_TYPE_XPS = 11;		// 云平台及本地特殊的 频道
    public static final int SOURCE_TYPE_BOOKCASE = 12;	// 书柜
    public static final int SOURCE_TYPE_RSS = 13;		// RSS
    public static final int SOURCE_TYPE_ADVERT = 14;	// 广告
    public static final int SOURCE_TYPE_FAVORITES = 15;	// 收藏
    public static final int SOURCE_TYPE_FORM = 16;		// 自定义表单
    public static final int SOURCE_TYPE_WEIBO = 17;		// 微博


    //频道显示类型
    public static final int UITYPE_LIST = 1;
    public static final int UITYPE_GROUP_LIST = 2;
    public static final int UITYPE_SQUARES = 3;			// 九宫格
    public static final int UITYPE_GRID = 4;
    public static final int UITYPE_TOP_TAB = 5;			// 顶部Tab导航
    public static final int UITYPE_PICTURE = 6;
    public static final int UITYPE_COVERFLOW = 7;		// 文件列表
    public static final int UITYPE_WEB = 8;				// 网页view
    public static final int UITYPE_FORM = 9;			// 表单

    public static final int UITYPE_BOTTOM_TAB = 11;		// 底部Tab导航
    public static final int UITYPE_COLUMN_LIST = 22;	// 分击列表

    //频道内容类型
    public static final int CONTENT_TYPE_CHANNEL = 1;	// 频道内容
    public static final int CONTENT_TYPE_NEWS = 2;		// 文章
    public static final int CONTENT_TYPE_IMAGE = 3;		// 图片
    public static final int CONTENT_TYPE_VIDEO = 4;		// 视频
    public static final int CONTENT_TYPE_FORM = 5;		// 自定义表单
    public static final int CONTENT_TYPE_EBOOK = 6;		// 电子书
    public static final int CONTENT_TYPE_WEB = 7;		// 网页
    public static final int CONTENT_TYPE_WEIBO = 8;		// 微博
    public static final int CONTENT_TYPE_APP = 9;		// 应用包

    // 组合列表频道类型
    public static final int UITYPE_COMBO_VERTICAL = 20;	// 为水平类型和组合列表
    public static final int UITYPE_COMBO_HORIZONTAL = 21;// 水平排列

    // 频道应用类型
    public static final int UITYPE_SETTING = 10;		// 设置界面
    public static final int UITYPE_WP7 = 12;			// WP7风格显示方式

    public String bannerLink;				//广告栏链接地址
    public String commentUrl;
    public int interval;					//更新时间间隔
    public int supportPages;				//页面大小//是否支持分页
    public int forbidEnter;					//禁止访问
    public int isSecret;					//私密频道

    public Date lastDate; 					// 本地频道更新时间
    public Date dataTime;					// 客户端数据更新时间
    public Date updateTime;					// 客户端更新时间

	public int area;						//频道所在的区域编号
	public JsonPropSet uiParams;			//频道UI参数设置
    public JsonPropSet contentView;			//内容视图参数
    public String uiSkin;					//频道皮肤包id
    public String uiTemplate;				//频道UI模板包id

	public int uiType;						//界面显示样式定义
	public int sourceType;					//源类型定义
	public int iconType;					//图标类型定义
    public int contentType;					//内容类型

    private int updateState;
	protected int mChildCount;
	protected int mUnreadCount;
	protected XDataArray<IXData> mChilds = null; //子
	protected XDataArray<IXData> mBannerDatas = null;
	protected String mSearchKeyword;
	private int dirtyFlags;
    protected boolean mChildIsTmp = false;

    /**
     * Static registry keyed by source type. It is created lazily on the first registration and has
     * no synchronization. Registering the same source type again replaces the earlier class. While
     * it is null, getDataSource falls back to RssDataSource.
     */
    private static HashMap<Integer, Class<? extends IXDataSource>> dataSourceClasses = null;
    /**注册数据源类*/
    public static void registerDataSource(int sourceType, Class<? extends IXDataSource> dataSourceCls) {
        if (null == dataSourceClasses)
            dataSourceClasses = new HashMap<Integer, Class<? extends IXDataSource>>(2);
        dataSourceClasses.put(sourceType, dataSourceCls);
    }

	private void removeSecretChilds() {
		if(null == mChilds || mChilds.size() <=0) return;
		// Walks backwards so each removal leaves the indexes still to visit unchanged. Every child
		// is cast to XPSChannel, so a child of any other type would throw ClassCastException.
		for(int i = mChilds.size() - 1; i >=0;i--) {
			if(1==((XPSChannel)mChilds.get(i)).isSecret) {
				mChilds.remove(i);
			}
		}
	}

	public XPSChannel() {
		updateState = 0;
		dirtyFlags = 0;
		// Starts with id -9999 rather than 0, so loadChildPage does not take its id-0 root branch
		// for a fresh channel.
		setDataId(-9999);
	}

	public XPSChannel(int id) {
		updateState = 0;
		dirtyFlags = 0;
		setDataId(id);
	}

	/**获取搜索关键字*/
	public String getSearchKeyword() {
		return mSearchKeyword;
	}

	/**设置搜索关键字*/
	public void setSearchKeyword(String searchKeyword) {
		mSearchKeyword = searchKeyword;
	}


	// 覆盖XPSData下的相关操作

	@Override
	public int open(int state, XPSDataListener listener) {
		return open(state, 0, listener);
	}

	@Override
	public int open(int state, int page, XPSDataListener listener) {
		// State 0 means pick automatically: 1 when online, 2 when offline. State 2 stops fetching
		// through the link and skips icon caching. State 3 forces a refresh.
		if(0 == state) state = XPSService.getInstance().isOnline() ? 1 : 2;
		// Closing first pairs the stat end with the new begin and drops the stale child list.
		if(mOpened) close();
		updateState = 0;
		mOpened = true;
		XPSStat.onDataBegin(this);

        // With paging on, a page of 0 or less becomes 1; with supportPages 0, the page is forced
        // to 0. A negative supportPages leaves the page as given.
        if(supportPages > 0 && page <= 0) page = 1;
        else if(0 == supportPages) page = 0;
        setUpdatePage(page);
        // Flag 0x40 makes needUpdate skip the date comparison and report true for a cacheable
        // channel.
        if(3 == state) {
            setUpdateFlag(getUpdateFlag() | 0x40);
        }

        // Example: state 1, a channel with a link, not a local source type, gives fetch true.
        // Favorites, bookcase and form channels never fetch through the link, but any channel with
        // a data process still fetches.
        boolean fetch = 2 != state && canRefresh();
        if(fetch) {
            if(isLocalData()) fetch = false;
        }
        if(!fetch) fetch = null != getDataProcess();
		// Fetching also needs a forced state 3, a pending update, or a page past the first. So
		// page 2 of a fetchable channel always goes to the service.
		if(fetch && ((3 == state || needUpdate()) || page > 1)) {
            if(UITYPE_GROUP_LIST == uiType) setUpdateFlag(getUpdateFlag() | 0x10);
			XPSService.getInstance().updateData(this, listener);
		} else {
            // getChilds() loads mChilds; getChilds(1) then keeps only children whose data type id
            // is 1, the CONTENT_TYPE_CHANNEL value.
            getChilds();
            XDataArray<IXData> localDatas = getChilds(1);
			if(localDatas != null) {
                if(UITYPE_GROUP_LIST == uiType) {        //group list
                    // Iterates the whole mChilds list, not just the filtered one, and opens every
                    // child offline (state 2) with no listener.
                    for(IXData data : mChilds) {
                        XPSChannel channel = (XPSChannel) data;
                        channel.open(2, null);
                    }
                    setUpdateFlag(getUpdateFlag() | 0x10);
                }
                if(2 != state)
				    XPSService.getInstance().getDataCacheThread().cacheDataIcons(localDatas);
			}
			// On the local path the listener is called synchronously with 0. On the fetch path the
			// listener is passed to updateData instead.
			if(listener != null) listener.dataDidFinish(0);
		}
		return 1;
	}

	@Override
	public void close() {
		XPSStat.onDataEnd(this);
		mChilds = null;
		// Resetting updateState makes the next hasUpdate recompute instead of returning the old
		// answer.
		updateState = 0;
        setUpdatePage(0);
		mOpened = false;
	}

    //是否能缓存
    public boolean canCache() {
        boolean b;
        // Example: a link set, uiType 8 and uiParams with "cache" true gives true. The same
        // channel with no uiParams gives false. A channel without a link is never cacheable.
        if(link != null && link.length() > 0) {
            b = true;
            if(UITYPE_WEB == uiType) { //web view,需要设置缓存标志
                b = null != uiParams && uiParams.getBoolean("cache");
            }
        } else {
            b = false;
        }
		return b;
	}

	//返回true表示需要通过link更新的频道类型
	@Override
    public boolean canRefresh() {
		return canCache() || (bannerLink != null && bannerLink.length() > 0);
	}

	//返回true表示可增减删除自增频道
	public boolean canEdit() {
		return SOURCE_TYPE_FAVORITES == sourceType || SOURCE_TYPE_BOOKCASE == sourceType;
	}

	//本地类型数据
	public boolean isLocalData() {
        return SOURCE_TYPE_FAVORITES == sourceType
                || SOURCE_TYPE_BOOKCASE == sourceType
                || SOURCE_TYPE_FORM == sourceType;
	}

	//检测是否需要更新
	public boolean needUpdate() {
        // A data process that reports an update wins over every other check.
        if(null != getDataProcess() && getDataProcess().needUpdate()) return true;

		boolean b;
        if(!canRefresh()) return false;

		if(!canCache()) {
            // A refreshable but non-cacheable channel has a banner link only, so it asks the
            // banner channel stored under guid "_banner" instead.
            XPSChannel banner = getBannerChannel();
			b = null != banner &&  banner.needUpdate();
		} else if((0x40 != (getUpdateFlag() & 0x40))
                && (SOURCE_TYPE_WEIBO != sourceType) && (null != dataTime) && (null != pubDate)) {
			//更新时则用dataTime来比较
			b = dataTime.getTime() < pubDate.getTime();
        } else {
            b = true;
        }
		return b;

	}

	public boolean hasUpdate() {
		// updateState memoizes the answer: 0 unknown, 1 update, -1 none. It is reset by open,
		// close and clearChilds.
		if(updateState == 0) {
			if(!canRefresh()) { //不可刷新的 要去查找是否有子频道需要刷新
                if(needUpdate()) updateState = 1;
                else {
                    updateState = -1;
                    boolean b = hasUpdateFrom(getDataId());
                    updateState = b ? 1 : -1;
                }
            }
            else { //可刷新的频道 只用看自己的状态
                updateState = needUpdate() ? 1 : -1;
            }

        }
        return 1 == updateState;
	}

    /**获取某个父频道下的所有支持刷新的子频道的更新情况*/
	private boolean hasUpdateFrom(int parentId) {
        // Breadth-first walk over stored channels, with parents as the queue. It stops at the
        // first channel that needs an update. Only non-refreshable channels are queued, so their
        // subtrees are searched, while refreshable ones are judged by needUpdate alone. It returns
        // false when the store is closed.
        XStore store = XPSService.getInstance().getStore();
		if(!store.isOpen()) return false;
		boolean b = false;
        ArrayList<Integer> parents = new ArrayList<Integer>(4);
        parents.add(Integer.valueOf(parentId));
        XDataArray<IXData> categories = new XDataArray<IXData>();

        while(!b && parents.size() > 0) {
            store.loadDatas(XPSChannel.class, parents.get(0), categories);
            for(IXData data : categories) {
                XPSChannel channel = ((XPSChannel)data);
                if(channel.needUpdate()) {
                    b = true;
                    break;
                } else if(!channel.canRefresh()) {
                    parents.add(Integer.valueOf(channel.getDataId()));
                }
            }
            categories.clear();
            parents.remove(0);
        }
		return b;
	}

    //加载子频道
    private void loadChildPage(int page) {
        // Clears the dirty bit before loading, so the list loaded here counts as current. The
        // branch order matters: a channel matching several cases takes the first.
        dirtyFlags &= ~1;
        if(0 == getDataId()) {
            mChilds = new XDataArray<IXData>(8);
            XPSService.getInstance().getStore().loadDatas(XPSChannel.class, getDataId(), mChilds);
            mChilds.sortBySeq();
        } else if(GUID_HOME.equals(guid)) { // 首页频道
            mChilds = new XDataArray<IXData>(8);
            mChilds.addAll(XPSService.getInstance().getTopChannels());
            removeSecretChilds();
            mChilds.sortBySeq();
        } else if(SOURCE_TYPE_ADVERT == sourceType) { // 广告配置频道
            mChilds = new XDataArray<IXData>(8);
            XPSService.getInstance().getStore().loadDatas(XPSAdvert.class, getDataId(), mChilds);
        } else if(SOURCE_TYPE_BOOKCASE == sourceType) { // 书柜频道
            XPSBookcase bookcase = new XPSBookcase(this);
            bookcase.loadChilds();
            mChilds = bookcase.mChilds;
            // For the recent-reading area the order given by XPSBookcase is kept, not the seq
            // order.
            if(XPSBookcase.AREA_RECENT != area) mChilds.sortBySeq(); // 最近阅读: XPSBookRecent的顺序
        } else if(UITYPE_FORM == uiType) { // 自定义表单
            // This branch does not reset mChilds itself; only an XPSForm fills it, and otherwise
            // the current list stays.
            if(this instanceof XPSForm) {
                ((XPSForm)this).loadChilds();
            }
            if(null != mChilds) mChildCount = mChilds.size();
        } else if(!canCache() && !isLocalData()) { // 不可缓存的频道
            mChilds = new XDataArray<IXData>(8);
            XPSService.getInstance().getStore().loadDatas(XPSChannel.class, getDataId(), mChilds);
            removeSecretChilds();
            mChilds.sortBySeq();
        } else {
            // Article offset is supportPages times page. Example: supportPages 20 and page 2 give
            // offset 40; page 0 gives 0.
            int offset = page > 0 ? supportPages * page : 0;
            mChilds = new XDataArray<IXData>(32);
            XPSService.getInstance().getStore().loadDatas(XPSArticle.class, getDataId(), "description", offset, mChilds);
            mChilds.sortBySeq();
        }
    }

    @Override
    public synchronized XDataArray<IXData> getChilds() {
        // A set dirty bit discards the cached list, so the reload below reads the store again for
        // the current update page.
        if(1 == (dirtyFlags & 1))
            mChilds = null;
        if(mChilds == null) {
            loadChildPage(getUpdatePage());
            mChildCount = (mChilds != null) ? mChilds.size() : 0;
        }
        return mChilds;
    }

	@Override
	public XDataArray<IXData> getDeleteChilds() {
		// Cacheable channels reload page 0 on every call. Others return the current list, which
		// may be null.
		if(canCache()) loadChildPage(0);
		return mChilds;
	}

    //返回包含指定类型的子频道
    public XDataArray<IXData> getChilds(int contentType) {
        getChilds();
        // Returns a new filtered list, or null when there are no children or none match.
        if(mChilds != null && mChilds.size() > 0) {
            XDataArray<IXData> result = new XDataArray<IXData>();
            for(IXData data : mChilds) {
                if(contentType == ((XPSData)data).getDataTypeId())
                    result.add(data);
            }
            if(result.size() <= 0) return null;
            return result;
        }
        return null;
    }

	//清除子频道数据
	public void clearChilds() {
		updateState = 0;
		mChilds = null;
	}

	//排序
	public void sortChidls() {
		if(mChilds != null) mChilds.sortBySeq();
	}

	public void setChilds(List<? extends XPSData> childs) {
		// Clearing the dirty bit keeps the list given here from being dropped by the next
		// getChilds. The elements are copied into this channel's own array.
		dirtyFlags &= ~1;
		if(mChilds == null) {
			mChilds = new XDataArray<IXData>();
			mChilds.addAll(childs);
		} else {
			mChilds.clear();
			mChilds.addAll(childs);
		}
	}

    //更新子频道
	public int updateChilds(List<? extends IXData> childs) {
        int updateCount = 0;
        // Always reloads page 0 from the store before merging the incoming items.
        loadChildPage(0);
        if(null != childs || null != mChilds) {
            // For a later page the stored children are put ahead of the incoming ones, so
            // updateByGuid sees the full list.
            if(getUpdatePage() > 1) {
                int offset = (getUpdatePage() - 1) * supportPages;
                if(mChilds.size() < offset) mChilds.size();
                XDataArray<IXData> datas = new XDataArray<IXData>();
                datas.addAll(mChilds);
                datas.addAll(childs);
                childs = datas;
            }
            updateCount = mChilds.updateByGuid(childs);

            //设置未读数目
            int unreadCount = 0;
            // Counts children whose update flag is 1 or 3 and whose data flag 1 is not set.
            for(IXData data : mChilds) {
                if(3 != data.getUpdateFlag() && 1 != data.getUpdateFlag()) continue;
                if(!data.getDataFlag(1)) unreadCount++;
            }
            mChildCount = (mChilds != null) ? mChilds.size() : 0;
            mUnreadCount = unreadCount;
        }
		return updateCount;
	}

	@Override
	public int getChildCount() {
		// Order: the loaded list, then the stored count while it is positive and not dirty, then a
		// full load.
		if (mChilds != null)
			return mChilds.size();
		else if ((mChildCount > 0) && (1 != (dirtyFlags & 1)))
			return mChildCount;
		else {
			int count = 0;
			getChilds();
			if (mChilds != null)
				count = mChilds.size();
			// The list loaded only for counting is dropped again, so the count leaves no cached
			// list behind.
			mChilds = null;
			return count;
		}
	}

	/**设置子频道个数**/
	public void setChildCount(int count) { mChildCount = count; }

	public int getUnreadCount() { return mUnreadCount; }

	public void setUnreadCount(int count) { mUnreadCount = count; }

	@Override
	protected void equalData(XPSData data, boolean isUpdate) {
		super.equalData(data, isUpdate);
		XPSChannel src = (XPSChannel) data;

        commentUrl = src.commentUrl;
        bannerLink = src.bannerLink;
		pubDate = src.pubDate;
		lastDate = src.lastDate;
        isSecret = src.isSecret;
        supportPages = src.supportPages;
		interval = src.interval;
		area = src.area;
        uiParams = src.uiParams;

		uiSkin = src.uiSkin;
		uiTemplate = src.uiTemplate;
		uiType = src.uiType;
		sourceType = src.sourceType;
        contentType = src.contentType;
        iconType = src.iconType;
        forbidEnter = src.forbidEnter;
        contentView = src.contentView;
        // With isUpdate true, the local counters, client times, update flag and page survive; only
        // a full copy takes them.
        if (!isUpdate) {
			mChildCount = src.mChildCount;
			mUnreadCount = src.mChildCount;
			dataTime = src.dataTime;
			updateTime = src.updateTime;
            setUpdateFlag(src.getUpdateFlag());
            setUpdatePage(src.getUpdatePage());
		}
	}

	public void clone(XPSChannel src) {
		// Full copy, local state included.
		equalData(src, false);
	}

	/** 对比是否需要更新到最新时间, 是否需要重新获得图标*/
	@Override
	public int updateData(IXData newData) {
		int compare;

        XPSChannel data = ((XPSChannel)newData);
		// Result codes: 3 when lastDate changed (full copy) or pubDate changed (pubDate and seq
		// only), 4 when only seq changed, 0 otherwise. A null local lastDate always counts as
		// changed.
		if (lastDate == null || !lastDate.equals(data.lastDate)) {
			equalData(data, true);
			// The icon is cleared only when the new data carries a lastDate, so it will be fetched
			// again.
			if(data.lastDate != null) {
				setIcon(null);
			}
			compare = 3;
		} else if ((pubDate != data.pubDate) && ((pubDate == null) || !pubDate.equals(data.pubDate))) {
			pubDate = data.pubDate;
			setSeq(data.getSeq());
			compare = 3;
		} else if (getSeq() != data.getSeq()) {
			setSeq(data.getSeq());
			compare = 4;
		} else
			compare = 0;
		return compare;
	}

	/**对比频道推送信息**/
	public int updatePubDate(XPSChannel src) {
		int compare;
        if(null == src) return 0;

        String s = src.link;
        // Form content and favorites keep their own link, so a link from the source never counts
        // as a change for them.
        if(CONTENT_TYPE_FORM == contentType || SOURCE_TYPE_FAVORITES == sourceType) {
            s = link;
        }

        // Any change in pubDate, link or bannerLink copies all three plus isSecret and returns 3.
        // A change in isSecret alone also returns 3; otherwise 0, also for a null src.
        if (((pubDate != src.pubDate) && ((pubDate == null) || !pubDate.equals(src.pubDate))) ||
                ((link != s) && ((link == null) || (!link.equals(s)))) ||
                ((bannerLink != src.bannerLink) && ((bannerLink == null) || (!bannerLink.equals(src.bannerLink))))) {
			pubDate = src.pubDate;
            link = s;
            bannerLink = src.bannerLink;
            isSecret = src.isSecret;
			compare = 3;
		} else if (src.isSecret != isSecret) {
            isSecret = src.isSecret;
            compare = 3;
        } else
			compare = 0;
		return compare;
	}

	//更新子频道的属性
    @Override
    public void setAttributes(HashMap<String, String> attributes) {
        super.setAttributes(attributes);

        if(attributes.containsKey("text"))
            title = attributes.get("text");

        if(attributes.containsKey("childcount"))
            setChildCount(Integer.parseInt(attributes.get("childcount")));
        if(attributes.containsKey("unreadcount"))
            setUnreadCount(Integer.parseInt(attributes.get("unreadcount")));

        boolean favorites = false;
        if(attributes.containsKey("datatype")) {
            String type = attributes.get("datatype");
            // Example: "ebook3" gives contentType 6 and area 3. The prefix match is
            // case-sensitive, and an empty or non-numeric suffix throws NumberFormatException.
            if(type.startsWith("ebook")) {
                contentType = CONTENT_TYPE_EBOOK;
                area = Integer.parseInt(type.substring(5));
            } else if(type.equalsIgnoreCase("news")) {
                contentType = CONTENT_TYPE_NEWS;
            } else if(type.equalsIgnoreCase("img")) {
                contentType = CONTENT_TYPE_IMAGE;
            } else if(type.equalsIgnoreCase("video")) {
                contentType = CONTENT_TYPE_VIDEO;
            } else if(type.startsWith("form")) {
                // Example: "formabc" sets link to "abc", which updatePubDate then keeps for form
                // content.
                contentType = CONTENT_TYPE_FORM;
                link = type.substring(4);
            } else if(type.equalsIgnoreCase("webpage")) {
                contentType = CONTENT_TYPE_WEB;
            } else if(type.equalsIgnoreCase("favorites")) {
                contentType = CONTENT_TYPE_NEWS;
                favorites = true;
            } else if(type.equalsIgnoreCase("weibo")) {
                contentType = CONTENT_TYPE_WEIBO;
                sourceType = SOURCE_TYPE_WEIBO;
            } else if(type.equalsIgnoreCase("app")) {
                contentType = CONTENT_TYPE_APP;
            } else contentType = CONTENT_TYPE_CHANNEL;
        }
        // A content type still unset falls back to channel content.
        if(0 == contentType) contentType = CONTENT_TYPE_CHANNEL;

        // Normalization runs only when the attribute is present and the value is still below 11.
        // Raw 2 becomes RSS and raw 3 becomes form. Otherwise the type is chosen by the advert
        // guid, ebook content, favorites, and finally XPS. Values of 11 and up stay as they are.
        if(attributes.containsKey("sourcetype") && sourceType < SOURCE_TYPE_XPS) {
            if(2 == sourceType) {
                sourceType = SOURCE_TYPE_RSS;
            } else if(3 == sourceType) {
                sourceType = SOURCE_TYPE_FORM;
            } else if(GUID_ADVERT.equals(guid)) {
                sourceType = SOURCE_TYPE_ADVERT;
            } else if(CONTENT_TYPE_EBOOK == contentType) {
                sourceType = SOURCE_TYPE_BOOKCASE;
            } else if(favorites) {
                sourceType = SOURCE_TYPE_FAVORITES;
            } else {
                sourceType = SOURCE_TYPE_XPS;
            }
        }
        // A "type" attribute overrides area, including an area taken from an ebook suffix.
        String s = attributes.get("type");
        if(null != s) area = Integer.parseInt(s);

        s = attributes.get("uiparam");
        if(null != s) uiParams = JsonPropSet.getInstance(s);

        // With no link, a favorites channel is never cacheable, so open reads it locally.
        if(favorites) link = null;
    }

    @Override
    public void getAttributes(HashMap<String, String> attributes) {
        super.getAttributes(attributes);
        // Only keys the caller already put in are refreshed from the in-memory counters; no key is
        // added.
        if(attributes.containsKey("childcount"))
            attributes.put("childcount", String.valueOf(mChildCount));
        if(attributes.containsKey("unreadcount"))
            attributes.put("unreadcount", String.valueOf(mUnreadCount));
    }

	/**获得频道的缓存网址**/
	public String getCacheUrl() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("file://").append(XDataUtil.getDataCacheFdr(this))
				.append(XDataUtil.getDataCacheFileName(this)).append(
						File.separatorChar).append("index.htm");
		return sb.toString();
	}

    //获得广告栏所在的频道
	public XPSChannel getBannerChannel() {
        XPSChannel banner = new XPSChannel();
        banner.setDataId(0);
        // String.valueOf turns a null guid into "null_banner" instead of throwing.
        banner.guid = new StringBuilder(String.valueOf(guid)).append("_banner").toString();
        XPSService.getInstance().getStore().loadData(banner);
        // The id is preset to 0, so an id still 0 after the load means no stored banner; that case
        // returns null.
        if(0 == banner.getDataId()) banner = null;
        return banner;
	}

    //获得广告栏所在的数据
	public XDataArray<IXData> getBannerDatas() {
		// The banner children are cached once found. A missing banner leaves the field null, so
		// the lookup runs again on the next call.
		if (mBannerDatas == null) {
            XPSChannel banner = getBannerChannel();
			if(null != banner) mBannerDatas = banner.getChilds();
		}
		return mBannerDatas;
	}

	// 数据更新完毕后
    @Override
	public void onUpdateFinish(int resultType) {
		// Temporary child lists stay as they are; otherwise the next getChilds reloads from the
		// store.
		if(!mChildIsTmp)
            dirtyFlags |= 1;
	}

    /**获得频道所在的UI皮肤*/
    public XUiSkin getSkin() {
        XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin(this.uiSkin);
        return uiSkin;
    }

    /**获得频道所在的UI皮肤*/
    public XUiSkin getSkin(String name) {
        XUiSkin uiSkin = XPSService.getInstance().getConfig().getUiSkin(this.uiSkin);
        // Returns the named container of the channel's skin, or null when the skin is not found.
        return null != uiSkin ? uiSkin.getContainer(name) : null;
    }

    /***获得频道所在源的数据**/
    public IXDataSource getDataSource() {
        // Each call makes a new instance. Unregistered source types and reflection failures, which
        // are logged, both fall back to a new RssDataSource.
        if(null != dataSourceClasses) {
            Class<? extends IXDataSource> dsc = dataSourceClasses.get(Integer.valueOf(sourceType));
            if(null != dsc) {
                try {
                    return dsc.newInstance();
                } catch(Exception e) {
                    XLog.getLog().error("XPSChannel.getDataSource error: ", e);
                }
            }
        }
        return new RssDataSource();
    }
}
