package com.ralrolix.ui.chat;

import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;

/**
 * Lets the chat list follow new content only while an answer is being produced.
 */
class PermissionResultCallback implements SmartStackLayoutManager.OnCanScrollListener {
    public final ChatLogic logic;

    public PermissionResultCallback(ChatLogic logic) {
        this.logic = logic;
    }

    @Override
    public final boolean canScroll() {
        return logic.isAiBusy();
    }
}
