/*
 * Hosts the QR scanner: initView wires the toolbar and back button, then shows QRCodeScanFragment
 * at once if camera permission is granted, or else a non-cancelable dialog whose buttons finish
 * the activity or request the permission. showScanner switches to the dark bar and title style and
 * swaps the fragment into content_container. Entry and exit events are sent from initView and
 * onDestroy.
 */
package com.ralrolix.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.ui.fragment.QRCodeScanFragment;
import com.ralrolix.ui.widget.CustomDialog;
import com.gyf.immersionbar.ImmersionBar;

public class QRCodeScanActivity extends BaseActivity {

    public static final int defaultCode = 0;
    public Toolbar toolbar;
    public ImageView backButton;
    public TextView titleView;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_qr_code_scan;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        // Skips the base style and applies the dark style directly.
        applyStatusBarStyle(true);
        return ImmersionBar.with(this);
    }

    @Override
    public final void initView() {
        super.initView();

        Event.sendEvent("enterQRScan");

        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_button);
        titleView = findViewById(R.id.title_view);

        backButton.setOnClickListener(new ClickListener(this, 5));

        // 沉浸式状态栏
        ImmersionBar bar = ImmersionBar.with(this);
        // titleBar is applied only when the layout has a toolbar, avoiding a null view.
        if (toolbar != null) {
            bar.titleBar(toolbar, true);
        }
        bar.init();

        // The same task is handed to the confirm listener, so the scanner can be shown from the
        // permission flow as well as directly.
        var showScannerTask = new ShowScannerTask();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScannerTask.run();
        } else {
            var dialog = new CustomDialog(this);
            // Both cancel flags are off, so the dialog can only be left through its two buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle("允许访问相机")
                    .setContent("示例应用想要获取您的相机权限，用于支持您进行扫码登录")
                    .initLeftBtn("取消")
                    .initRightBtn("去设置")
                    .setLeftBtnListener(new ScanDialogCancelListener(this, dialog))
                    .setRightBtnListener(new ScanDialogConfirmListener(this, dialog, this, showScannerTask))
                    .show();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Event.sendEvent("quitQRScan");
    }

    public final void showScanner() {
        applyStatusBarStyle(true);
        setTitleBar("扫描二维码", true);
        var scannerCodeFragment = new QRCodeScanFragment();
        // 显示扫码 Fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, scannerCodeFragment);
        // commitAllowingStateLoss lets the swap go through even after state was saved, e.g. when
        // reached from a permission callback.
        transaction.commitAllowingStateLoss();
    }

    /**
     * darkMode true gives light title text and a white back icon for a dark bar; false gives
     * title-colored text and a black icon.
     */
    public final void setTitleBar(String title, boolean darkMode) {
        titleView.setText(title);
        // 标题颜色
        titleView.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.bar_light : R.color.text_title));
        // 返回按钮图标
        backButton.setImageResource(darkMode ? R.drawable.icon_back_white : R.drawable.icon_back_black);
    }

    /**
     * darkMode true sets both bars to bar_dark with light status text and icons; false uses
     * bar_light with dark ones, and content is drawn under the bars either way.
     */
    public final void applyStatusBarStyle(boolean darkMode) {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.statusBarColorInt(ContextCompat.getColor(this, darkMode ? R.color.bar_dark : R.color.bar_light));
        bar.navigationBarColorInt(ContextCompat.getColor(this, darkMode ? R.color.bar_dark : R.color.bar_light));
        bar.statusBarDarkFont(!darkMode);
        bar.navigationBarDarkIcon(!darkMode, 0.2f);
        bar.fitsSystemWindows(false);
        bar.init();
    }

    /**
     * Inner class, so it holds this activity and can call showScanner when passed into the
     * permission flow.
     */
    class ShowScannerTask implements Runnable {
        @Override
        public void run() {
            showScanner();
        }
    }
}
