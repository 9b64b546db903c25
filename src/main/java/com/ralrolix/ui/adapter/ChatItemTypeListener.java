/*
 * Supplies the adapter with a row's view type by reading the type straight from the ChatDataDetail
 * at that position, so each message type maps to one layout.
 */
package com.ralrolix.ui.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.ralrolix.model.ChatDataDetail;

import java.util.List;

/**
 * Row type of the chat list (kind 0): a message's type.
 */
class ChatItemTypeListener implements BaseMultiItemAdapter.OnItemViewTypeListener<ChatDataDetail> {
    public final int kind;

    ChatItemTypeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public int onItemViewType(int position, @NonNull List<? extends ChatDataDetail> list) {
        // The message's own type value is returned unchanged, so it has to match a type registered
        // with the adapter.
        return list.get(position).getType();
    }
}
