/*
 * Builds a two-type menu list of date rows and chat-session rows. The constructor registers one
 * binder per MenuItemTypeEnum value. addChatItem turns each SessionData into a chat row with its
 * selected and marked flags already set.
 */
package com.ralrolix.ui.adapter;

import android.text.TextUtils;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.MenuItemTypeEnum;
import com.ralrolix.model.SessionData;

import java.util.ArrayList;

public class MenuAdapter2 extends BaseMultiItemAdapter<MenuItem> {
    /**
     * False after the session list failed to load: the date headings are hidden.
     */
    public boolean showDayLogo = true;
    /**
     * The open session's knowledge id, which marks its row.
     */
    public String knowledgeId;

    public void setShowDayLogo(boolean showDayLogo) {
        this.showDayLogo = showDayLogo;
        notifyDataSetChanged();
    }

    public void setKnowledgeId(String knowledgeId) {
        // No notify call here, so rows already bound keep their old look until they are bound
        // again.
        this.knowledgeId = knowledgeId;
    }

    public MenuAdapter2() {
        onItemViewType(new ItemViewTypeListener(3));
        addItemType(MenuItemTypeEnum.DATE_TYPE.getValue(), new MenuDayListener());
        addItemType(MenuItemTypeEnum.CHAT_TYPE.getValue(), new MenuSessionListener());
    }

    public static void addChatItem(ArrayList<MenuItem> list, SessionData data, String selectedChatId){
        MenuItem item = new MenuItem(MenuItemTypeEnum.CHAT_TYPE,null,data);
        // A null or empty selectedChatId selects no row; otherwise only the session whose id
        // equals it is selected.
        if(!TextUtils.isEmpty(selectedChatId) && selectedChatId.equals(data.getChatSessionId())){
            item.setSelected(true);
        }else{
            item.setSelected(false);
        }
        // Marked whenever the session carries a non-empty knowledge id.
        item.setMarked(!TextUtils.isEmpty(data.getKnowledgeId()));
        list.add(item);
    }
}
