/*
 * Binds each conversation row in the item_conversation layout: title and subtitle text, plus an
 * image resource taken from the data's avatar field. Null entries are skipped and leave the
 * recycled row unchanged.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.ui.bean.ConversationData;

public class ConversationAdapter extends BaseQuickAdapter<ConversationData, QuickViewHolder> {

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_conversation, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, ConversationData data) {
        final QuickViewHolder h = holder;
        if (data == null) {
            return;
        }

        // 绑定数据
        h.setText(R.id.conversation_title, data.title);
        h.setText(R.id.conversation_subtitle, data.subtitle);
        // avatar is used as a drawable resource id and is drawn into the view whose id is
        // conversation_count.
        h.setImageResource(R.id.conversation_count, data.avatar);
    }
}
