/*
 * Click listener that dismisses the CustomDialog it was built with, whichever view was clicked.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.ui.widget.CustomDialog;

/**
 * 点击后关闭弹窗
 */
class DismissClickListener implements View.OnClickListener{
    public final CustomDialog dialog;

    public DismissClickListener(CustomDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
