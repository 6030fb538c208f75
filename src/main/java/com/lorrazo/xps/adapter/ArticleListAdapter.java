/*
 * List cell renderer for articles. After base binding, it fills the article and source icons from
 * media guids "this" and "source", author, source and comment count from extProps, and the summary
 * line's visibility. When an icon still needs downloading, it asks the service to cache the
 * article's icons with this adapter as listener. downloadFinish then refreshes the list, and
 * isListenerValid reports whether the list is still attached.
 */
package com.lorrazo.xps.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDownloadListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.R;
import com.lorrazo.xps.support.LinkSpan;

public final class ArticleListAdapter extends CellRenderer implements XDownloadListener {

	/**
	 * Used only to tell whether download callbacks still have a live list.
	 */
	ListView listView;
	
	public ArticleListAdapter(Context context, XAttributeSet attSet,
			XUiSkin cellSkin, ListView listView) {
		super(context, attSet, cellSkin);
		setItemLayout(R.layout.articleListItem);
		this.listView = listView;
	}
	
	@Override
	protected void bindData(XpsItemViewHolder holder, IXData xdata) {
		super.bindData(holder, xdata);
		
		XPSArticle article = (XPSArticle) xdata;
		// Link spans are applied to the title text set by the base binding.
		LinkSpan.applyLinkSpans(holder.titleText);
		
		boolean needIcon = false;
		XDataArray<XPSMedia> medias = article.getMedias(1);
		
		// icon
		ImageView ivIcon1 = (ImageView)holder.convertView.findViewById(R.id.articleIcon);
		// Each view lookup may return null, since the item layout may omit it; a missing media
		// entry hides the view.
		if (ivIcon1 != null) {
			XPSMedia icon = (medias == null ? null : medias.findByGuid("this"));
			if (icon != null) {
				dataBind.bindIconUrl(ivIcon1, icon.getIcon(), icon.needDownloadIcon());
				needIcon = icon.needDownloadIcon();
			} else {
				ivIcon1.setVisibility(View.GONE);
			}
		}
		// source
		ImageView ivIcon2 = (ImageView)holder.convertView.findViewById(R.id.sourceIcon);
		if (ivIcon2 != null) {
			XPSMedia icon = (medias == null ? null : medias.findByGuid("source"));
			if (icon != null) {
				dataBind.bindIconUrl(ivIcon2, icon.getIcon(), icon.needDownloadIcon());
				if (icon.needDownloadIcon())
					needIcon = true;
			} else {
				ivIcon2.setVisibility(View.GONE);
			}
		}
		
		// A single cache request covers the case where either icon still needs downloading.
		if (needIcon) {
			XPSService.getInstance().cacheDataIcon(article, this);
		}
		
		// extra properties
		XAttributeSet extProps = article.extProps;		
		// author
		TextView tv = (TextView)holder.convertView.findViewById(R.id.authorText);
		if (tv != null) tv.setText(article.author);
		// source
		tv = (TextView)holder.convertView.findViewById(R.id.sourceText);
		// extProps is dereferenced without a null check.
		if (tv != null) tv.setText(extProps.getString("source"));
		// comment_count
		tv = (TextView)holder.convertView.findViewById(R.id.commentCountText);
		if (tv != null) tv.setText(extProps.getString("comment_count"));
		// line
		View v = holder.convertView.findViewById(R.id.summaryLine);
		// The summary line is shown, with link spans, only when the summary text is non-empty.
		if (v != null) {
			tv = holder.summaryText;
			if (tv.getText().length() > 0) {
				LinkSpan.applyLinkSpans(tv);		
				v.setVisibility(View.VISIBLE);
			}
			else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean isListenerValid() {		
		// True only while the list view still has a parent.
		return (listView.getParent() != null);
	}

	@Override
	public void downloadFail(Object target, XException e) {
		
	}

	@Override
	public void downloadFinish(Object target) {
		// refresh listView only
		notifyDataSetChanged();
	}

}
