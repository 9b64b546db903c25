package com.ralrolix.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Back and cancel buttons: 2 dismisses a dialog (FileActivity's WeChat guide), 3, 4 and 5 finish
 * MyActivity, PrivacyActivity and ReferenceActivity.
 */
public class NavigationClickListener implements View.OnClickListener {
    public final Object host;
    public final int kind;

    public NavigationClickListener(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 2) {
            ((Dialog) host).dismiss();
        } else {
            ((Activity) host).finish();
        }
    }
}
