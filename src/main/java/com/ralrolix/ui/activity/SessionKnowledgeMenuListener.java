/*
 * Click handler for ChatActivity's knowledge menu. It builds a popup with one item, using the
 * label and icon for add or remove depending on the current session's knowledge id. The choice
 * goes to a ChatStatusBarListener.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.ralrolix.R;
import com.ralrolix.ui.widget.CustomPopupMenu;

class SessionKnowledgeMenuListener implements View.OnClickListener {
    public final ChatActivity activity;

    public SessionKnowledgeMenuListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The menu offers removal when the session has a knowledge id, and adding otherwise.
        boolean isFavorite = !TextUtils.isEmpty(this.activity.session.getKnowledgeId());
        // The single item always has id 1, whichever action it shows, so the listener has to check
        // the session state again to tell add from remove.
        CustomPopupMenu.MenuItem[] menuItems = new CustomPopupMenu.MenuItem[]{
                new CustomPopupMenu.MenuItem(1, isFavorite ? "移出知识库" : "存入知识库", isFavorite ? R.drawable.ic_knowledge_remove : R.drawable.ic_knowledge_add)
        };
        // The popup is anchored to the clicked view and sends the chosen item to a new
        // ChatStatusBarListener for this activity.
        CustomPopupMenu menu = new CustomPopupMenu(this.activity, v, menuItems, new ChatStatusBarListener(this.activity));
        menu.show();
    }
}
