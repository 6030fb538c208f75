/*
 * On click, reads the install tip text and its URL from one UI skin configuration node and passes
 * both to XWIntegration.goHome with the page's activity.
 */
package com.lorrazo.xps.bar;

import android.view.View;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xps.support.XWIntegration;

final class InstallTipClickListener implements View.OnClickListener {
    final NavigationBar owner;

    InstallTipClickListener(final NavigationBar owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View target) {
        XWIntegration xw = new XWIntegration();
        // Both strings come from this one skin node, so the tip and its URL stay paired.
        XUiSkin skin = XPSService.getInstance().getConfig().getUiSkin("Global/CommonProperty/showOrHideHome");
        xw.goHome(owner.page.getActivity(), skin.getString("installPackageTip"), skin.getString("installPackageUrl"));
    }
}
