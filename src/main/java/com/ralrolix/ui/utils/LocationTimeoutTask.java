/*
 * Ends a location request that got no fix in time: unregisters the listener and passes null, which
 * LocationResultConsumer turns into the last known location.
 */
package com.ralrolix.ui.utils;

import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.function.Consumer;

class LocationTimeoutTask implements Runnable {
    public final LocationManager manager;
    public final LocationListener listener;
    public final Consumer callback;

    public LocationTimeoutTask(LocationManager locationManager, LocationListener listener, Consumer callback) {
        this.manager = locationManager;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.w("LocationUtils", "requestLocation timeout");
        // After cancellation nothing is unregistered or delivered; a fix that arrives first
        // removes this task from the handler.
        if (!LocationUtils.cancelled.get()) {
            manager.removeUpdates(listener);
            LocationUtils.activeListener = null;
            callback.accept(null);
        }
    }
}
