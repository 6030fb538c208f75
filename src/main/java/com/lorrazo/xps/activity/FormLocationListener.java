/*
 * Receives location fixes for the form screen and keeps the first usable fix as a JSON string on
 * the activity's location view. The provider and status callbacks only write debug log lines.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lorrazo.xlib.util.XLog;

import org.json.JSONException;
import org.json.JSONObject;

final class FormLocationListener implements LocationListener {
    
    final FormActivity activity;
    
    FormLocationListener(FormActivity a) {
        activity = a;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        XLog.getLog().debug("LocationListener.onStatusChanged " + provider + status);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        XLog.getLog().debug("onProviderEnabled " + provider);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        XLog.getLog().debug("onProviderDisabled " + provider);
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Fixes that arrive while the activity is not locating are ignored.
        if(activity.locating) {
            activity.stopLocating();
            LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            // Unregisters the activity's listener so that no further fixes are delivered after
            // this one is taken.
            lm.removeUpdates(activity.locationListener);
            
            JSONObject json = new JSONObject();
            try {
                json.put("longitude", location.getLongitude());
                json.put("latitude", location.getLatitude());
                
                if(activity.locationView != null) {
                    // The coordinates are stored as the view's tag; for example, longitude 12.5
                    // and latitude 41.9 give a JSON string holding both keys. If there is no view,
                    // the fix is dropped.
                    activity.locationView.setTag(json.toString());
                }
            }
            catch (JSONException e) {
                // JSONObject.put rejects NaN or infinite doubles, and in that case the tag is left
                // unchanged.
                XLog.getLog().error("FormActivity onLocationChanged error: ", e);
            }
        }
    }
}
