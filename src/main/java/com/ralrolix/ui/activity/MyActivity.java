/*
 * Runs the profile screen: initData wires the toolbar, entries, logout text and banner to one
 * click handler, initView starts an app version check and an ad fetch, and onResume refreshes user
 * info on every return to the screen. Results arrive through MyObserver instances told apart by an
 * int, each set of observers registered once per view model. onClick branches by view identity to
 * the logout confirmation, the update check against versionInfo, three other screens or the
 * banner's web page, while exitLogin clears the stored token and broadcasts an "exit" action.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.AdsData;
import com.ralrolix.model.VersionInfo;
import com.ralrolix.ui.utils.UpdateMarket;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.AdsViewModel;
import com.ralrolix.viewModel.CheckAppVersionViewModel;
import com.ralrolix.viewModel.LoginOutViewModel;
import com.ralrolix.viewModel.UserViewModel;
import com.gyf.immersionbar.ImmersionBar;

public class MyActivity extends BaseActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE = 0;

    public Toolbar toolbar;
    public TextView titleView;
    public TextView logoutButton;

    public RelativeLayout updateEntry;
    public TextView versionText;
    public TextView settingsEntry;
    public RelativeLayout feedbackEntry;
    public RelativeLayout privacyEntry;

    public AdsData adsData;
    public ImageView headerImage;
    public ImageView bannerImage;

    public UserViewModel userViewModel;
    public LoginOutViewModel loginOutViewModel;
    public CheckAppVersionViewModel checkAppVersionViewModel;
    public AdsViewModel adsViewModel;
    /**
     * Null is treated as no update available: the update entry then shows the already-latest
     * toast.
     */
    public VersionInfo versionInfo;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_my;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        ImmersionBar immersionBar = super.initImmersionBar();
        // transparent status and navigation bars, full screen
        immersionBar.transparentBar();
        immersionBar.fitsSystemWindows(false);
        return immersionBar;
    }

    @Override
    public final void initView() {
        // Any throw here, including from observe or either fetch call, is only logged, so the
        // screen still opens without version or ad data.
        try {
            checkAppVersionViewModel = new ViewModelProvider(this).get(CheckAppVersionViewModel.class);
            checkAppVersionViewModel.getUpdateResult().observe(this, new MyObserver(this, 1));
            checkAppVersionViewModel.getError().observe(this, new MyObserver(this, 2));
            checkAppVersionViewModel.getInvalidInfo().observe(this, new MyObserver(this, 3));
            if (null != checkAppVersionViewModel) {
                checkAppVersionViewModel.checkAppVersion();
            }

            adsViewModel = new ViewModelProvider(this).get(AdsViewModel.class);
            adsViewModel.getAdsData().observe(this, new MyObserver(this, 4));
            adsViewModel.fetchAdsData();
        } catch (Throwable e) {
            Log.e("sample_myactivity", e.getMessage());
        }
    }

    @Override
    public final void initData() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        titleView = this.findViewById(R.id.title);

        logoutButton = this.findViewById(R.id.text_logout);

        updateEntry = this.findViewById(R.id.button_update);
        versionText = this.findViewById(R.id.text_version);
        feedbackEntry = this.findViewById(R.id.button_feedback);
        privacyEntry = this.findViewById(R.id.button_privacy);
        settingsEntry = this.findViewById(R.id.text_settings);

        headerImage = this.findViewById(R.id.image_header);
        bannerImage = this.findViewById(R.id.image_banner);

        logoutButton.setOnClickListener(this);

        titleView.setOnClickListener(this);

        updateEntry.setOnClickListener(this);
        feedbackEntry.setOnClickListener(this);
        privacyEntry.setOnClickListener(this);
        settingsEntry.setOnClickListener(this);
        bannerImage.setOnClickListener(this);

        this.versionText.setText("1.2.7.0");

        View editButton = this.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        this.toolbar.setNavigationOnClickListener(new NavigationClickListener(this, 3));

        View rootView = this.getWindow().getDecorView();
        // View.post queues the task to run later on the UI thread once the decor view is attached,
        // not during initData.
        rootView.post(new DecorViewPostTask(2, MyActivity.this, rootView));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 重新获取用户信息
        if (userViewModel == null) {
            userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
            userViewModel.getUserInfo().observe(this, new MyObserver(this, 5));
            userViewModel.getError().observe(this, new MyObserver(this, 6));
            userViewModel.getInvalidInfo().observe(this, new MyObserver(this, 7));
        }
        if (null != userViewModel) {
            // Fetches on every resume, so coming back from another screen reloads the user info.
            userViewModel.fetchUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Kept outside the else-if chain below; the logout view matches none of those views, so
        // only one branch acts per tap.
        if (v == this.logoutButton) {
            final CustomDialog dialog = new CustomDialog(this);
            dialog.setTitle("确认退出登录？")
                    .initLeftBtn("取消")
                    .initRightBtn("退出登录")
                    // 确定
                    .setRightBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loginOutViewModel = new ViewModelProvider(MyActivity.this).get(LoginOutViewModel.class);
                            loginOutViewModel.fetchLoginOut();
                            // The fetch is requested before the observer is attached; LiveData
                            // still hands the newly attached active observer its latest value.
                            loginOutViewModel.getLoginOutResult().observe(MyActivity.this, new MyObserver(MyActivity.this, 0));

                            dialog.dismiss();
                        }
                    })
                    // 取消
                    .setLeftBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        if (v == updateEntry) {
            // Only a non-null versionInfo whose isCanUpdate is true opens the market with its
            // download URL; every other case shows the same already-latest toast.
            if (versionInfo == null) {
                UIUtils.showToastOnUiThread(this, "已经是最新版本");
            } else {
                if (versionInfo.isCanUpdate()) {
                    UpdateMarket.openMarket(this, versionInfo.getDownloadUrl());
                } else {
                    UIUtils.showToastOnUiThread(this, "已经是最新版本");
                }
            }
        } else if (v == privacyEntry) {
            startActivity(new Intent(this, PrivacyActivity.class));
        } else if (v == feedbackEntry) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (v == settingsEntry) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (v == bannerImage) {
            Event.sendEvent("clickProfileBanner");
            Intent intent = new Intent(this, X5WebViewActivity.class);
            // adsData must be non-null by the time the banner is tapped, otherwise getClick_url
            // throws here.
            intent.putExtra("url", adsData.getClick_url());
            startActivity(intent);
        }
    }

    public final void exitLogin(String toastMsg) {
        // The token is removed before the finishing check, so it is cleared even when the activity
        // is already going away and no UI step follows.
        MmkvManager.getInstance().remove("loginToken");
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Intent broadcastIntent = new Intent("exit");
        // An implicit broadcast with the action "exit"; any receiver registered for that action
        // gets it.
        this.sendBroadcast(broadcastIntent);

        UIUtils.showToastOnUiThread(this, toastMsg);
        UIUtils.clearLoginAndPreLogin(this);
    }
}
