/*
 * Base activity that records each instance in ActivityManager from onCreate until onDestroy. It
 * supplies hooks for subclasses: a layout id, data and view setup, and a preconfigured
 * ImmersionBar with white bars and dark icons. hideKeyboard closes the soft keyboard using
 * whichever window token is available.
 */
package com.ralrolix.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralrolix.R;
import com.gyf.immersionbar.ImmersionBar;

public class BaseAct extends AppCompatActivity {
    public BaseAct self;
    public int getLayoutId() {
        // 0 means no layout, and BaseActivity then skips setContentView.
        return 0;
    }

    /**
     * Returns the configured bar without further use here; BaseActivity calls init() on the result
     * during onCreate.
     */
    public ImmersionBar initImmersionBar() {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.fitsSystemWindows(true);
        Activity activity = this;
        // status and navigation bar use the same color resource
        int color = ContextCompat.getColor(activity, R.color.white);
        bar.statusBarColorInt(color);
        int navigationColor = ContextCompat.getColor(activity, R.color.white);
        bar.navigationBarColorInt(navigationColor);
        bar.autoDarkModeEnable(true, 0.2F);
        bar.statusBarDarkFont(true);
        bar.navigationBarDarkIcon(true, 0.2f);
        return bar;
    }

    public void initData() {
    }

    public void initView() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate and removed in onDestroy. Until destroyed, the activity stays
        // listed and can be closed by finishAll.
        ActivityManager.getInstance().activities.add(this);
        self = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().activities.remove(this);
    }

    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            // The focused view's token is preferred. The decor view is used only when nothing has
            // focus.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                return;
            }
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
            }
        }
    }
}
