/*
 * Shows the result of submitting a scanned code on the result fragment and, after an error, turns
 * the retry button into a rescan.
 */
package com.ralrolix.ui.fragment;

import android.view.View;

import androidx.lifecycle.Observer;

import com.ralrolix.R;
import com.ralrolix.viewModel.QRCodeOptionViewModel;

/**
 * Outcome of submitting the scanned code: kind 0 gets the status the server accepted, kind 1 the
 * error message, which offers a new scan.
 */
class QRCodeResultObserver implements Observer<String> {
    public final QRCodeScanResultFragment fragment;
    public final int kind;

    public QRCodeResultObserver(QRCodeScanResultFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(String value) {
        // The loading state is released for every result before the text changes.
        fragment.releaseLoading();
        if (kind == 0) {
            // The SCANED status is replaced by a prompt to confirm the login on the computer; any
            // other value is shown as given.
            fragment.messageView.setText(QRCodeOptionViewModel.SCANED.equals(value) ? "扫码成功，请在电脑上确认登录" : value);
            fragment.retryButton.setVisibility(View.GONE);
        } else {
            fragment.messageView.setText(value);
            fragment.retryButton.setText("重新扫描");
            fragment.retryButton.setVisibility(View.VISIBLE);
            fragment.iconView.setImageResource(R.drawable.ic_qr_code_result_error);
            fragment.retryButton.setOnClickListener(new QRCodeRetryClickListener(fragment, 0));
        }
    }
}
