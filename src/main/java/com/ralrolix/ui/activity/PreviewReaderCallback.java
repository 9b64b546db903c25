/*
 * Receives TBS reader actions, logs each one, and closes the preview activity on one specific
 * action.
 */
package com.ralrolix.ui.activity;

import android.os.Bundle;
import android.util.Log;

import com.tencent.tbs.reader.ITbsReaderCallback;

class PreviewReaderCallback implements ITbsReaderCallback {

    public final PreviewActivity activity;

    public PreviewReaderCallback(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCallBackAction(Integer actionType, Object args, Object result) {
        Log.i("sample_preview", "actionType=" + actionType + "，args=" + args + "，result=" + result);
        // Finishes only when actionType is 7000 and args is a Bundle whose typeId is 1; any other
        // action is only logged.
        if (7000 == actionType && args instanceof Bundle && 1 == ((Bundle) args).getInt("typeId")) {
            activity.finish();
        }
    }
}
