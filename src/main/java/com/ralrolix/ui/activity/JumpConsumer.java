package com.ralrolix.ui.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.g.gysdk.GYManager;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * End of the splash timer: with a login token the user goes to the chat, with a valid one-click
 * pre-login result to GyLoginActivity (which finishes itself without one), else to the SMS login.
 */
class JumpConsumer implements Consumer<Long> {
    public final SplashActivity activity;
    public final int kind;

    public JumpConsumer(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Long tick) {
        if (!TextUtils.isEmpty(activity.token)) {
            ChatActivity.startChat(activity, null, false);
        } else if (activity.gyResponse != null && GYManager.getInstance().isPreLoginResultValid()) {
            Intent intent = new Intent(activity, GyLoginActivity.class);
            intent.putExtra("preLoginResponse", activity.gyResponse);
            activity.startActivity(intent);
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
        activity.finish();
    }
}
