/*
 * Scrolls the chat list to its last row, through the helper's layout manager, whenever the view is
 * tapped.
 */
package com.ralrolix.ui.chat;

import android.view.View;

class ScrollDownClickListener implements View.OnClickListener {
    public final ChatListHelper helper;

    public ScrollDownClickListener(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(View view) {
        this.helper.layoutManager.scrollToBottom();
    }
}
