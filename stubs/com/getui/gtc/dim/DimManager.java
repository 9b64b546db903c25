// Stand-in for Getui GTC's DimManager (com.getui.gtc.dim): per-SDK device-info switches.
package com.getui.gtc.dim;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DimManager {
    private static final DimManager INSTANCE = new DimManager();

    private final Map<String, String> settings = new ConcurrentHashMap<>();

    private DimManager() {
    }

    public static DimManager getInstance() {
        return INSTANCE;
    }

    /**
     * Records the value of one device-info switch (key) for one calling SDK.
     */
    public boolean setSetting(Context context, String key, String caller, String value) {
        if (key == null || caller == null || value == null) {
            return false;
        }
        settings.put(caller + "/" + key, value);
        return true;
    }
}
