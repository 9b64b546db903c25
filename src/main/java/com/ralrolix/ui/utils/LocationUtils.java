/*
 * Requests the device location from LocationManager and hands the result to a callback. It uses
 * the GPS provider when fine permission is granted and the network provider when only coarse
 * permission is. Static fields hold the shared manager, the current listener and a cancel flag, so
 * only one listener is tracked at a time. requestLocation clears the cancel flag before
 * requestProviderLocation registers a listener and schedules a timeout on the main looper. When a
 * listener is active, cancelLocationRequest removes it and drops pending main-thread tasks.
 */
package com.ralrolix.ui.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class LocationUtils {
    public static LocationManager locationManager;
    /**
     * Runs the timeout task on the main thread; cancelLocationRequest clears everything queued on
     * it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final AtomicBoolean requesting = new AtomicBoolean(false);
    public static LocationListener activeListener;
    public static final AtomicBoolean cancelled = new AtomicBoolean(false);
    public static final AtomicBoolean locationDelivered = new AtomicBoolean(false);

    /**
     * 所有位置都可能为null
     *
     * @param callback 参数 不应该为null
     */
    public static void requestLocation(@NonNull FragmentActivity activity, @NonNull Consumer<Pair<Boolean, Location>> callback) {
        boolean finePermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!finePermissionGranted
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With neither permission, the callback gets a pair of FALSE and a null location at
            // once, and no provider is touched.
            callback.accept(new Pair<>(Boolean.FALSE, null));
            return;
        }

        String provider = finePermissionGranted ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        long startTime = System.currentTimeMillis();
        try {
            // Clearing the flag first keeps a cancel from an earlier request from blocking this
            // one.
            cancelled.set(false);
            AtomicBoolean called = new AtomicBoolean(false);
            requestProviderLocation(activity, provider, new LocationResultConsumer(called, startTime, activity, provider, callback));
        } catch (Exception e) {
            Log.e("LocationUtils", "requestLocation error", e);
            // If starting the request throws, the callback receives null instead of a pair, and
            // requesting is reset.
            callback.accept(null);
            requesting.set(false);
        }
    }

    public static void cancelLocationRequest() {
        if (locationManager != null && activeListener != null) {
            try {
                cancelled.set(true);
                locationManager.removeUpdates(activeListener);
                // A null token removes every pending callback and message on the shared main
                // handler, including the timeout task.
                mainHandler.removeCallbacksAndMessages(null);
                activeListener = null;
                requesting.set(false);
            } catch (Exception e) {
                Log.e("LocationUtils", "cancel location request error", e);
            }
        }
    }

    public static void requestProviderLocation(@NonNull Context context, @NonNull String provider, @NonNull Consumer<Location> callback) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        final LocationManager manager = locationManager;

        if (manager.isProviderEnabled(provider)) {
            Log.d("LocationUtils", "requestLocation provider enabled: " + provider);
            final LocationListener listener = new ProviderLocationListener(manager, callback);
            activeListener = listener;
            // A cancel that comes in before this point wins: the listener is dropped, neither the
            // timeout nor the updates start, and the callback is not called.
            if (cancelled.get()) {
                activeListener = null;
                return;
            }
            // The timeout is posted before updates are requested and fires 5000 ms later on the
            // main thread.
            mainHandler.postDelayed(new LocationTimeoutTask(manager, listener, callback), 5000);
            // Updates are requested at most every 10000 ms and only after 10 m of movement.
            manager.requestLocationUpdates(provider, 10000, 10, listener);
        } else {
            Log.d("LocationUtils", "requestLocation provider disabled: " + provider);
            // A disabled provider gives the callback null at once, with no listener or timeout set
            // up.
            callback.accept(null);
        }
    }



    /**
     * LocationListener whose methods do nothing, except that the list overload passes each
     * location, in order, to the single-location overload; subclasses only need to override that
     * one.
     */
    public static class BaseLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(@NonNull Location location) {
        }

        @Override
        public void onLocationChanged(@NonNull List<Location> locations) {
            int size = locations.size();
            for (int i = 0; i < size; i++) {
                onLocationChanged(locations.get(i));
            }
        }

        @Override
        public void onFlushComplete(int requestCode) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    }
}
