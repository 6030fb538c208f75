/*
 * Binds one grid cell: the cell's button gets the activity's shared click listener and carries the
 * item as its tag. The code then looks up the stored book for the article's link and picks which
 * downloadable, if any, the download adapter shows for that cell.
 */
package com.lorrazo.xps.activity;

import android.widget.Button;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.xlib.ui.adapter.BaseViewHolder;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.GridDownloadAdapter;
import com.lorrazo.xps.adapter.ItemBinder;
import com.lorrazo.xps.adapter.ItemHolder;

final class GridItemBinder implements ItemBinder {

    final GridActivity activity;

    GridItemBinder(GridActivity activity) {
        this.activity = activity;
    }

    public final void bindViewHolder(BaseViewHolder holder, Object item) {
        ItemHolder ih = (ItemHolder) holder;
        Button button = (Button) ih.itemView.findViewById(R.id.h);
        button.setOnClickListener(activity.clickListener);
        button.setTag(item);

        XPSArticle art = (XPSArticle) item;
        XPSBook book = XPSBook.isExists(art.link);
        XPSDownloadable down = (book != null) ? book : null;
        // With no stored book the flag counts as 0, so only an existing book with flag 1 is bound
        // directly.
        if (1 == (down == null ? 0 : book.getDownloadFlag())) {
            ((GridDownloadAdapter) activity.adapter).bindView(holder, down, item);
            return;
        }
        if (down != null) {
            // For any other flag, the activity's own lookup wins. The stored book is the fallback
            // only when its flag is 2; otherwise null is bound.
            down = activity.findDownloadable(book);
            if ((down == null) && (2 == book.getDownloadFlag())) {
                down = book;
            }

        }
        ((GridDownloadAdapter) activity.adapter).bindView(holder, down, item);
    }
}
