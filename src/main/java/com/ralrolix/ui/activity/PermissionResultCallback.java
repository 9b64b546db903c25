package com.ralrolix.ui.activity;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.callback.RequestCallback;

import java.util.List;

/**
 * Camera permission result for the QR scanner: runs the granted action, otherwise tells the user
 * and closes the screen, which can't scan without the camera.
 */
class PermissionResultCallback implements RequestCallback {
    public final ScanDialogConfirmListener listener;
    public final FragmentActivity activity;
    public final Runnable grantedAction;

    public PermissionResultCallback(ScanDialogConfirmListener listener, FragmentActivity activity, Runnable grantedAction) {
        this.listener = listener;
        this.activity = activity;
        this.grantedAction = grantedAction;
    }

    @Override
    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
        if (allGranted) {
            grantedAction.run();
        } else {
            Toast.makeText(activity, "未获得相机权限，无法扫码", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }
}
