/*
 * Handles a dialog button press by reading urlToOpen from the Global/CommonProperty skin of
 * XPSService's config and opening it in a browser.
 */
package com.lorrazo.xps.activity;

import android.content.DialogInterface;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.XUiSkin;

final class UrlOpenDialogListener
  implements DialogInterface.OnClickListener
{
  final UrlInterceptor handler;

  UrlOpenDialogListener(UrlInterceptor paramUrlInterceptor)
  {
    this.handler = paramUrlInterceptor;
  }

  /**
   * The pressed button in paramInt is not checked, so any button opens the URL.
   */
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    XPSService localXPSService = XPSService.getInstance();
    XUiSkin localXUiSkin = localXPSService.getConfig().getUiSkin("Global/CommonProperty");
    XPSDataIntent.openInBrowser(this.handler.activity, localXUiSkin.getString("urlToOpen"));
  }
}
