package com.ralrolix.ui.activity;

import android.view.View;

class ChatActivity2$3 implements View.OnClickListener {
    public final ChatActivity2 activity;

    public ChatActivity2$3(ChatActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // modeVoice selects input state 3.
        this.activity.inputMixView.setInputState(3);
    }
}
