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
import com.king.camera.scan.BaseCameraScan;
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
    public final int h() {
        return R.layout.fragment_qr_code_scan;
    }

    @Override
    public final void j() {
        super.j();
        // Called after super.j() so this viewfinder style is applied last.
        e.setViewfinderStyle(0);
    }

    // Analyzer restricted to QR codes
    @Override
    public final Analyzer g() {
        DecodeConfig decodeConfig = new DecodeConfig();
        decodeConfig.a = DecodeFormatManager.a;
        // The analyzer accepts only the format set assigned to decodeConfig.a.
        decodeConfig.c = true;
        return new QRCodeAnalyzer(decodeConfig);
    }

    @Override
    public final void i(BaseCameraScan baseCameraScan) {
        // Runs the base setup first, then applies the calls and the flag below to the same
        // instance.
        super.i(baseCameraScan);
        baseCameraScan.e();
        baseCameraScan.f();
        baseCameraScan.i = true;
    }

    // Scan succeeded: show the result fragment in the hosting activity
    @Override
    public final void b(AnalyzeResult analyzeResult) {
        // Assumes the analyze result wraps a ZXing Result; any other type throws
        // ClassCastException here.
        final String scannedText = ((Result)analyzeResult.a).a;
        Log.d("QRCodeScanFragment", "Scanned text: " + scannedText);

        final FragmentActivity activity = getActivity();
        // Only a QRCodeScanActivity host gets the result screen; any other host only logs the
        // text.
        if (activity instanceof QRCodeScanActivity) {
            final QRCodeScanActivity scanActivity = (QRCodeScanActivity) activity;
            // The switch runs 80 ms later on e's queue, not inside this callback; scannedText and
            // scanActivity are final so the runnable can capture them.
            e.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanActivity.applyStatusBarStyle(false);
                    scanActivity.setTitleBar("登录确认", false);
                    Fragment fragment = new QRCodeScanResultFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", scannedText);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = scanActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.d();
                    ft.g(R.id.content_container, fragment, null, 2);
                    ft.d();
                }
            }, 80);
        }
    }

    @Override
    public final void c() {
    }
}
