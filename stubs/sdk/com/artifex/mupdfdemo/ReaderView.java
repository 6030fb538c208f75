// Stand-in for MuPDF's ReaderView: shows the adapter's view of the displayed page, one at a time.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout {
    public static abstract class ViewMapper {
        protected abstract void applyToView(View view);
    }

    private Adapter adapter;
    private int current;

    public ReaderView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        showCurrent();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter != null && 0 <= i && i < adapter.getCount()) {
            current = i;
            showCurrent();
            onMoveToChild(i);
        }
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < getChildCount(); i++)
            mapper.applyToView(getChildAt(i));
    }

    protected void onMoveToChild(int i) {
    }

    /**
     * Only the displayed page is ever a child here, with no neighbouring pages, scrolling or zoom
     * as in MuPDF's ReaderView.
     */
    private void showCurrent() {
        removeAllViews();
        if (current < adapter.getCount())
            addView(adapter.getView(current, null, this));
    }
}
