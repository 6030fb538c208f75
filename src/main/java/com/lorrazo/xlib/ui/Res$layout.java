package com.lorrazo.xlib.ui;

public class Res$layout {

	public static int list_item_edit=0;
	
	public static int pull_refresh=0;
}
