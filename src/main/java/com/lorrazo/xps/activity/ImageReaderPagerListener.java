/*
 * Keeps the image reader's state and labels in step with its photo pager. Each page change records
 * the index, rebinds the title and updates a one-based counter. Page taps can toggle the toolbar.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.XPhotoPager;

final class ImageReaderPagerListener implements XPhotoPager.PagerListener {
    final ImageReader reader;

    ImageReaderPagerListener(ImageReader reader) {
        this.reader = reader;
    }

    public final void onPageChanged(int page, IXDataItem item) {
        reader.currentIndex = page;
        // In article mode currentData keeps its value; otherwise it follows the item now shown.
        if (!reader.articleMode)
            reader.currentData = (XPSData) item;
        reader.dataBinder.setData(item);
        reader.dataBinder.bindTo(reader.titleView);
        if (reader.indexView != null) {
            // Page 0 of 5 shows as "1/5".
            String caption = String.valueOf(((page + 1)) + "/" + reader.photoPager.count());
            reader.indexView.setText(caption);
        }
    }

    public final void onClickPage(int page, IXDataItem item) {
        if (reader.autoHideToolbar)
            reader.toggleToolbar();
    }
}
