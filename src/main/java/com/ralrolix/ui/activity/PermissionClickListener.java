/*
 * Click listener for the image permission dialog: it dismisses the dialog, then requests image
 * read access through PermissionX for the FeedbackActivity it holds. Android 13 (TIRAMISU) and
 * later ask for READ_MEDIA_IMAGES, and older versions ask for READ_EXTERNAL_STORAGE. The rationale
 * is shown through StackLayoutConfig, and the outcome goes to ItemListener, which is given this
 * listener.
 */
package com.ralrolix.ui.activity;

import android.Manifest;
import android.os.Build;
import android.view.View;

import com.ralrolix.ui.widget.CustomDialog;
import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.request.PermissionBuilder;

/**
 * 点击后关闭弹窗并申请读取图片权限
 */
class PermissionClickListener implements View.OnClickListener {
    public final FeedbackActivity activity;
    public final CustomDialog dialog;
    public PermissionClickListener(FeedbackActivity activity, CustomDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        String permission;
        boolean accessMedia =Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        if (accessMedia) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        PermissionBuilder builder = new PermissionMediator(activity).permissions(permission);
        builder.onExplainRequestReason(new StackLayoutConfig());
        builder.request(new ItemListener(this));
    }
}
