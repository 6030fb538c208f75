/*
 * Reacts to the photo pager. On a page change it binds the current item's title and date and shows
 * a one-based position such as 3/10. On a tap it either builds an XPSMedia from an article's media
 * link, when the channel's content type is 3, or launches the channel's child at that index.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.XPhotoPager;

final class PictureDataPagerListener implements XPhotoPager.PagerListener {

    final PictureActivity activity;

    PictureDataPagerListener(PictureActivity activity){
        this.activity = activity;
    }

    public final void onPageChanged(int index, IXDataItem item) {
        activity.pagerAdapter.setData(item);
        activity.pagerAdapter.bindTo(activity.titleView);
        activity.pagerAdapter.bindTo(activity.dateView);
        // orderView may be null, and then no position is shown.
        if (activity.orderView != null) {
            String strOrder = (index + 1) + "/"
                    + activity.photoPager.count();
            activity.orderView.setText(strOrder);
        }
    }

    public final void onClickPage(int index, IXDataItem item) {
        // The instanceof test runs first, so items that are not articles go straight to the else
        // branch; both branches require getData() to be an XPSChannel, or the cast throws.
        if ((item instanceof XPSArticle)
                && (3 == ((XPSChannel) activity.getData()).contentType)) {
            XPSArticle article = (XPSArticle) item;
            // Tapping an article with no media link does nothing.
            if (article.mediaLink != null && article.mediaLink.length() > 0) {
                XPSMedia media = new XPSMedia();
                media.title = article.title;
                media.setUrl(article.mediaLink);
                XPSDataIntent intent = new XPSDataIntent(
                        activity, media);
                activity.startActivityForResult(intent, 0);
            }
        } else {
            XPSDataIntent intent = XPSDataIntent.fromChild(activity,
                    (XPSChannel) activity.getData(), index);
            // fromChild may return null, in which case the tap is ignored.
            if (intent != null)
                intent.launch(activity);
        }
    }

}
