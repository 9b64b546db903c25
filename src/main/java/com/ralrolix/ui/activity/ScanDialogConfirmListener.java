/*
 * Right-button handler of the camera-permission dialog: it dismisses the dialog and starts a
 * PermissionX request for CAMERA, passing the scanner task to the result callback.
 */
package com.ralrolix.ui.activity;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ralrolix.ui.widget.CustomDialog;
import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.request.PermissionBuilder;

class ScanDialogConfirmListener implements View.OnClickListener {

    public final QRCodeScanActivity activity;
    public final CustomDialog dialog;
    public final FragmentActivity fragmentActivity;
    public final Runnable grantedAction;

    /**
     * QRCodeScanActivity passes itself as both activity and fragmentActivity.
     */
    public ScanDialogConfirmListener(QRCodeScanActivity activity, CustomDialog dialog, FragmentActivity fragmentActivity, QRCodeScanActivity.ShowScannerTask showScannerTask) {
        this.activity = activity;
        this.dialog = dialog;
        this.fragmentActivity = fragmentActivity;
        this.grantedAction = showScannerTask;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        FragmentActivity fragmentActivity = this.fragmentActivity;
        PermissionBuilder builder = new PermissionMediator(fragmentActivity).permissions(Manifest.permission.CAMERA);
        // The explain-reason callback is registered before request, since request starts the flow
        // with the callbacks already on the builder.
        builder.onExplainRequestReason(new PermissionBuilderCallback(2));
        // The result callback gets this listener, the activity and the scanner task.
        builder.request(new PermissionResultCallback(this, fragmentActivity, grantedAction));
    }
}
