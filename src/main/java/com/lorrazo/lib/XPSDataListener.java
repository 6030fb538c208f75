/*
 * Callback for data loading results, plus int codes for flags, open modes and open outcomes.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

public interface XPSDataListener {
	
	static final int	FLAG_ALL = 0;
	static final int	FLAG_TEXT = 1;
	
	/**
	 * Values 0 to 3 overlap the FLAG_ and OPENED_ codes, so a bare number does not show its group.
	 */
	static final int OPEN_FLAG_AUTO = 0;
	static final int OPEN_FLAG_ONLINE = 1;
	static final int OPEN_FLAG_OFFLINE = 2;
	static final int OPEN_FLAG_UPDATE = 3;
	
	static final int OPENED_ASYNC = 1;
	static final int OPENED_OK = 2;
	
	
	void dataDidFinish(int dataState);
	void dataDidFail( XException e );
	
	
	public interface UpdatedListener extends XPSDataListener {
		void dataDidUpdated(boolean needFullRefresh);
	}
}
