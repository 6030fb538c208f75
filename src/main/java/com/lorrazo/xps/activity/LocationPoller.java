/*
 * Runnable for the form activity that alternates between two phases on successive runs. The first
 * phase uses a cached GPS or network fix at once, or, lacking one, arms a 30-second timeout. The
 * next run stops any active locating and resets, so the cycle can start again.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class LocationPoller implements Runnable {

    /**
     * True only between arming the timeout and the next run, which then takes the stop branch.
     */
    boolean            locationRequested;

    final FormActivity activity;

    LocationPoller(FormActivity activity) {
        this.activity = activity;
        this.locationRequested = false;
    }

    public final void run() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            if (!locationRequested) {
                // GPS is tried first, and the network provider's cached fix is used only when GPS
                // has none.
                Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location == null) {
                    locationRequested = true;
                    // 30000 ms is 30 s. The timeout is posted through locationView.
                    activity.locationView.postDelayed(activity.locationTimeout, 30000);
                } else {
                    activity.locationListener.onLocationChanged(location);
                }
            } else {
                // Updates are removed only while locating is set. The flag is cleared either way,
                // so the next run starts fresh.
                if (activity.locating) {
                    activity.stopLocating();
                    lm.removeUpdates(activity.locationListener);
                }
                locationRequested = false;
            }
        }
    }
}
