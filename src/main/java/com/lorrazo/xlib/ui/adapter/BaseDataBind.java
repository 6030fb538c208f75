/*
 * Default binder whose methods do nothing and return false to mean nothing was bound; subclasses
 * override them to put data into text or image views.
 */
package com.lorrazo.xlib.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.util.XDownloadListener;

public class BaseDataBind {

	public void setData(Object data) {
	}
	
	public boolean bindTo(TextView textView) {
		return false;
	}
	
	public boolean bindTo(ImageView imageView) {
		return false;
	}
	
	public boolean bindTo(ImageView imageView, XDownloadListener bindProgressListener) {
		return false;
	}

}
