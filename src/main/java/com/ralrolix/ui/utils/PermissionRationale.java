package com.ralrolix.ui.utils;

import androidx.annotation.NonNull;

import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;

import java.util.List;

/**
 * Explains the location request of a weather question before PermissionX asks again.
 */
public class PermissionRationale implements ExplainReasonCallback {
    @Override
    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList) {
        scope.showRequestReasonDialog(deniedList, "个知需要获取您的位置，用于回答天气相关的问题", "确认", "取消");
    }
}
