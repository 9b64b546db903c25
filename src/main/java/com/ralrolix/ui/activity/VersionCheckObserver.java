package com.ralrolix.ui.activity;

import androidx.lifecycle.Observer;

import com.ralrolix.model.VersionInfo;
import com.ralrolix.ui.widget.CustomDialog;

/**
 * Result (kind 0) and error (kind 1) of the splash's version check. An update to offer shows the
 * update dialog, and the jump follows when it closes, unless the update is forced; anything else
 * goes on with the jump.
 */
class VersionCheckObserver implements Observer<Object> {
    public final SplashActivity activity;
    public final int kind;

    public VersionCheckObserver(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        if (kind == 0 && value instanceof VersionInfo) {
            VersionInfo info = (VersionInfo) value;
            if (info.isCanUpdate() && (info.isForceUpdate() || info.isPopUpdate())) {
                CustomDialog dialog = new CustomDialog(activity, false);
                dialog.setTitle(info.getPopTitle())
                        .setContent(info.getPopContent())
                        .initLeftBtn(info.isForceUpdate() ? "退出" : "以后再说")
                        .initRightBtn("立即更新")
                        .setLeftBtnListener(new UpdateDismissListener(info, activity, dialog))
                        .setRightBtnListener(new UpdateButtonListener(info, activity, dialog));
                dialog.setOnDismissListener(d -> {
                    if (!info.isForceUpdate()) {
                        activity.scheduleJump();
                    }
                });
                dialog.show();
                return;
            }
        }
        activity.scheduleJump();
    }
}
