// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk): no push server here.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the device a client id (kept in the app's preferences) and starts the app's push
     * service and its GTIntentService subclass, found among the manifest's services; the intent
     * service receives the service pid and the client id.
     */
    public void initialize(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("getui_push", Context.MODE_PRIVATE);
        String clientId = prefs.getString("cid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", clientId).apply();
        }
        try {
            ServiceInfo[] services = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) {
                return;
            }
            for (ServiceInfo service : services) {
                Class<?> cls;
                try {
                    cls = Class.forName(service.name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (PushService.class.isAssignableFrom(cls)) {
                    app.startService(new Intent(app, cls));
                } else if (GTIntentService.class.isAssignableFrom(cls)) {
                    app.startService(new Intent(app, cls).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
                }
            }
        } catch (Exception e) {
            Log.w("PushManager", "initialize", e);
        }
    }
}
