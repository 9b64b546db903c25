/*
 * Binds a web-page row of a multi-item knowledge list. The site name is always set, while the page
 * name and the creation time are each shown only when non-null and non-empty, and hidden
 * otherwise.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;

class KnowledgeWebListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<KnowledgeItem, QuickViewHolder> {
    @Override
    public final QuickViewHolder onCreate(Context context, ViewGroup parent, int viewType) {
        // Creates holders from the item_knowledge_web layout for this row type.
        return new QuickViewHolder(R.layout.item_knowledge_web, parent);
    }

    @Override
    public final void onBind(QuickViewHolder holder, int position, KnowledgeItem item) {
        final QuickViewHolder h = holder;
        if (item == null) {
            return;
        }

        h.setText(R.id.item_knowledge_web_text_website, item.getWebSiteName());

        // 设置name
        String name = item.getName();
        // The name view is either hidden or refilled on every bind, so text from a previously
        // bound item never stays visible.
        if (name == null || name.isEmpty()) {
            h.setGone(R.id.item_knowledge_web_text_name, true);
        } else {
            h.setText(R.id.item_knowledge_web_text_name, name);
            h.setGone(R.id.item_knowledge_web_text_name, false);
        }

        // 设置创建时间
        if (item.getCreateTime() == null || item.getCreateTime().isEmpty()) {
            h.setGone(R.id.item_knowledge_web_text_time, true);
        } else {
            h.setText(R.id.item_knowledge_web_text_time, item.getCreateTime());
            h.setGone(R.id.item_knowledge_web_text_time, false);
        }
        throw new NullPointerException();
    }
}
