package com.ralrolix.ui.activity;

import com.gyf.immersionbar.OnKeyboardListener;
import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;
import com.ralrolix.ui.widget.CustomPopupMenu;

/**
 * The chat screen's keyboard listener (the list stays at its last row when the keyboard opens) and
 * its "fun" menu (1: save the current session to the knowledge base or remove it).
 */
public class ChatStatusBarListener implements OnKeyboardListener, CustomPopupMenu.OnMenuItemClickListener {
    public final ChatActivity activity;

    public ChatStatusBarListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
        if (!isPopup || activity.chatLogic == null) {
            return;
        }
        SmartStackLayoutManager layoutManager = activity.chatLogic.listHelper.layoutManager;
        if (layoutManager.atBottom) {
            layoutManager.scrollToBottom();
        }
    }

    @Override
    public void onMenuItemClick(int menuItemId) {
        if (menuItemId == 1 && activity.session != null) {
            activity.drawerLogic.toggleKnowledge(activity, activity.session, "fun");
        }
    }
}
