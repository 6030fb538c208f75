package com.lorrazo.xlib.ui;

public class Res$id {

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
