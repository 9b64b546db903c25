package com.ralrolix.ui.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolix.R;
import com.ralrolix.ui.activity.QRCodeScanActivity;
import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.zxing.BarcodeCameraScanFragment;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.QRCodeAnalyzer;

/**
 * Scan screen limited to QR codes; a successful decode opens QRCodeScanResultFragment in the
 * hosting activity.
 */
public class QRCodeScanFragment extends BarcodeCameraScanFragment {
    // Layout of the scan screen
    @Override
    public final int getLayoutId() {
        return R.layout.fragment_qr_code_scan;
    }

    @Override
    public final void initUI() {
        super.initUI();
        // Called after super.initUI() so this viewfinder style is applied last.
        viewfinderView.setViewfinderStyle(0);
    }

    // Analyzer restricted to QR codes
    @Override
    public final Analyzer<Result> createAnalyzer() {
        DecodeConfig decodeConfig = new DecodeConfig();
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS);
        // The analyzer accepts only the format set given to setHints.
        decodeConfig.setFullAreaScan(true);
        return new QRCodeAnalyzer(decodeConfig);
    }

    @Override
    public final void initCameraScan(CameraScan<Result> baseCameraScan) {
        // Runs the base setup first, then applies the calls and the flag below to the same
        // instance.
        super.initCameraScan(baseCameraScan);
        baseCameraScan.setPlayBeep(true);
        baseCameraScan.setVibrate(true);
        baseCameraScan.setNeedTouchZoom(true);
    }

    // Scan succeeded: show the result fragment in the hosting activity
    @Override
    public final void onScanResultCallback(AnalyzeResult<Result> analyzeResult) {
        // The analyze result wraps the ZXing Result decoded by the QR analyzer.
        final String scannedText = analyzeResult.getResult().getText();
        Log.d("QRCodeScanFragment", "Scanned text: " + scannedText);

        final FragmentActivity activity = getActivity();
        // Only a QRCodeScanActivity host gets the result screen; any other host only logs the
        // text.
        if (activity instanceof QRCodeScanActivity) {
            final QRCodeScanActivity scanActivity = (QRCodeScanActivity) activity;
            // The switch runs 80 ms later on viewfinderView's queue, not inside this callback; scannedText and
            // scanActivity are final so the runnable can capture them.
            viewfinderView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanActivity.applyStatusBarStyle(false);
                    scanActivity.setTitleBar("登录确认", false);
                    Fragment fragment = new QRCodeScanResultFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", scannedText);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = scanActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.content_container, fragment);
                    ft.commitAllowingStateLoss();
                }
            }, 80);
        }
    }

    @Override
    public final void onScanResultFailure() {
    }
}
