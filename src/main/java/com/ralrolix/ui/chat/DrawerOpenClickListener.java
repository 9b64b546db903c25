/*
 * Opens the session drawer or acts inside it; the kind decides which host type is expected.
 */
package com.ralrolix.ui.chat;

import android.view.View;

import androidx.core.view.GravityCompat;

/**
 * 0: the chat title opens the session drawer; 1: the drawer's "new chat" entry starts a new chat.
 */
class DrawerOpenClickListener implements View.OnClickListener {
    public final Object host;
    public final int kind;

    public DrawerOpenClickListener(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 0) {
            // Kind 0 must be built with a ChatListHelper and kind 1 with a DrawerLogic, or the
            // cast fails.
            ChatListHelper helper = (ChatListHelper) host;
            helper.activity.hideKeyboard();
            helper.activity.drawerLogic.drawerLayout.openDrawer(GravityCompat.START);
            return;
        }
        DrawerLogic logic = (DrawerLogic) host;
        logic.drawerLayout.closeDrawer(GravityCompat.START);
        // Reuses the new-chat button's own click handler rather than repeating its work.
        logic.activity.findViewById(com.ralrolix.R.id.new_chat).performClick();
    }
}
