package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.ui.widget.CustomDialog;

/**
 * The WeChat import guide's confirm button: the guide is not shown again, and the mini program
 * opens.
 */
public class ConfirmClickListener implements View.OnClickListener {
    public final FileActivity activity;
    public final CustomDialog dialog;

    public ConfirmClickListener(FileActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        MmkvManager.getInstance().mmkv.encode("showedWeChatDialog", true);
        dialog.dismiss();
        activity.openWeChatMiniProgram();
    }
}
