/*
 * Click handler for the update button of the version dialog. For an optional update it closes the
 * dialog first, and in both cases it then opens the download URL through UpdateMarket. For a
 * forced update the dialog stays on screen.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.model.VersionInfo;
import com.ralrolix.ui.utils.UpdateMarket;
import com.ralrolix.ui.widget.CustomDialog;

class UpdateButtonListener implements View.OnClickListener {

    public final VersionInfo versionInfo;

    public final SplashActivity activity;

    public final CustomDialog dialog;

    public UpdateButtonListener(VersionInfo versionInfo, SplashActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.versionInfo = versionInfo;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (!versionInfo.isForceUpdate()) {
            dialog.dismiss();
        }

        String downloadUrl = versionInfo.getDownloadUrl();
        UpdateMarket.openMarket(activity, downloadUrl);
    }
}
