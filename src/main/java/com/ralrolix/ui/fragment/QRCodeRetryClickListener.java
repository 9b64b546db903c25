/*
 * Sends the user back to scanning from the result fragment.
 */
package com.ralrolix.ui.fragment;

import android.view.View;

import com.ralrolix.ui.activity.QRCodeScanActivity;

/**
 * Kind 0: scan again, by putting the scanner back in the hosting activity.
 */
class QRCodeRetryClickListener implements View.OnClickListener {
    public final QRCodeScanResultFragment fragment;
    public final int kind;

    public QRCodeRetryClickListener(QRCodeScanResultFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Other kinds, or a host that is not QRCodeScanActivity (including a detached fragment),
        // make the click do nothing.
        if (kind == 0 && fragment.getActivity() instanceof QRCodeScanActivity) {
            ((QRCodeScanActivity) fragment.getActivity()).showScanner();
        }
    }
}
