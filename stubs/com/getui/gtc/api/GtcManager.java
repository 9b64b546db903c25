// Stand-in for Getui GTC's GtcManager (com.getui.gtc.api): the shared device id (gtcid) service.
package com.getui.gtc.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.dim.Caller;

import java.util.UUID;

public class GtcManager {
    private static final GtcManager INSTANCE = new GtcManager();

    private GtcManager() {
    }

    public static GtcManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initialises GTC for the calling SDK and returns the device's gtcid, made once and kept in
     * the app's preferences.
     */
    public synchronized String initialize(Context context, Caller caller, Object config) {
        GtcProvider.init(context);
        SharedPreferences prefs = GtcProvider.context().getSharedPreferences("getui_gtc", Context.MODE_PRIVATE);
        String gtcId = prefs.getString("gtcid", null);
        if (gtcId == null) {
            gtcId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("gtcid", gtcId).apply();
        }
        return gtcId;
    }
}
