package com.lorrazo.push.xmpp;

import com.lorrazo.push.service.DataService;
import com.lorrazo.push.util.LoggerFactory;

/**
 * XMPP连接类型的数据服务: 连接类型设置不是HTTP时启动.
 * 没有XMPP连接, 只记录状态; 消息由HTTP服务接收.
 */
public class XmppDataService extends DataService {

	/**
	 * Both callbacks only log. There is no connection here to open or close.
	 */
	@Override
	public void onNetworkState(boolean connected) {
		LoggerFactory.getLog().debug("XmppDataService.onNetworkState: " + connected);
	}

	@Override
	public void reconnect() {
		LoggerFactory.getLog().debug("XmppDataService.reconnect");
	}
}
