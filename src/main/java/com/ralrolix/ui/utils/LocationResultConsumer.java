package com.ralrolix.ui.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

class LocationResultConsumer implements Consumer<Location> {
    public final AtomicBoolean called;

    public final long startTime;

    public final Consumer callback;

    public final FragmentActivity activity;

    public final String provider;

    public LocationResultConsumer(AtomicBoolean atomicBoolean, long startTime, FragmentActivity activity, String str, Consumer callback) {
        this.called = atomicBoolean;
        this.startTime = startTime;
        this.activity = activity;
        this.provider = str;
        this.callback = callback;
    }

    @Override
    public void accept(Location location) {
        if (LocationUtils.cancelled.get()) {
            return;
        }

        // Lets only the first result through; a later fix or the timeout is dropped.
        if (!called.compareAndSet(false, true)) {
            return;
        }

        Log.d("LocationUtils", "requestLocation costTime: " + (System.currentTimeMillis() - startTime));
        // After a timeout or a disabled provider, falls back to the provider's last known
        // location, which may still be null.
        if (location == null) {
            if (LocationUtils.locationManager == null) {
                LocationUtils.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            }
            LocationManager manager = LocationUtils.locationManager;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (Exception e) {
                Log.e("LocationUtils", "getLastKnownLocation error", e);
                location = null;
            }
            Log.d("LocationUtils", "requestLocation null, getLastKnownLocation");
        }

        // TRUE means permission was granted; the location may still be null.
        callback.accept(new Pair<Boolean, Location>(Boolean.TRUE, location));
        LocationUtils.requesting.set(false);
    }
}
