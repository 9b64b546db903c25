package com.ralrolix.ui.activity;

import android.view.View;

/**
 * Click handlers of QRCodeScanActivity by kind: 5 is the back button, which closes the screen.
 */
class ClickListener implements View.OnClickListener {
    public final QRCodeScanActivity activity;
    public final int kind;

    public ClickListener(QRCodeScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 5) {
            activity.finish();
        }
    }
}
