/*
 * Scrolls the reader's text view so the current page's first line sits at the top: the page's
 * startLine is turned into a pixel offset through the view's Layout.
 */
package com.lorrazo.xps.activity;

final class ScrollToLineTask implements Runnable {
    
    final BookReader reader;
    
    ScrollToLineTask(BookReader r) {
        reader = r;
    }

    @Override
    public final void run() {
        int line = reader.pageLines.get(reader.pageIndex).startLine;
        int offset = reader.contentView.getLayout().getLineTop(line);
        reader.contentView.scrollTo(0, offset);
    }
}
