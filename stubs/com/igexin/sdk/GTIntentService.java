// Stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk): receives the push events.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

public class GTIntentService extends Service {
    static final String EXTRA_CLIENT_ID = "clientId";

    /**
     * PushManager.initialize starts this service with the client id; it reports the pid of the
     * push service (this process here) and then the client id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String clientId = intent == null ? null : intent.getStringExtra(EXTRA_CLIENT_ID);
        if (clientId != null) {
            onReceiveServicePid(this, Process.myPid());
            onReceiveClientId(this, clientId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    public void onReceiveServicePid(Context context, int pid) {
    }
}
