/*
 * Starts a new conversation from the chat screen: it clears the drawer's selected session, then
 * asks the activity to load an empty conversation and refresh the session list.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.log.Event;
import com.ralrolix.model.MenuItem;
import com.ralrolix.ui.adapter.MenuAdapter2;
import com.ralrolix.ui.chat.DrawerLogic;

class NewChatClickListener implements View.OnClickListener {
    public final ChatActivity activity;

    public NewChatClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // An empty chat list already is a new conversation, so only a toast is shown and nothing
        // is logged.
        if(this.activity.chatLogic.listHelper.adapter.getItemCount() == 0){
            this.activity.showToast("已经是最新对话啦");
            return;
        }

        Event.sendEvent("addChat");
        this.activity.hideKeyboard();
        // 取消侧边栏中选中的会话
        DrawerLogic logic = this.activity.drawerLogic;
        MenuAdapter2 adapter = logic.menuAdapter;
        int position = logic.currentPosition;
        int itemCount = adapter.getItemCount();
        // currentPosition may be -1 or beyond the list, so it is checked before the row is
        // unselected.
        if (position >= 0 && position < itemCount) {
            MenuItem item = adapter.getItem(position);
            if (item != null) {
                item.setSelected(false);
                adapter.notifyItemChanged(position);
            }
        }
        logic.currentPosition = -1;
        this.activity.refreshConversation(null);
        this.activity.refreshSessionList();
    }
}
