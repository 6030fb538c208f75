/*
 * Each run moves the banner's pager to the next page, wrapping back to page 0 after the last one.
 */
package com.lorrazo.xps.bar;

final class AutoScrollTask implements Runnable {
    final FocusBanner banner;

    AutoScrollTask(final FocusBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void run() {
        int current = banner.pager.currentIdx();
        // With 3 pages and current index 2, 3 is not below 3, so the pager wraps to 0.
        if (current + 1 < banner.pager.count()) {
            banner.pager.setCurrentIdx(current + 1);
        } else {
            banner.pager.setCurrentIdx(0);
        }
    }
}
