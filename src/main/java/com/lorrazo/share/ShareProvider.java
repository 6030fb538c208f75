/*
 * Base for one share: it holds the text, title, template, icon, extras and option state, plus the
 * context, callback and last error. ShareActivity fills it through the setters, ShareClickListener
 * asks canSend, and ShareTask calls submit off the UI thread; when submit returns false,
 * ShareActivity later reads getError to learn the outcome. Subclasses supply sending, retry
 * prompts, the OAuth URL and activity-result handling.
 */
package com.lorrazo.share;

import android.content.Context;
import android.content.Intent;

import com.lorrazo.xlib.util.XException;

import java.util.HashMap;

/**
 * 分享服务的基类
 */
public abstract class ShareProvider {
	private String text = null;
	private String title = null;
	private String template = null;
	private String iconResource = null;
	private String iconPath = null;
	private boolean checked = false;
	private HashMap<String,String> extras = null;
	protected Context context = null;
	public ShareCallback listener = null;
	/**
	 * Set by subclasses; code 0 or 65538 makes ShareActivity finish after an external step, while
	 * other codes are shown.
	 */
	protected XException error = null;
	
	/**
	 * 接收回调Activity传入的Intent
	 * @param intent
	 */
	public void onNewIntent(Intent intent){
		
	}
	
	/**
	 * 检查分享数据是否合法
	 */
	public boolean validate(ShareConfig it){
		return true;
	}
	
	/**
	 * 选项显示的Label资源ID，0表示不显示
	 */
	public int getLabelResId(){
		// The default 0 keeps ShareActivity's option checkbox hidden.
		return 0;
	}
	
	public final XException getError(){
		return this.error;
	}
	
	public abstract void onActivityResult( int requestCode, int resultCode, Intent data );
	
	public abstract boolean canSend();	
	
	/**
	 * 取得用于执行OAuth认证的URI
	 */
	public abstract String getAuthUrl();
	
	public final Context getContext(){
		return this.context;
	}
	
	public final void attach(Context context){
		this.context = context;
		// An existing listener is kept; only a context implementing ShareCallback fills an empty
		// one.
		if(this.listener == null && context instanceof ShareCallback){
			this.listener = (ShareCallback) context;
		}
	}
	
	public final String getTitle(){
		return this.title;
	}

	public final void setTitle(String title){
		this.title = title;
	}
	
	public final String getText(){
		return this.text;
	}
	
	public final void setText(String text){
		this.text = text;
	}

	public final String getTemplate(){
		return this.template;
	}

	public final void setTemplate(String template){
		this.template = template;
	}
	
	public final String getIconResource(){
		return this.iconResource;
	}
	
	public final void setIconResource(String resource){
		this.iconResource = resource;
	}
	
	public final void setIconPath(String path){
		this.iconPath = path;
	}
	
	public final boolean isChecked(){
		return this.checked;
	}
	
	public final void setChecked(boolean checked){
		this.checked = checked;
	}
	
	public final void setExtras(HashMap<String,String> values){
		this.extras = values;
	}
	
	/**
	 * Unlike attach, this always replaces the listener, null included.
	 */
	public final void setListener(ShareCallback listener){
		this.listener = listener;
	}
	
	/**
	 * 错误提供给用户进行重试
	 */
    public abstract void promptRetry();
    
    /**
     * 执行分享行为
     * 
     * @return true 分享完成，false 分享尚未完成，需等待外部回调
     * @throws XException 分享将要执行之前或执行过程中发生的错误
     */
	public abstract boolean submit() throws XException;
}
