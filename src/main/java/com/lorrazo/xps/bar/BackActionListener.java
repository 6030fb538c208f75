/*
 * Handles a back click on the navigation bar by trying, in order, to dismiss its dialog, pop its
 * page stack, send the back action to the current tab's sub-activity, or finish the activity.
 */
package com.lorrazo.xps.bar;

import android.view.View;

import com.lorrazo.xps.base.BaseActivityWrapper;
import com.lorrazo.xps.base.BaseTabActivity;

final class BackActionListener implements View.OnClickListener {
    final NavigationBar owner;

    BackActionListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // A non-null dialog takes priority, so the page stack is left alone while one is held.
        if (owner.dialog != null) {
            owner.dialog.dismiss();
        } else if (owner.pageStack != null
                && owner.pageStack.getStackSize() > 1) {
            // Popping needs more than one entry, so the root page is never popped here.
            owner.pageStack.pop();
        } else if (owner.activity instanceof BaseTabActivity) {
            // 当是tab模式的时候，下级目录直接点返回
            BaseTabActivity tab = (BaseTabActivity) owner.activity;
            // The cast requires the tab's current activity to be a BaseActivityWrapper.
            BaseActivityWrapper sub = (BaseActivityWrapper) tab
                    .getCurrentActivity();
            sub.getImpl().navigateBack();
        } else {
            owner.activity.finish();
        }
    }
}
