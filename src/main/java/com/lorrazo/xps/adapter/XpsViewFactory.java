package com.lorrazo.xps.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.xps.support.UiHelper;

public final class XpsViewFactory {
	
	LayoutInflater inflater;
	int layoutId;
	String themeName;
	String colorName;

	public XpsViewFactory(LayoutInflater inflater) {
		this.layoutId = 0;
		this.themeName = null;
		this.colorName = null;
		this.inflater = inflater;
	}

	public final View createView(ViewGroup parent) {
		if(layoutId == 0) {
			return UiHelper.obtain().inflateTemplate(inflater, themeName, colorName, parent);
		} else {
			return inflater.inflate(layoutId, parent, false);
		}
	}
	
}
