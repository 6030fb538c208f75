package com.lorrazo.xlib.ui;

public class Res$drawable {

	public static int btn_edit_item_1=0;

	public static int btn_edit_item_2=0;
}
