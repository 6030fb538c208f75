/*
 * Shows a dialog that hosts a SignView drawing area, filled into the sign_container layout. Its
 * nav bar has a save button handled by SignatureButtonListener. The save path given to the
 * constructor is kept in a package-visible field next to signView. This class never reads it
 * itself.
 */
package com.lorrazo.xps.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.lorrazo.xps.R;
import com.lorrazo.xps.base.CallbackDialog;

public final class SignatureDialog extends CallbackDialog {

	SignView signView;
	String savePath;
	public SignatureDialog(Context context, String savePath) {
		super(context);
		this.savePath = savePath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_dialog);
		
		// The view is built in onCreate, after setContentView, because it is added to the
		// sign_container found in that layout.
		signView = new SignView(this, getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		((ViewGroup)findViewById(R.id.sign_container)).addView(signView, params);
		
		resetNavBar();
		getNavBar().setTitle(getContext().getResources().getString(R.string.sign_title));
		getNavBar().setRightButton(getContext().getResources().getString(R.string.save), 0);
		// Clicks on the save button go to SignatureButtonListener, which is given this dialog.
		getNavBar().setRightButtonListener(new SignatureButtonListener(this));
	}
	
}
