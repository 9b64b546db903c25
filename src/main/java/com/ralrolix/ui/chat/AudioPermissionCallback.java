/*
 * Reports a refused microphone request to the user; on full grant it does nothing, so recording
 * waits for the next press.
 */
package com.ralrolix.ui.chat;

import androidx.annotation.NonNull;

import com.permissionx.guolindev.callback.RequestCallback;
import com.ralrolix.ui.activity.ChatActivity;

import java.util.List;

/**
 * Result of the microphone request; recording starts on the next press once granted.
 */
class AudioPermissionCallback implements RequestCallback {
    public final ChatActivity activity;

    public AudioPermissionCallback(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
        // Any denied permission, even one of several, makes allGranted false and shows the toast.
        if (!allGranted) {
            activity.showToast("未获得麦克风权限，无法使用语音输入");
        }
    }
}
