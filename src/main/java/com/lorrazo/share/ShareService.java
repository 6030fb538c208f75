/*
 * Every call may throw XException; some use the current login, others take an explicit token and
 * secret. ShareTask gets an instance from ShareManager.createAuthHandler and calls post and repost
 * with an article's GUID and the typed text.
 */
package com.lorrazo.share;

import com.lorrazo.share.model.ShareData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.util.XException;

import java.util.List;

/**
 * 管理和用户相关的其它授权操作
 * 例如获取用户信息，获取好友等信息
 */
public interface ShareService { 
	/**
	 * 返回当前登录的用户
	 */
	ShareData getAccount() throws XException;
	
	/**
	 * 使用给定用户信息登录，返回用户资料
	 */
	ShareData login( String token, String secret) throws XException;
	 
	/**
	 * 返回动态信息列表
	 */
	List<IXData> listItems( ShareItem param ) throws XException;
	
	/**
	 * 使用给定验证信息返回动态信息列表
	 */
	List<IXData> listItemsFiltered( String token, String secret, ShareItem param) throws XException;
	
	int[] getCounts( String count ) throws XException;
	
	List<IXData> listFriends( String token , String secret) throws XException;

	List<IXData> listGroups( String token, String secret) throws XException; 
	
	/**
	 * Post Message.
	 */
	String post(String id, String msg) throws XException;

	/**
	 * Repost Message.
	 */
	String repost(String id,  String msg) throws XException;
}
