package com.lorrazo.xlib.ui;

public class Res$string {

	public static int app_code=0;
	
	public static int text_yesterday=0;
	
	public static int text_beforeday=0;
	
	public static int code_version=0;
	
	public static int text_pull_refresh=0;

	public static int text_pull_refresh_release=0;
	
	public static int text_pull_refreshing=0;
}
