/*
 * Holds resource IDs that are looked up by name at run time instead of through a generated R
 * class, so the library can use layouts, views, drawables and strings defined by the host app.
 * init must run before any field is read. Until then every ID is 0, and any name the app does not
 * define also stays 0, because getIdentifier returns 0 when nothing matches.
 */
package com.lorrazo.xlib.ui;

import android.content.Context;
import android.content.res.Resources;

public class Res {
	/**
	 * 进入应用前台时广播
	 */
	public static String ACTION_TO_FOREGROUND="com.lorrazo.xlib.TO_FOREGROUND";
	
	/**
	 * 客户端配置文件更新时广播
	 */
	public static String ACTION_CONFIG_UPDATED="com.lorrazo.xlib.CONFIG_UPDATED";
	
	/**
	 * 按名称解析应用资源ID
	 * @param context
	 */
	public static void init(Context context){
		// IDs are resolved against the package of the given context, so each named resource must
		// exist in that app.
		Resources res=context.getResources();
		String pkg=context.getPackageName();
		
		Res.id.btnDelete=res.getIdentifier("btnDelete", "id", pkg);
        Res.id.btnEdit=res.getIdentifier("btnEdit", "id", pkg);
        Res.id.ivDrag=res.getIdentifier("ivDrag", "id", pkg);
        Res.id.tvEmpty=res.getIdentifier("tvEmpty", "id", pkg);
        Res.id.vsContent=res.getIdentifier("vsContent", "id", pkg);
        Res.id.ivArrow=res.getIdentifier("ivArrow", "id", pkg);
        Res.id.pbLoading=res.getIdentifier("pbLoading", "id", pkg);
        Res.id.tvTitle=res.getIdentifier("tvTitle", "id", pkg);
        Res.id.tvDate=res.getIdentifier("tvDate", "id", pkg);
        
        Res.drawable.btn_edit_item_1=res.getIdentifier("btn_edit_item_1", "drawable", pkg);
        Res.drawable.btn_edit_item_2=res.getIdentifier("btn_edit_item_2", "drawable", pkg);
        
        Res.layout.list_item_edit=res.getIdentifier("list_item_edit", "layout", pkg);
        Res.layout.pull_refresh=res.getIdentifier("pull_refresh", "layout", pkg);
        
        // app_code and code_version hold string resource IDs, not the string values; callers still
        // need getString to read them.
        Res.string.app_code=res.getIdentifier("app_code", "string", pkg);
        Res.string.text_yesterday=res.getIdentifier("text_yesterday", "string", pkg);
        Res.string.text_beforeday=res.getIdentifier("text_beforeday", "string", pkg);
        Res.string.code_version=res.getIdentifier("code_version", "string", pkg);
        Res.string.text_pull_refresh=res.getIdentifier("text_pull_refresh", "string", pkg);
        Res.string.text_pull_refresh_release=res.getIdentifier("text_pull_refresh_release", "string", pkg);
        Res.string.text_pull_refreshing=res.getIdentifier("text_pull_refreshing", "string", pkg);
	}

	/**
	 * The nested classes mirror the shape of R.id, R.drawable, R.layout and R.string, so callers
	 * can write, for example, Res.id.tvTitle just as they would with generated IDs.
	 */
	public static class id {

		public static int btnDelete=0;

		public static int btnEdit=0;

		public static int ivDrag=0;
	
		public static int tvEmpty=0;
	
		public static int vsContent=0;
	
		public static int ivArrow=0;
	
		public static int pbLoading=0;
	
		public static int tvTitle=0;
	
		public static int tvDate=0;
	}

	public static class drawable {

		public static int btn_edit_item_1=0;

		public static int btn_edit_item_2=0;
	}

	public static class layout {

		public static int list_item_edit=0;
	
		public static int pull_refresh=0;
	}

	public static class string {

		public static int app_code=0;
	
		public static int text_yesterday=0;
	
		public static int text_beforeday=0;
	
		public static int code_version=0;
	
		public static int text_pull_refresh=0;

		public static int text_pull_refresh_release=0;
	
		public static int text_pull_refreshing=0;
	}
}
