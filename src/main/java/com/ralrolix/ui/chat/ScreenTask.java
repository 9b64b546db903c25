package com.ralrolix.ui.chat;

import android.location.Location;

import com.ralrolix.ui.utils.LocationUtils;

/**
 * Runs after the location permission request of a weather question: looks the location up, puts
 * it on the request and sends it.
 */
class ScreenTask implements Runnable {
    public final ChatLogic logic;

    public ScreenTask(ChatLogic logic) {
        this.logic = logic;
    }

    @Override
    public final void run() {
        if (!logic.isActivityAlive()) {
            return;
        }
        LocationUtils.cancelled.set(false);
        LocationUtils.requestLocation(logic.activity, result -> logic.activity.runOnUiThread(() -> {
            // a stop while waiting cancels the lookup; the answer is sent once
            if (LocationUtils.cancelled.get() || !LocationUtils.locationDelivered.compareAndSet(false, true)) {
                return;
            }
            LocationUtils.requesting.set(false);
            Location location = result == null ? null : result.second;
            boolean authorized = result != null && Boolean.TRUE.equals(result.first);
            logic.request.setLocationAuthorized(authorized);
            if (location != null) {
                logic.request.setLatitude(location.getLatitude());
                logic.request.setLongitude(location.getLongitude());
            }
            logic.sendRequestToAi();
        }));
    }
}
