/*
 * Web view client for the launch screen. It shows the view once a page finishes loading. It treats
 * the URL "animationend:end" as a signal to resume the launch's pending work.
 */
package com.lorrazo.xps.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LaunchWebViewClient extends WebViewClient {

    final Launch launch;

    Launch activity;

    public LaunchWebViewClient(Launch launch, Launch activity) {
        this.launch = launch;
        this.activity = activity;
    }

    public final void onPageFinished(WebView view, String s) {
        view.setVisibility(0);
        super.onPageFinished(view, s);
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean flag = false;
        // Matching ignores case. Returning true stops the web view from trying to load this signal
        // URL.
        if ("animationend:end".equalsIgnoreCase(url)) {
            activity.resumePending();
            flag = true;
        } else {
            flag = super.shouldOverrideUrlLoading(view, url);
        }
        return flag;
    }
}
