package com.lorrazo.share.account;

import android.content.Context;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.IXDataSource;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareItem;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareService;
import com.lorrazo.share.ShareTarget;
import com.lorrazo.share.model.ShareData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.util.XException;

import java.util.List;

/**
 * 微博频道（sourceType 17）的数据源：链接为 sina:<id> 或 tencent:<id>，
 * 读取该帐号的资料（存入频道的innerProps）和微博；未登录时抛出XException.UNAUTHORIZED，由ListActivity提示登录
 */
public final class ShareDataSource implements IXDataSource {

	@Override
	public List<IXData> loadData(XPSData data, XConnection connection) throws XException {
		XPSChannel channel = (XPSChannel) data;
		Context context = XPSService.getInstance().getContext();

		// 按分享配置建立会话，恢复保存的登录信息
		ShareManager manager = new ShareManager();
		manager.loadConfig(context);
		// Null when no share config matches the channel ID, which is reported as UNKNOWN. A client
		// that exists but is not ready is reported as UNAUTHORIZED, so the list can prompt for
		// login.
		ShareTarget client = manager.getOrCreateClient(context, ShareManager.getChannelId(channel.link));
		if (client == null) {
			throw new XException(XException.UNKNOWN, "No share config for " + channel.link);
		}
		if (!client.isReady()) {
			throw new XException(XException.UNAUTHORIZED, "Share auth invalid.");
		}

		// Takes the text after the first ':', so "sina:123" gives "123". A link with no ':' is
		// used whole.
		String id = channel.link.substring(channel.link.indexOf(':') + 1);
		ShareService service = ShareManager.createAuthHandler(channel.link, context);
		ShareData account = service.login(id, null);
		channel.innerProps = account.innerProps;

		// status 1 刷新，大于1 读取更多（从最后一条之后）
		ShareItem item = new ShareItem();
		// A page of 1 or less means refresh (status 1). Higher pages load more.
		item.status = channel.getUpdatePage() > 1 ? channel.getUpdatePage() : 1;
		// item.id carries the page size: supportPages when it is positive, otherwise 20.
		item.id = channel.supportPages > 0 ? channel.supportPages : 20;
		// Only when loading more do the last loaded child's guid and pubDate mark where to
		// continue. On refresh, or with no children, both stay unset.
		XDataArray<IXData> childs = item.status > 1 ? channel.getChilds() : null;
		if (childs != null && childs.size() > 0) {
			XPSData last = (XPSData) childs.get(childs.size() - 1);
			item.content = last.guid;
			item.time = last.pubDate;
		}
		return service.listItemsFiltered(id, null, item);
	}

	@Override
	public void stop() {
	}

	@Override
	public void beforeStore(XPSData data, XConnection connection) {
	}

	@Override
	public void afterStore(XPSData data, XConnection connection) {
	}
}
