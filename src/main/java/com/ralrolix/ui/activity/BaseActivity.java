/*
 * Runs the setup order subclasses rely on: set the layout when getLayoutId is non-zero, apply the
 * system bar styling, then call initData before initView.
 */
package com.ralrolix.ui.activity;

import android.os.Bundle;

public class BaseActivity extends BaseAct {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayoutId();
        if (layout != 0) {
            setContentView(layout);
        }
        initImmersionBar().init();
        initData();
        initView();
    }
}
