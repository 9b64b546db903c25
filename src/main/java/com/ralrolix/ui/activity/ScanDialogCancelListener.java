/*
 * Left-button handler of the camera-permission dialog: it dismisses the dialog, then finishes the
 * scan activity, so the user leaves without a scanner.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.ui.widget.CustomDialog;

class ScanDialogCancelListener implements View.OnClickListener {

    public final QRCodeScanActivity activity;
    public final CustomDialog dialog;

    public ScanDialogCancelListener(QRCodeScanActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        activity.finish();
    }
}
