/*
 * Turns a scanned string, passed in the "result" argument, into a QR code value and starts
 * processing it. getQrCodeFromResult pulls the qrCode query parameter out of the text. If that
 * gives nothing, onViewCreated shows an unsupported-content state with a retry button. Otherwise
 * it passes the value to the view model's scan, returns it to the host activity as its result and
 * schedules a loading dialog. The handler and dialog are built in onCreateView; onDestroyView
 * calls releaseLoading to drop the pending show and close the dialog.
 */
package com.ralrolix.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.ui.widget.LoadingDialog;
import com.ralrolix.viewModel.BaseViewModel;
import com.ralrolix.viewModel.QRCodeOptionViewModel;

import java.net.URLDecoder;

public class QRCodeScanResultFragment extends Fragment {
    public TextView messageView, retryButton;
    public ImageView iconView;
    public QRCodeOptionViewModel viewModel;
    public LoadingDialog loadingDialog;
    public Handler handler;

    /**
     * Returns null unless the text contains both "?" and "qrCode=" and has a non-empty qrCode
     * query parameter. For example, text ending in "?qrCode=abc" yields "abc", while plain "abc"
     * yields null. Any exception thrown while parsing or decoding is swallowed and also yields
     * null.
     */
    @Nullable
    public final String getQrCodeFromResult() {
        String parsedQrCode = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            String rawResult = getArguments().getString("result");
            if (rawResult != null) {
                try {
                    // 检查是否为 URL
                    if (rawResult.contains("?") && rawResult.contains("qrCode=")) {
                        Uri uri = Uri.parse(rawResult);
                        String qrCode = uri.getQueryParameter("qrCode");
                        if (qrCode != null && !qrCode.isEmpty()) {
                            parsedQrCode = URLDecoder.decode(qrCode, "UTF-8");
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            Log.d("QRCodeScanResultFragment", rawResult + ", Parsed qrcode-> " + parsedQrCode);
        }
        return parsedQrCode;
    }

    /**
     * Removing every handler callback cancels the delayed show as well, so if this runs within 300
     * ms of the scan request the loading dialog never appears.
     */
    public final void releaseLoading() {
        handler.removeCallbacksAndMessages(null);
        Dialog dialog = loadingDialog;
        if (dialog != null && dialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both objects are created here, before onViewCreated posts to the handler, so
        // releaseLoading in onDestroyView always finds a handler.
        loadingDialog = new LoadingDialog(getContext());
        handler = new Handler(Looper.getMainLooper());
        return inflater.inflate(R.layout.fragment_qr_code_scan_result, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        releaseLoading();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = BaseViewModel.create(this, QRCodeOptionViewModel.class);
        viewModel.getResult().observe(this, new QRCodeResultObserver(this, 0));
        viewModel.getErrorMessage().observe(this, new QRCodeResultObserver(this, 1));

        messageView = view.findViewById(R.id.tv_message);
        retryButton = view.findViewById(R.id.tv_qr_code_retry);
        iconView = view.findViewById(R.id.ic_result_header);

        // A null or empty value from getQrCodeFromResult takes the unsupported-content branch,
        // which sends the event and then switches the screen to the error icon and a retry button.
        String qrCode = getQrCodeFromResult();
        if (TextUtils.isEmpty(qrCode)) {
            Event.EventBuilder event = new Event.EventBuilder("scanCompleted");
            event.putString("scanResult", "不支持扫到的内容");
            event.send();
            messageView.setText("不支持扫到的内容");
            retryButton.setText("重新扫描");
            retryButton.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.ic_qr_code_result_error);
            retryButton.setOnClickListener(new QRCodeRetryClickListener(this, 0));
        } else {
            // The dialog is only shown after a 300 ms delay, so a request that finishes and
            // releases the loading state sooner never flashes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            }, 300);
            viewModel.scan(qrCode);
            // The activity result is set as soon as the scan request is issued, before any
            // response arrives; a fragment with no activity skips this step.
            final Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("qrCode", qrCode);
                activity.setResult(Activity.RESULT_OK, intent);
            }
        }
    }

    public static final int DEFAULT_FLAG = 0;
}
