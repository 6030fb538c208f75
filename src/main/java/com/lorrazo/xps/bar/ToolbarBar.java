/*
 * Configures a toolbar of buttons from a skin and lets callers wire and toggle its buttons.
 * applySettings sets the background with a mask, optionally swaps the share and font size buttons,
 * and shows or hides each known button from a skin boolean. setButtonListeners gives one click
 * listener to every direct button child, setButtonEnabled enables or disables a button, fading an
 * image button's drawable when disabled, and findChildView looks up any child by id.
 */
package com.lorrazo.xps.bar;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.ActivityDelegate;
import com.lorrazo.xps.support.UiHelper;

/**
 * This class will be responsible for configuring and controlling a data
 * presentation block.
 */
public final class ToolbarBar extends BaseBar { 
	@Override
	public final void attach(ActivityDelegate refHost, View bodyView, View stubView) {
		// Only the base stub replacement and body assignment happen here.
		super.attach(refHost, bodyView, stubView);
	}

	/**
	 * This overriding method applies view layout parameters based on user settings.
	 * @param uiSettings Data can be retrieved by key-path.
	 * @param skin Data can be retrieved by key-path.
	 */
    @Override
	public final void applySettings(XAttributeSet uiSettings, XUiSkin skin) {
		super.applySettings(uiSettings, skin);

		View bodyView = getView();
		// The skin must not be null; a toolbarBackground container is preferred and background is
		// the fallback.
		XUiSkin container = skin.getContainer("toolbarBackground");
		if (container == null) {
			container = skin.getContainer("background");
		}
		if (container != null) {
			container.setBackgroundAndMask(bodyView, R.drawable.toolbarMask);
		}
		
		// swap the positions of the share and font size buttons
		if (skin.getBoolean("replaceFontShare", false)) {
			ViewGroup group = (ViewGroup) bodyView;
			View itemShare = group.findViewById(R.id.shareButton);
			View itemFont = group.findViewById(R.id.fontSizeButton);
			// Both buttons must be direct children of the body for indexOfChild to find them.
			int indexShare = group.indexOfChild(itemShare);
			int indexFont = group.indexOfChild(itemFont);
			// With share at 2 and font at 4, removing 4 and then 2 and adding font at 2 and share
			// at 4 leaves them swapped.
			group.removeViewAt(indexFont);
			group.removeViewAt(indexShare);
			group.addView(itemFont, indexShare);
			group.addView(itemShare, indexFont);
		}

		// A missing button is skipped; both previous and next follow leftRightButton, and the
		// settings button follows multiLangSwitch.
		View v = bodyView.findViewById(R.id.saveImageButton);
		if (v != null) {
			int state = skin.getBoolean("downloadImage")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}
		v = bodyView.findViewById(R.id.shareButton);
		if (v != null) {
			int state = skin.getBoolean("share")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}

		v = bodyView.findViewById(R.id.prevButton);
		if (v != null) {
			int state = skin.getBoolean("leftRightButton")? View.VISIBLE : View.GONE;
			v.setVisibility(state);			
		}
		v = bodyView.findViewById(R.id.nextButton);
		if (v != null) {
			int state = skin.getBoolean("leftRightButton")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}
		v = bodyView.findViewById(R.id.fontSizeButton);
		if (v != null) {
			int state = skin.getBoolean("adjustFontSize")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}
		v = bodyView.findViewById(R.id.favoriteButton);
		if (v != null) {
			int state = skin.getBoolean("favorites")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}
		v = bodyView.findViewById(R.id.settingsButton);
		if (v != null) {
			int state = skin.getBoolean("multiLangSwitch")? View.VISIBLE : View.GONE;
			v.setVisibility(state);
		}
    }
    
    /**
     * Only direct children get the listener; ImageButton is checked separately because it is an
     * ImageView, not a Button.
     */
    public final void setButtonListeners(View.OnClickListener callback) {
    	ViewGroup parent = (ViewGroup)this.view;
    	int total = parent.getChildCount();
    	for (int i = 0; i < total; i++) {
        	View child = parent.getChildAt(i);
        	if ((child instanceof ImageButton) || (child instanceof Button)) {
        		child.setOnClickListener(callback);
        	}
    	}
    }
    
    /**
     * Set 'enabled' state of any button on the bar
     * @param resId ID of a button view
     * @param enabled If true, this button turns 'enabled', otherwise 'disabled'
     */
    public final void setButtonEnabled(int resId, boolean enabled) {
    	View bv = this.view.findViewById(resId);
    	// Nothing is done when the button already has the requested state or the id is not found.
    	if ((bv != null) && (enabled != bv.isEnabled())) {
        	if (bv instanceof ImageView) {
        		ImageView iv = (ImageView)bv;
        		bv.setEnabled(enabled);
    			Drawable src = (Drawable) iv.getDrawable();
    			if (src != null) {
    				// mutate gives this view its own drawable state, so the filter does not reach
    				// other views sharing the same drawable.
    				src = src.mutate();
        			if (enabled) {
        				src.clearColorFilter();
        			} else {
        				// DST_OUT keeps the image where the filter colour is transparent, so alpha
        				// 168 leaves about a third of each pixel's alpha and the colour channels
        				// have no effect.
        				src.setColorFilter(Color.argb(168, 255, 75, 75), PorterDuff.Mode.DST_OUT);
        			}
        			iv.setImageDrawable(src);
    			}
        	} else {
        		// Views that are not ImageViews are enabled or disabled through UiHelper.
        		UiHelper.obtain().setButtonEnabled(bv, enabled);
        	}
    	}
    }

    public final View findChildView(int resId) {
    	// Searches the whole body tree, so the bar's view must already be set.
    	return this.view.findViewById(resId);
    }

}
