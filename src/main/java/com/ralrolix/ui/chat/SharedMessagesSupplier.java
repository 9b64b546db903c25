/*
 * Supplies the rows ticked for sharing, in list order, by scanning every adapter position.
 */
package com.ralrolix.ui.chat;

import com.ralrolix.model.ChatDataDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

class SharedMessagesSupplier implements Supplier<List<ChatDataDetail>> {
    public final ChatListHelper helper;

    public SharedMessagesSupplier(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final List<ChatDataDetail> get() {
        // A new list is built on each call; the items in it are the adapter's own objects.
        ArrayList arrayList = new ArrayList();
        int count = this.helper.getItemCount();
        for (int i = 0;i<count;i++){
            ChatDataDetail item = this.helper.adapter.getItem(i);
            // One missing row makes the whole result null rather than a partial list.
            if(null== item){
                return null;
            }
            if(item.isShareChecked()){
                arrayList.add(item);
            }
        }
        return arrayList;
    }
}
