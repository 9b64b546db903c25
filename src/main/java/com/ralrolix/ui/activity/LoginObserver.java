package com.ralrolix.ui.activity;

import androidx.lifecycle.Observer;

import com.ralrolix.utils.UIUtils;

/**
 * Results of the SMS login screen: the code request's success (kind 0) and error (kind 1), the
 * login's success (kind 2) and error (kind 3). Each message is shown; a successful login opens the
 * chat.
 */
class LoginObserver implements Observer<String> {
    public final LoginActivity activity;
    public final int kind;

    public LoginObserver(LoginActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(String message) {
        UIUtils.showToastOnUiThread(activity, message);
        if (kind == 2) {
            ChatActivity.startChat(activity, null, false);
            activity.finish();
        }
    }
}
