/*
 * Deletes the entry a view is tagged with. It then tells the current channel that an update
 * finished and redraws the list.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;

final class ListDeleteClickListener implements View.OnClickListener {

    final ListActivity activity;

    ListDeleteClickListener(ListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        Object obj = view.getTag();
        // The tag holds either the item itself or an Integer position, which is first resolved
        // through the adapter.
        if (obj instanceof Integer)
            obj = activity.adapter.getItemData(((Integer) obj));
        boolean deleted = false;
        if (obj != null) {
            XPSArticle article;
            if (obj instanceof XPSArticle) {
                article = (XPSArticle) obj;
                article.remove();
                deleted = true;
            } else if (obj instanceof XPSBook) {
                ((XPSBook) obj).remove();
                deleted = true;

            }
            // Only articles and books are removed. Any other tag type, or a null item, leaves the
            // channel and the list untouched.
            if (deleted) {
                ((XPSChannel) activity.getData()).onUpdateFinish(0);
                activity.updateList(true);
            }
        }
    }
}
