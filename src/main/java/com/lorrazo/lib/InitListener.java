/*
 * Service listener tied to an XPSService that ignores both completion and failure.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/** 服务初始化监听 */
class InitListener implements ServiceListener {
	final XPSService service;

	InitListener(XPSService service) {
		this.service = service;
	}

	public void dataDidFinish(int dataState) {
	}

	public void dataDidFail(XException e) {
	}
}
