/*
 * Handles location callbacks for a WeatherDataProcess. Status and provider changes are only
 * logged, while a new fix is stored on the owner, updates stop via stopLocation(false), and the
 * owner's data listener, if set, gets dataDidFinish(0).
 */
package com.lorrazo.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lorrazo.xlib.util.XLog;

final class WeatherLocationListener implements LocationListener {
    final WeatherDataProcess owner;

    WeatherLocationListener(WeatherDataProcess weather) {
        owner = weather;
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        XLog.getLog().debug("LocationListener.onStatusChanged " + provider + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        XLog.getLog().debug("onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        XLog.getLog().debug("onProviderDisabled " + provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the listener is told, so the new fix is already on the owner when
        // dataDidFinish runs.
        owner.location = location;
        owner.stopLocation(false);
        if (owner.dataListener != null)
            owner.dataListener.dataDidFinish(0);
    }
}
