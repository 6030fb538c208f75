/*
 * Hands the clicked view to the owning navigation bar's page through refreshContent, so the page
 * reacts to that view.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class DelegateClickListener implements View.OnClickListener {
    final NavigationBar owner;

    DelegateClickListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.page.refreshContent(v);
    }
}
