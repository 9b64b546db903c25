package com.ralrolix.ui.activity;

import android.view.View;

class ChatActivity$5 implements View.OnClickListener {
    public final ChatActivity activity;

    public ChatActivity$5(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Retry reloads the current session's history.
        activity.loadSessionDetail();
    }
}
