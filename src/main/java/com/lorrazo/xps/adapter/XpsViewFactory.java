/*
 * Creates row views either from a layout resource or, when layoutId is 0, from a named template
 * through UiHelper. XpsBaseAdapter's setters write these fields, and a nonzero layout overrides
 * any template.
 */
package com.lorrazo.xps.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.xps.support.UiHelper;

public final class XpsViewFactory {
	
	LayoutInflater inflater;
	int layoutId;
	String templateId;
	String templateGroup;

	public XpsViewFactory(LayoutInflater inflater) {
		this.layoutId = 0;
		this.templateId = null;
		this.templateGroup = null;
		this.inflater = inflater;
	}

	public final View createView(ViewGroup parent) {
		if(layoutId == 0) {
			return UiHelper.obtain().inflateTemplate(inflater, templateId, templateGroup, parent);
		} else {
			// Passing false keeps the new row unattached; the parent only supplies layout params.
			return inflater.inflate(layoutId, parent, false);
		}
	}
	
}
