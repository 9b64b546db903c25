/*
 * Hides the keyboard when a finger lands on the chat list.
 */
package com.ralrolix.ui.chat;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the chat list hides the keyboard.
 */
class ChatListTouchListener implements View.OnTouchListener {
    public final ChatListHelper helper;

    public ChatListTouchListener(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            helper.activity.hideKeyboard();
        }
        // Not consuming the event lets the list still scroll and handle clicks normally.
        return false;
    }
}
