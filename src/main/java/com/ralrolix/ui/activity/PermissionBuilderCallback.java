package com.ralrolix.ui.activity;

import androidx.annotation.NonNull;

import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;

import java.util.List;

/**
 * Explains a denied permission before asking again; kind 2 is the camera for QR login.
 */
class PermissionBuilderCallback implements ExplainReasonCallback {
    public final int kind;

    public PermissionBuilderCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList) {
        if (kind == 2) {
            scope.showRequestReasonDialog(deniedList, "需要相机权限，用于扫码登录", "确定", "取消");
        }
    }
}
