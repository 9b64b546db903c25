package com.ralrolix.ui.chat;

import android.view.View;

/**
 * Down button handler that scrolls the list to its bottom.
 */
class ChatListHelper$3 implements View.OnClickListener {
    public final ChatListHelper helper;

    public ChatListHelper$3(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(View view) {
        this.helper.layoutManager.scrollToBottom();
    }
}
