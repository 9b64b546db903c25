/*
 * A one-shot drawer listener: once the drawer has finished closing, it unregisters itself and
 * opens the chat for the session of the tapped row, so the chat starts only after the close
 * animation.
 */
package com.ralrolix.ui.chat;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrolix.model.MenuItem;
import com.ralrolix.model.SessionData;
import com.ralrolix.ui.activity.ChatActivity;

class StartChatDrawerListener extends DrawerLayout.SimpleDrawerListener {
    public final DrawerLogic logic;
    public final MenuItem menuItem;

    public StartChatDrawerListener(DrawerLogic logic, MenuItem menuItem) {
        this.logic = logic;
        this.menuItem = menuItem;
    }

    @Override
    public void onDrawerClosed(android.view.View drawerView) {
        // Removed first so that later closes of the drawer do not start this chat again.
        logic.drawerLayout.removeDrawerListener(this);
        SessionData sessionData = menuItem.getChatMenuItem();
        ChatActivity.startChat(logic.activity, sessionData, false);
    }
}
