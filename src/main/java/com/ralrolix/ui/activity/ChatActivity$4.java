package com.ralrolix.ui.activity;

import android.view.View;

class ChatActivity$4 implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatActivity$4(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Tapping the session list container refetches the sessions.
        this.activity.refreshSessionList();
    }
}
