/*
 * Supplies the explanation dialog PermissionX shows for denied microphone permissions before
 * asking again.
 */
package com.ralrolix.ui.chat;

import androidx.annotation.NonNull;

import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;

import java.util.List;

/**
 * Explains the microphone request before PermissionX asks again.
 */
class AudioPermissionRationale implements ExplainReasonCallback {
    @Override
    public final void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList) {
        // The denied list is passed through, so confirming the dialog re-requests exactly those
        // permissions.
        scope.showRequestReasonDialog(deniedList, "个知想要访问您的麦克风，用于语音输入问题后进行对话", "确认", "取消");
    }
}
