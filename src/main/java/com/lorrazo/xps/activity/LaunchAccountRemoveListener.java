/*
 * Removes the account keyed by the clicked view's tag from the launch account list, turns off
 * auto-login and redraws the list.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class LaunchAccountRemoveListener implements View.OnClickListener {
    final LaunchAccountAdapter adapter;

    LaunchAccountRemoveListener(LaunchAccountAdapter adapter) {
        this.adapter = adapter;
    }

    public final void onClick(View view) {
        adapter.accounts.remove(view.getTag().toString());
        adapter.launch.service.getConfig().setAutoLogin(false);
        adapter.notifyDataSetChanged();
    }
}
