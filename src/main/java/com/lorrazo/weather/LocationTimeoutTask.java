/*
 * Ends a still-running location request on its owner via stopLocation(true), and does nothing once
 * locating is false.
 */
package com.lorrazo.weather;

final class LocationTimeoutTask implements Runnable {
    final WeatherDataProcess owner;

    LocationTimeoutTask(WeatherDataProcess weather) {
        owner = weather;
    }
    
    @Override
    public void run() {
        if (owner.locating)
            owner.stopLocation(true);
    }
}
