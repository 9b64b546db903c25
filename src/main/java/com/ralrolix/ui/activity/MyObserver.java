/*
 * Each instance handles one LiveData of MyActivity, picked by kind. It either stores the value on
 * the activity, updates the banner or title view, shows an error, or passes an invalid reply to
 * the shared handler.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Observer;

import com.ralrolix.model.AdsData;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.UserInfoData;
import com.ralrolix.model.VersionInfo;
import com.ralrolix.utils.UIUtils;

/**
 * MyActivity's observers, one kind per LiveData: 0 logout, 1 version check, 2 and 3 its error and
 * invalid reply, 4 ads, 5 user info, 6 and 7 its error and invalid reply.
 */
class MyObserver implements Observer<Object> {
    public final MyActivity activity;
    public final int kind;

    public MyObserver(MyActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 0:
                activity.exitLogin((String) value);
                break;
            case 1:
                // The version info is only stored; no view changes here.
                activity.versionInfo = (VersionInfo) value;
                break;
            case 2:
                // Version check errors are only logged, never shown to the user.
                Log.e("sample_myactivity", "version check: " + value);
                break;
            case 4:
                activity.adsData = (AdsData) value;
                // The banner shows only when the ads data has a non-empty click url; null data
                // also hides it.
                boolean hasTarget = activity.adsData != null && !TextUtils.isEmpty(activity.adsData.getClick_url());
                activity.bannerImage.setVisibility(hasTarget ? View.VISIBLE : View.GONE);
                break;
            case 5:
                UserInfoData userInfo = (UserInfoData) value;
                // An empty name falls back to the phone number, so the title is never left blank
                // by a nameless account.
                activity.titleView.setText(TextUtils.isEmpty(userInfo.getName()) ? userInfo.getPhoneNumber() : userInfo.getName());
                break;
            case 6:
                UIUtils.showToastOnUiThread(activity, (String) value);
                break;
            // Both invalid replies, from the version check and from user info, go through the same
            // handler.
            case 3:
            case 7:
                UIUtils.handleInvalidInfo(activity, (InvalidResponseData) value);
                break;
            // Unknown kinds are ignored.
            default:
                break;
        }
    }
}
