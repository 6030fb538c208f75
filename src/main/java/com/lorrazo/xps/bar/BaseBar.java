package com.lorrazo.xps.bar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.base.ActivityDelegate;

/**
 * This class defines the abstract data presentation block, such as
 * header block and toolbar block.
 * Sub classes' objects are obtained by BarFactory based on view's tag.
 * And each objects will be used to manipulate corresponding view.
 */
public abstract class BaseBar {
	/**
	 * Visual body. It could be any view or view-group. 
	 */
	protected View view;

	/**
	 * Getter.
	 * @return Returns 'view' that is the visual body of this block.
	 */
	public final View getView() {
		return view;
	}

	/**
	 * This method takes care of simple 'visibility' handling.
	 * This method could be overridden by sub classes,
	 * otherwise the visibility of 'view' will be handled instead.
	 * <br/>Sub class is responsible for handling the nested children of 'view'.
	 * @param visibility One of View (e.g. android.view.View.INVISIBLE) constants
	 */
	public void setBarVisibility(int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * This method does some trivial initialization.
	 * <br/>This method could be overridden by sub classes,
	 * which must still call it.
	 * @param refHost Reference to Activity.
	 * @param bodyView Visual body of this block.
	 * @param stubView If it is a ViewStub, it will be replaced by bodyView.
	 */
	public void attach(ActivityDelegate refHost, View bodyView, View stubView) {
		view = bodyView;
		if (stubView != null) {
			if (stubView instanceof ViewStub) {
				ViewGroup parent = (ViewGroup) stubView.getParent();
				int stubIndex = parent.indexOfChild(stubView);
				parent.removeViewInLayout(stubView);
				parent.addView(bodyView, stubIndex);
			}
		}
	}

	/**
	 * This method could be overridden by sub classes,
	 * in order to configure 'view' from saved user settings.
	 * @param uiSettings Data can be retrieved by key-path.
	 * @param skin Data can be retrieved by key-path.
	 */
	public void applySettings(XAttributeSet uiSettings, XUiSkin skin) {
	}

	/**
	 * This method could be overridden by sub classes,
	 * in order to bind data to 'view', e.g. a specific piece of information stream.
	 * @param data Information Model instance
	 */
	public void bindData(XPSData data) {
	}
}
