// Stand-in for the Getui GS analytics SDK's GsManager (com.getui.gs.sdk): events are only logged.
package com.getui.gs.sdk;

import android.content.Context;
import android.util.Log;

import com.getui.gtc.api.GtcManager;
import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.dim.Caller;

import org.json.JSONObject;

public class GsManager {
    private static final String TAG = "GsManager";
    private static final GsManager INSTANCE = new GsManager();

    private String gtcId;
    private IGtcIdCallback gtcIdCallback;
    private String userId;

    private GsManager() {
    }

    public static GsManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
        GtcProvider.init(context);
    }

    /**
     * Gets the gtcid from GTC and hands it to the gtcid callback, now or once one is set.
     */
    public void init(Context context) {
        IGtcIdCallback callback;
        String id = GtcManager.getInstance().initialize(context, Caller.IDO, null);
        synchronized (this) {
            gtcId = id;
            callback = gtcIdCallback;
        }
        if (callback != null) {
            callback.onGetGtcId(id);
        }
    }

    public void setGtcIdCallback(IGtcIdCallback callback) {
        String id;
        synchronized (this) {
            gtcIdCallback = callback;
            id = gtcId;
        }
        if (callback != null && id != null) {
            callback.onGetGtcId(id);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void onEvent(String eventId, JSONObject properties) {
        Log.d(TAG, "event " + eventId + " user=" + userId + " " + properties);
    }
}
