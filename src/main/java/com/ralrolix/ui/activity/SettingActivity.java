/*
 * Runs the settings screen, which shows the user's name, phone and WeChat binding and lets the
 * user rename, bind or unbind WeChat, log out or delete the account. initView wires the clickable
 * views to onClick, and initData attaches observers whose results flow back into showUserInfo,
 * onWechatResult or the toast helpers. The WeChat bind is a round trip: onClick sends an auth
 * request, and a later intent flagged "wechat_login" with a code, received in onNewIntent, starts
 * the bind. The Boolean tag that showUserInfo puts on wechatText decides whether a tap on the
 * WeChat row unbinds or binds. Logout and account deletion both end by opening SplashActivity and
 * finishing this screen.
 */
package com.ralrolix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.UserInfoData;
import com.ralrolix.net.ApiResponse;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.ui.widget.LoadingDialog;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.utils.WechatUtils;
import com.ralrolix.viewModel.BaseViewModel;
import com.ralrolix.viewModel.DestoryViewModel;
import com.ralrolix.viewModel.LoginOutViewModel;
import com.ralrolix.viewModel.UpdateUserInfoViewModel;
import com.ralrolix.viewModel.UserViewModel;
import com.ralrolix.viewModel.WechatViewModel;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Set from nameText when save is tapped, and put back into nameText if the update request
     * reports an error.
     */
    public String oldName;
    public TextView nameText;
    public RelativeLayout nameLayout;
    public EditText nameEdit;
    public TextView saveButton;
    public RelativeLayout nameEditLayout;
    public Toolbar toolbar;
    public TextView phoneText;
    public TextView logoutButton;
    public TextView destroyButton;
    public RelativeLayout wechatLayout;
    public TextView wechatText;

    public UserViewModel userViewModel;
    public UpdateUserInfoViewModel updateUserInfoViewModel;
    public WechatViewModel wechatViewModel;
    public LoginOutViewModel loginOutViewModel;
    public DestoryViewModel destroyViewModel;
    /**
     * Created on first use by showLoading and reused after that; onWechatResult dismisses it when
     * a bind or unbind answer arrives.
     */
    public LoadingDialog loadingDialog;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public final void initView() {
        super.initView();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        nameLayout = findViewById(R.id.rl_name);
        nameText = findViewById(R.id.tv_name);
        nameEditLayout = findViewById(R.id.rl_name_edit);
        nameEdit = findViewById(R.id.et_name);
        saveButton = findViewById(R.id.tv_save);
        phoneText = findViewById(R.id.tv_phone);
        logoutButton = findViewById(R.id.tv_logout);
        destroyButton = findViewById(R.id.tv_destory);
        wechatLayout = findViewById(R.id.rl_wechat);
        wechatText = findViewById(R.id.tv_wechat);

        nameText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        destroyButton.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(view -> finish());
    }

    @Override
    public final void initData() {
        super.initData();
        wechatViewModel = BaseViewModel.create(this, WechatViewModel.class);
        // Binding returns fresh user info and unbinding returns none, so an unbind fetches it again;
        // both end in showUserInfo, which refreshes the name, phone and WeChat rows.
        wechatViewModel.getBindResult().observe(this, response -> onWechatResult(response, response.getData()));
        wechatViewModel.getUnbindResult().observe(this, response -> onWechatResult(response, null));

        userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
        userViewModel.fetchUserInfo();
        userViewModel.getUserInfo().observe(this, userInfoData -> showUserInfo(userInfoData));
        // A plain error only shows a toast, while invalid info goes through showToast, which also
        // calls UIUtils.finishActivity.
        userViewModel.getError().observe(this, message -> UIUtils.showToast(this, message));
        userViewModel.getInvalidInfo().observe(this, message -> showToast(message.getMsg()));

        loginOutViewModel = new ViewModelProvider(this).get(LoginOutViewModel.class);
        loginOutViewModel.getLoginOutResult().observe(this, result -> {
            // The stored token is removed before leaving; ShareFileActivity reads the same
            // "loginToken" key to choose between SplashActivity and KnowledgeImportActivity.
            MmkvManager.getInstance().remove("loginToken");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        });

        destroyViewModel = new ViewModelProvider(this).get(DestoryViewModel.class);
        destroyViewModel.getDestroyResult().observe(this, result -> {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        });
        destroyViewModel.getError().observe(this, message -> UIUtils.showToast(this, message));
        destroyViewModel.getInvalidInfo().observe(this, message -> showToast(message.getMsg()));

        updateUserInfoViewModel = new ViewModelProvider(this).get(UpdateUserInfoViewModel.class);
        // The result carries only the new name, so the rows are refreshed from fresh user info.
        updateUserInfoViewModel.getUpdateUserInfoResult().observe(this, result -> {
            UIUtils.showToast(this, "修改成功");
            nameEditLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            userViewModel.fetchUserInfo();
        });
        // On failure the shown name is reset to oldName and the read-only row returns, but
        // nameEdit keeps the text the user typed.
        updateUserInfoViewModel.getError().observe(this, message -> {
            UIUtils.showToast(this, message);
            nameText.setText(oldName);
            nameEditLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
        });
        updateUserInfoViewModel.getInvalidInfo().observe(this, message -> showToast(message.getMsg()));
    }

    /**
     * Used for invalid-info responses from three view models; the alive check avoids a toast and
     * finish on a screen that is already closing.
     */
    public final void showToast(String message) {
        if (!isFinishing() && !isDestroyed()) {
            UIUtils.showToast(SettingActivity.this, message);
            UIUtils.finishActivity(this);
        }
    }

    /**
     * Ends the loading shown when the request started; a failed bind or unbind shows its message.
     */
    public final void onWechatResult(ApiResponse<?> response, UserInfoData userInfoData) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Failure is checked first, so a failed bind never touches the rows; a successful bind
        // carries data and is shown at once, while an unbind passes null and triggers a refetch.
        if (!response.isSuccess()) {
            UIUtils.showToast(this, response.getMsg());
        } else if (userInfoData != null) {
            showUserInfo(userInfoData);
        } else {
            userViewModel.fetchUserInfo();
        }
    }

    /**
     * Called before each bind or unbind request so the dialog is up while the request runs.
     */
    public final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Skipped once the activity is finishing or destroyed; otherwise it also stores the uid in
     * MMKV and copies the name into nameEdit, so editing starts from the current name.
     */
    public final void showUserInfo(UserInfoData userInfoData) {
        if (!isFinishing() && !isDestroyed()) {
            MmkvManager.getInstance().putString("uid", userInfoData.getUid());
            nameText.setText(userInfoData.getName());
            phoneText.setText(userInfoData.getPhoneNumber());
            nameEdit.setText(userInfoData.getName());
            wechatLayout.setVisibility(View.VISIBLE);
            String wx = userInfoData.getWechatName();
            // the tag records whether a WeChat account is bound
            if (TextUtils.isEmpty(wx)) {
                wechatText.setText("未绑定");
                wechatText.setTag(false);
            } else {
                wechatText.setText(wx);
                wechatText.setTag(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the name swaps the read-only row for the edit row; the save path or an update
        // result swaps them back.
        if (v == nameText) {
            nameLayout.setVisibility(View.GONE);
            nameEditLayout.setVisibility(View.VISIBLE);
        } else if (v == saveButton) {
            // Hides the soft keyboard before the save request goes out.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            oldName = nameText.getText().toString();
            String newName = nameEdit.getText().toString();
            // Only a zero-length name is rejected without a request; a name of two spaces is not
            // empty by TextUtils.isEmpty and is sent.
            if (TextUtils.isEmpty(newName)) {
                UIUtils.showToast(this, "昵称不能为空");
            } else {
                updateUserInfoViewModel.fetchUpdateUserInfo(newName);
            }
        } else if (v == logoutButton) {
            // The logout request is made only from the dialog's right button; the left button just
            // closes the dialog.
            CustomDialog dialog = new CustomDialog(this);
            dialog.setTitle("确认退出登录？")
                    .initLeftBtn("取消")
                    .initRightBtn("退出登录")
                    .setRightBtnListener(view -> {
                        loginOutViewModel.fetchLoginOut();
                        dialog.dismiss();
                    })
                    .setLeftBtnListener(view -> dialog.dismiss())
                    .show();
        } else if (v == destroyButton) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setTitle("注销后账号历史信息将清空无法找回，是否确认")
                    .initLeftBtn("取消")
                    .initRightBtn("注销账号")
                    .setRightBtnListener(view -> {
                        destroyViewModel.fetchDestroy();
                        dialog.dismiss();
                    })
                    .setLeftBtnListener(view -> dialog.dismiss())
                    .show();
        } else if (v == wechatLayout) {
            // Before any user info arrives the tag is null, so a tap is treated as unbound and
            // starts the bind flow.
            Object tag = wechatText.getTag();
            if (tag != null && (boolean) tag) {
                // Each tap on the row logs the same event, with its "wechatBinding" value set by
                // which branch runs.
                Event.EventBuilder eventBuilder = new Event.EventBuilder("clickWechatID");
                eventBuilder.putString("wechatBinding", "是");
                eventBuilder.send();

                // Loading is shown before unbind so the dialog is already up when onWechatResult
                // dismisses it.
                Runnable task = () -> {
                    showLoading();
                    wechatViewModel.unbind();
                };
                CustomDialog dialog = new CustomDialog(this);
                dialog.setTitle("要解除微信的绑定吗？")
                        .initLeftBtn("取消")
                        .initRightBtn("确定", ContextCompat.getColor(this, R.color.color_618DE3))
                        .setRightBtnListener(view -> {
                            task.run();
                            dialog.dismiss();
                        })
                        .setLeftBtnListener(view -> dialog.dismiss())
                        .show();
            } else {
                Event.EventBuilder eventBuilder = new Event.EventBuilder("clickWechatID");
                eventBuilder.putString("wechatBinding", "否");
                eventBuilder.send();

                // Passes this class's canonical name with the WeChat auth request.
                WechatUtils.sendAuthRequest(this, SettingActivity.class.getCanonicalName());
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String flag = intent.getStringExtra("flag");
        // Intents without the "wechat_login" flag are ignored; a missing or empty code shows a
        // failure toast and does not show the loading dialog.
        if ("wechat_login".equals(flag)) {
            String code = intent.getStringExtra("code");
            if (TextUtils.isEmpty(code)) {
                UIUtils.showToast(this, "微信绑定失败");
            } else {
                showLoading();
                wechatViewModel.bind(code);
            }
        }
    }
}
