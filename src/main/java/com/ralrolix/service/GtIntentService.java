/*
 * Receives callbacks from the push SDK's intent service, calls the base handling first, then logs
 * the assigned client id and the service process id under the app_gt tag.
 */
package com.ralrolix.service;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;

public class GtIntentService extends GTIntentService {

    @Override
    public final void onReceiveClientId(Context context, String clientId) {
        super.onReceiveClientId(context, clientId);
        Log.d("app_gt", "clientId = " + clientId);
    }

    @Override
    public final void onReceiveServicePid(Context context, int pid) {
        super.onReceiveServicePid(context, pid);
        Log.d("app_gt", "pid = " + pid);
    }
}
