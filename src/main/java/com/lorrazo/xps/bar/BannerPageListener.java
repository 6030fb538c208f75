/*
 * Reacts to page changes and taps in a FocusBanner's photo pager, reading the banner's fields
 * directly. On each page change it rebinds the title to the current item, shows or hides the link
 * icon, and restarts the auto-scroll timer. On a tap it opens the item's own link if it has one,
 * or else the channel child at the tapped position.
 */
package com.lorrazo.xps.bar;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.XPhotoPager;
import com.lorrazo.xps.R;
import com.lorrazo.xps.activity.XPSDataIntent;

final class BannerPageListener implements XPhotoPager.PagerListener {
    final FocusBanner banner;

    BannerPageListener(final FocusBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onPageChanged(int position, IXDataItem data) {
        // The shared XpsDataBind is reloaded with the new page's item, then written into the
        // banner's title view.
        banner.dataBind.setData(data);
        banner.dataBind.bindTo((TextView) banner.view.findViewById(R.id.title));

        if (banner.placeholder != null) {
            boolean hasLink;
            if (data instanceof XPSMedia) {
                XPSMedia media = (XPSMedia) data;
                hasLink = media.link != null && media.link.length() > 0;
            } else if (data instanceof XPSArticle) {
                XPSArticle article = (XPSArticle) data;
                hasLink = article.mediaLink != null && article.mediaLink.length() > 0;
            } else {
                hasLink = false;
            }
            // INVISIBLE rather than GONE keeps the icon's layout space, so the title does not
            // shift between pages with and without a link.
            banner.placeholder.setVisibility(
                    hasLink ? View.VISIBLE : View.INVISIBLE);
        }

        if (banner.autoScrollSeconds > 0 && banner.pager.count() > 1) {
            // Removing the pending task first leaves at most one queued, so every page change,
            // manual or automatic, restarts the full delay (for example 5 seconds gives 5000 ms).
            banner.getView().removeCallbacks(banner.autoScrollTask);
            banner.getView().postDelayed(banner.autoScrollTask, banner.autoScrollSeconds * 1000);
        }
    }

    @Override
    public final void onClickPage(int position, IXDataItem data) {
        if (data instanceof XPSMedia) {
            XPSMedia media = (XPSMedia) data;
            if (media.link != null && media.link.length() > 0) {
                XPSDataIntent intent = XPSDataIntent.fromData(
                        banner.activity.getActivity(), media);
                if (intent != null) {
                    intent.launch(banner.activity.getActivity());
                }
            }
            // A media item without a link opens nothing and never falls through to the channel.
            return;
        } else if (data instanceof XPSArticle) {
            XPSArticle a = (XPSArticle) data;
            if (a.mediaLink != null && a.mediaLink.length() > 0) {
                // The article's media link is wrapped in a temporary XPSMedia carrying the article
                // title, so the same fromData path can launch it.
                XPSMedia media = new XPSMedia();
                media.title = a.title;
                media.setUrl(a.mediaLink);
                XPSDataIntent intent = XPSDataIntent.fromData(
                        banner.activity.getActivity(), media);
                if (intent != null) {
                    intent.launch(banner.activity.getActivity());
                }
                return;
            } else if (a.extProps != null && "1".equals(a.extProps.getString("cannotopen"))) {
                return;
            }
        }
        // Reached for other item types and for linkless articles; with no bound channel the tap
        // does nothing.
        if (banner.channel != null) {
            XPSDataIntent intent = XPSDataIntent.fromChild(
                    banner.activity.getActivity(), banner.channel, position);
            if (intent != null) {
                intent.launch(banner.activity.getActivity());
            }
        }
    }
}
