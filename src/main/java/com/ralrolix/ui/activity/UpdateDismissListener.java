/*
 * Click handler for the dismiss button of the version dialog. It always closes the dialog, and
 * when the update is forced it also finishes SplashActivity, so passing on a forced update ends
 * the splash screen.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.model.VersionInfo;
import com.ralrolix.ui.widget.CustomDialog;

class UpdateDismissListener implements View.OnClickListener {

    public final VersionInfo versionInfo;

    public final SplashActivity activity;

    public final CustomDialog dialog;

    public UpdateDismissListener(VersionInfo versionInfo, SplashActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
        this.versionInfo = versionInfo;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        if (versionInfo.isForceUpdate()) {
            activity.finish();
        }
    }

}
