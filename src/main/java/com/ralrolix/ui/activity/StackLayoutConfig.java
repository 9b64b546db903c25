package com.ralrolix.ui.activity;

import androidx.annotation.NonNull;

import com.gyf.immersionbar.OnKeyboardListener;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;

import java.util.List;

/**
 * Defaults shared by screens without their own: the list may always follow its content, keyboard
 * changes need no action, and a denied permission is explained once more before asking again.
 */
public class StackLayoutConfig implements SmartStackLayoutManager.OnCanScrollListener, OnKeyboardListener,
        ExplainReasonCallback {
    @Override
    public boolean canScroll() {
        return true;
    }

    @Override
    public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
    }

    @Override
    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList) {
        scope.showRequestReasonDialog(deniedList, "需要相册权限才能选择图片", "确认", "取消");
    }
}
