/*
 * Runnable that redoes the reader's layout by passing it to the static BookReader.relayout.
 */
package com.lorrazo.xps.activity;

final class ReaderRefreshTask implements Runnable {
    
    final BookReader reader;
    
    ReaderRefreshTask(BookReader r) {
        reader = r;
    }

    @Override
    public final void run() {
        BookReader.relayout(reader);
    }
}
