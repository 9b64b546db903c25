package com.ralrolix.ui.activity;

import android.view.View;

class ChatActivity2$2 implements View.OnClickListener {
    public final ChatActivity2 activity;

    public ChatActivity2$2(ChatActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // modeImage selects input state 2.
        this.activity.inputMixView.setInputState(2);
    }
}
