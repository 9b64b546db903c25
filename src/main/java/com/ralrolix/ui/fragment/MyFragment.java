/*
 * Shows the signed-in account and its verification status, and offers a logout button and a
 * test-session entry. The view gets user info from an activity-scoped UserViewModel: it asks for a
 * fetch, then observes the result and error streams. Logout goes through a confirmation dialog.
 * Confirming asks LoginOutViewModel to sign out, and once that reports any result, forceLogout
 * clears the stored token and replaces the activity with the login screen.
 */
package com.ralrolix.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.ui.activity.LoginActivity;
import com.ralrolix.ui.activity.TestSessionActivity;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.LoginOutViewModel;
import com.ralrolix.viewModel.UserViewModel;

public class MyFragment extends Fragment implements View.OnClickListener {
    public TextView accountView;
    public TextView statusView;
    public ImageView sessionButton;
    public TextView logoutButton;
    public static final int LOGOUT_REQUEST_CODE = 0;
    public UserViewModel userViewModel;
    public LoginOutViewModel loginOutViewModel;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my, container, false);
        logoutButton = view.findViewById(R.id.logoutButton);
        accountView = view.findViewById(R.id.account);
        statusView = view.findViewById(R.id.status);
        sessionButton = view.findViewById(R.id.session);
        logoutButton.setOnClickListener(this);
        sessionButton.setOnClickListener(this);
        // Scoping to the host activity means each creation of this view gets the same instance
        // while that activity lives.
        userViewModel = new ViewModelProvider(getActivity()).get(UserViewModel.class);
        userViewModel.fetchUserInfo();
        // 观察数据
        userViewModel.getUserInfo().observe(getViewLifecycleOwner(), userInfo -> {
            // Prefers the phone number and falls back to the name: an empty or null phone number
            // shows the name instead.
            if (TextUtils.isEmpty(userInfo.getPhoneNumber())) {
                accountView.setText(userInfo.getName());
            } else {
                accountView.setText(userInfo.getPhoneNumber());
            }
            statusView.setText(userInfo.isUser_Verified() ? "已认证" : "未认证");
        });
        // Both observers use this fragment's view as lifecycle owner. They are removed when
        // this fragment's view is destroyed.
        userViewModel.getError().observe(getViewLifecycleOwner(), visitQueryResponseApiException -> {
            // The error value is ignored; every error shows the same toast.
            UIUtils.showToastOnUiThread(getActivity(), "获取用户信息失败");
        });
        return view;
    }

    @Override
    public void onClick(View view) {
        // One listener serves both views, which are told apart by identity against the stored
        // fields.
        if (view == logoutButton) {
            CustomDialog dialog = new CustomDialog(getActivity());
            dialog.setTitle("确定退出登录")
                    .setContent("退出登录后将不会保留历史对话结果")
                    .initLeftBtn("取消")
                    .initRightBtn("确定")
                    .setRightBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The view model and its observer are set up only when the user
                            // confirms; the observer uses the activity as owner, so it stays until
                            // the activity is destroyed.
                            loginOutViewModel = new ViewModelProvider(getActivity()).get(LoginOutViewModel.class);
                            loginOutViewModel.fetchLoginOut();
                            // The result value is not inspected: any emission leads to
                            // forceLogout.
                            loginOutViewModel.getLoginOutResult().observe(getActivity(), result -> forceLogout("退出登录成功"));
                            dialog.dismiss();
                        }
                    })
                    .setLeftBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (view == sessionButton) {
            startActivity(new Intent(getActivity(), TestSessionActivity.class));
        }
    }

    public void forceLogout(String message) {
        // The token is removed before the activity check, so it is cleared even when no navigation
        // can happen.
        MmkvManager.getInstance().remove("loginToken");
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // 切换到主线程显示 Toast
            UIUtils.showToastOnUiThread(getActivity(), message);
            // 跳转到登录页
            startActivity(new Intent(getActivity(), LoginActivity.class));
            // Finishing the current activity keeps back navigation from returning to it after
            // logout.
            getActivity().finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
