/*
 * When the launch ad expires, goes straight to the home screen.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.ads.AdCallback;

final class LaunchAdsListener implements AdCallback {

    final Launch launch;

    LaunchAdsListener(Launch launch) {
        this.launch = launch;
    }

    public final void onAdExpired() {
        launch.enterHomeDirectly();
    }
}
