package com.ralrolix.ui.utils;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

class ProviderLocationListener extends LocationUtils.BaseLocationListener {
    public final LocationManager manager;
    public final Consumer callback;

    public ProviderLocationListener(LocationManager locationManager, Consumer consumer) {
        this.manager = locationManager;
        this.callback = consumer;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        Log.d("LocationUtils", "requestLocation onLocationChanged: " + location);
        // Removes every pending handler post, which cancels the timeout before the fix is
        // delivered.
        LocationUtils.mainHandler.removeCallbacksAndMessages(null);
        // After cancellation the fix is dropped; cancelLocationRequest has already unregistered
        // the listener.
        if (!LocationUtils.cancelled.get()) {
            manager.removeUpdates(this);
            LocationUtils.activeListener = null;
            callback.accept(location);
        }
    }
}
