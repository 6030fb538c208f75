/*
 * Input filter that caps text at 140 characters and shows the remaining count in the activity's
 * counter.
 */
package com.lorrazo.share;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 用于过滤以及计算输入字符数量
 * 
 */
final class CharLimitFilter implements InputFilter {

	final ShareActivity activity;

	private int maxLength;
		
	public CharLimitFilter(ShareActivity activity){
		this.activity = activity; 
		this.maxLength = 140;
	}

	public final CharSequence filter(final CharSequence src, final int start, final int end,
						 final Spanned dst, final int dstart, final int dend) { 
			
		// Room for the insertion is 140 minus the text outside the replaced range; 135 chars with
		// 5 replaced gives 10.
		int keep = this.maxLength - (dst.length() - (dend - dstart));
		
		int lefter = keep - src.length();
		if(lefter>0){
			this.activity.counter.setText( String.valueOf( lefter ) );
		}else{
			this.activity.counter.setText( "0" );
		}
		// Returning null keeps the input whole, returning "" rejects it, and anything else
		// truncates it to fit.
		return keep <= 0 ? "" : (keep >= end - start ? null : src.subSequence(start, start + keep));
	}
}
