/*
 * Hands the clicked view to the owner's page through refreshContent, the same path
 * DelegateClickListener takes.
 */
package com.lorrazo.xps.bar;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
    final NavigationBar owner;

    ForwardClickListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.page.refreshContent(v);
    }
}
