/*
 * Replaces a TextView's URL spans with clickable spans that open each link in WebActivity, passing
 * the link in an XPSChannel under the "x_data" extra.
 */
package com.lorrazo.xps.support;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xps.activity.WebActivity;

public final class LinkSpan extends ClickableSpan {
    private Context context;
    private String url;

    private LinkSpan(Context context, String url) { 
        this.context = context; 
        this.url = url; 
    } 
  
    /**
     * Starts WebActivity from the stored context, which must be able to start activities.
     */
    @Override 
    public final void onClick(View view) { 
        XPSChannel channel = new XPSChannel();
		channel.uiType = 8;
    	channel.link = url;
    	Intent intent = new Intent(context, WebActivity.class); 
        intent.putExtra("x_data", channel); 
        context.startActivity(intent); 
    } 
    
    /**
     * Only acts when the text is Spannable; the copied text is stripped of all spans, so
     * formatting spans other than URLs are dropped, and each URL range gets a LinkSpan with the
     * same start and end.
     */
    public static void applyLinkSpans(TextView tv) { 
        CharSequence text = tv.getText();
        if (text instanceof Spannable) { 
            int end = text.length(); 
            Spannable sp = (Spannable) text; 
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class); 
            SpannableStringBuilder style = new SpannableStringBuilder(text); 
            style.clearSpans();
            
            for (URLSpan span : urls) { 
                LinkSpan myURLSpan = new LinkSpan(tv.getContext(), span.getURL()); 
                style.setSpan(myURLSpan, sp.getSpanStart(span),    
                        sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } 
            
            tv.setText(style); 
        } 
    } 
}
