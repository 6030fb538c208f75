/*
 * Builds a dialog whose date and time pickers are chosen by the letters of a SimpleDateFormat
 * pattern, and on OK formats the picked moment with that pattern for a ResultCallback. Button
 * presses are ignored until setCallback has been called.
 */
package com.lorrazo.xps.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.lorrazo.xps.base.ResultCallback;
import com.lorrazo.xps.support.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateTimeDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
	private String pattern;
	/**
	 * Sent as the first onResult argument; it stays 0 unless setDefaultType sets it.
	 */
	private int typeCode;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private ResultCallback callback;

	public DateTimeDialog(Context context, String pattern) {
		super(context);
		
		// A null or empty pattern falls back to date plus hours and minutes, so both pickers are
		// shown.
		if(pattern==null || pattern.length()<=0){
			pattern = "yyyy-MM-dd HH:mm";
		}
		this.pattern = pattern;
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		boolean hasDate = false;
		// Case matters: 'M' (month) adds the date picker while 'm' (minute) adds the time picker,
		// so "HH:mm" shows the time picker only.
		if(pattern.indexOf('y')>=0
				|| pattern.indexOf('M')>=0 
				|| pattern.indexOf('d')>=0){
			hasDate = true;
		}
		if(hasDate){
			datePicker = new DatePicker(context);
			ll.addView(datePicker, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		boolean hasTime = false;
		if(pattern.indexOf('H')>=0 || pattern.indexOf('m')>=0){
			hasTime = true;
		}
		if(hasTime){
			timePicker = new TimePicker(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin only separates the two pickers, so a lone time picker gets none.
			if(hasDate){
				params.leftMargin = UiHelper.obtain().dipToPx(10);
			}
			ll.addView(timePicker, params);
		}
		
		setView(ll);
		setButton(context.getText(android.R.string.ok), this);
		setButton2(context.getText(android.R.string.cancel), this);
	}

	public void setDefaultType()
	{
		this.typeCode = 4;
	}
	
	public void setCallback(ResultCallback callback){
		this.callback = callback;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if(null != callback){
			String time = null;
			// Any other button, such as cancel, reaches the callback with a null time.
			if(DialogInterface.BUTTON_POSITIVE == which){
				// Starts from the current moment, so fields without a picker, such as seconds,
				// keep their present values.
				Calendar c = Calendar.getInstance();
				if(null != datePicker){
					c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				}
				if(null != timePicker){
					c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				}
				time = new SimpleDateFormat(pattern).format(c.getTime());
			}
			callback.onResult(typeCode, which, time);
		}
			
	}
}
