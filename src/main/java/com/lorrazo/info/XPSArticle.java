/*
 * Article record stored through XPSService's store, with its media lists kept as JSON arrays in
 * mediaProps, keyed by the type number. The description is loaded lazily from the store. open
 * marks the article read and decides whether content must be downloaded, and updateData merges in
 * newer server copies. Favorites are separate copies in the favorites channel, matched by guid:
 * addToFavorite copies the stored columns into a new record, and isFavorite and removeFavorite
 * look that copy up again.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XHtmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文章 */
public class XPSArticle extends XPSData {
	private static final long serialVersionUID = 1L;

	public String description;
	public String author;
	public String mediaLink;
	public String updateId;
	public JsonPropSet mediaProps;			//媒体: {"1":[图标], "2":[广告栏], "3":[内容图片]}

	/** 列表装载时不读取描述, 用到时再装载 */
	public String getDescription() {
		// Only a record with a positive data id is fetched, so an unsaved article with no
		// description keeps returning null.
		if(description == null && getDataId() > 0)
			XPSService.getInstance().getStore().loadData(this, "description");
		return description;
	}

	public boolean isUnread() {
		return !getDataFlag(1);
	}

	@Override
	public int open(int state, XPSDataListener listener) {
		// State 0 becomes 1 when online and 2 when offline. State 3 clears flag 2 so the content
		// is fetched again, and state 2 never fetches. The method returns 1 after handing the
		// listener to updateData, or 2 after calling dataDidFinish(0) itself.
		if(0 == state) state = XPSService.getInstance().isOnline() ? 1 : 2;
		mOpened = true;
		XPSStat.onDataBegin(this);
		// The read flag is saved at once, writing only the dataflags column.
		if(isUnread()) {
			setDataFlag(1, true);
			XPSService.getInstance().getStore().saveDataFields(this, "dataflags");
		}
		if(3 == state) setDataFlag(2, false);
		if(2 != state && !getDataFlag(2)) {		//未缓存, 下载内容图片
			XPSService.getInstance().updateData(this, listener);
			return 1;
		}
		if(listener != null) listener.dataDidFinish(0);
		return 2;
	}

	/** 更新号或发布时间变化时更新全部属性 */
	@Override
	public int updateData(IXData newData) {
		XPSArticle data = (XPSArticle) newData;
		// Two strings count as different when they are not the same reference and the first is
		// null or equals fails, so null against null is unchanged and null against a value is a
		// change. A changed updateId or pubDate copies every field and returns 3. Otherwise only a
		// changed sequence is copied, returning 4, and 0 means nothing changed.
		if((updateId != data.updateId && (updateId == null || !updateId.equals(data.updateId)))
				|| (pubDate != data.pubDate && (pubDate == null || !pubDate.equals(data.pubDate)))) {
			equalData(data, true);
			pubDate = data.pubDate;
			description = data.description;
			author = data.author;
			mediaLink = data.mediaLink;
			updateId = data.updateId;
			mediaProps = data.mediaProps;
			return 3;
		} else if(getSeq() != data.getSeq()) {
			setSeq(data.getSeq());
			return 4;
		}
		return 0;
	}

	@Override
	public XDataArray<XPSMedia> getMedias(int type) {
		// A missing mediaProps or a missing key gives null, not an empty array.
		ArrayList<HashMap<String, String>> list = mediaProps == null ? null : mediaProps.getHashMapArray(String.valueOf(type));
		if(list == null) return null;
		XDataArray<XPSMedia> medias = new XDataArray<XPSMedia>(list.size());
		for(HashMap<String, String> attrs : list) {
			XPSMedia media = new XPSMedia();
			media.setAttributes(attrs);
			medias.add(media);
		}
		return medias;
	}

	@Override
	public void setMedias(int type, List<XPSMedia> medias) {
		JSONArray array = new JSONArray();
		for(XPSMedia media : medias) {
			HashMap<String, String> attrs = new HashMap<String, String>();
			// The five keys are seeded with null before getAttributes runs, and any still null
			// afterwards are removed, so null attributes never reach the JSON object.
			for(String key : new String[] {"guid", "title", "link", "icon", "iconurl"}) attrs.put(key, null);
			media.getAttributes(attrs);
			attrs.values().removeAll(Collections.singleton((String) null));
			array.put(new JSONObject(attrs));
		}
		// mediaProps is created on the first write.
		if(mediaProps == null) mediaProps = new JsonPropSet(new JSONObject());
		mediaProps.setAttribute(String.valueOf(type), array);
	}

	public XDataArray<XPSMedia> getContentMedias() {
		return getMedias(3);
	}

	/** RSS文章: 描述中的图片作为内容图片和图标, 纯文本作为摘要 */
	public void analyzeDesc(XPSChannel channel) {
		if(description == null) return;
		XHtmlParser parser = new XHtmlParser();
		parser.parseHtml(description);
		// Each image URL found in the description becomes a type-3 medium whose guid and icon URL
		// are that URL. The first one also becomes the article's icon unless it already has one.
		if(parser.imageUrls.size() > 0) {
			ArrayList<XPSMedia> medias = new ArrayList<XPSMedia>(parser.imageUrls.size());
			for(String url : parser.imageUrls) {
				XPSMedia media = new XPSMedia();
				media.guid = url;
				media.setIconUrl(url);
				medias.add(media);
			}
			setMedias(3, medias);
			if(mIconUrl == null) mIconUrl = parser.imageUrls.get(0);
		}
		// A summary is derived only when none exists, from the description's plain text via
		// getPlainText with 100.
		if(summary == null || summary.length() <= 0)
			summary = parser.getPlainText(description, 100);
	}

	/** 收藏频道中的副本 */
	private XPSArticle getFavorite() {
		// The lookup copy carries only the favorites parent id and this guid; a data id of 0 after
		// loadData is read as no favorite by isFavorite and removeFavorite.
		XPSArticle fav = new XPSArticle();
		fav.setParentId(XPSService.getInstance().getFavoritesChannelId());
		fav.guid = guid;
		XPSService.getInstance().getStore().loadData(fav);
		return fav;
	}

	public boolean isFavorite() {
		return getFavorite().getDataId() != 0;
	}

	public void addToFavorite() {
		XStore store = XPSService.getInstance().getStore();
		// Called only so that the description is loaded before the attributes are copied.
		getDescription();
		HashMap<String, String> attrs = new HashMap<String, String>();
		// The map starts with the table's columns, and this article's attributes are then read
		// into it before being copied into the new record.
		store.getColumns(store.getTable(this), attrs);
		getAttributes(attrs);
		XPSArticle fav = new XPSArticle();
		fav.setAttributes(attrs);
		// The copy gets data id -1 and the favorites channel as its parent before being saved with
		// FLAG_NEW, so it does not keep this article's id.
		fav.setDataId(-1);
		fav.setParentId(XPSService.getInstance().getFavoritesChannelId());
		store.saveData(fav, XStore.FLAG_NEW);
	}

	public void removeFavorite() {
		XPSArticle fav = getFavorite();
		if(fav.getDataId() != 0) fav.remove();
	}

	public boolean remove() {
		// Success is a deleteData result of 0.
		return 0 == XPSService.getInstance().getStore().deleteData(this);
	}
}
