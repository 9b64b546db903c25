/*
 * Lists knowledge items as card rows, each with a checkbox that shows only in selectMode. A full
 * bind goes through bindItem, which fills the card and its status and sets up the checkbox.
 * Partial binds handle two payloads: "updateSelected" refreshes only the checkbox's selected
 * state, and "updateSelectStatus" reapplies selectMode to the checkbox's visibility. Callers that
 * flip selectMode or change an item's selection can notify rows with these payloads instead of
 * rebinding whole cards.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.widget.KnowledgeCardView;

import java.util.List;

public class KnowledgeAdapterNew extends BaseQuickAdapter<KnowledgeItem, QuickViewHolder> {
    /**
     * Read at bind time, so changing it shows or hides checkboxes only after rows are rebound or
     * notified with "updateSelectStatus".
     */
    public boolean selectMode = false;


    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_knowledge_new, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, KnowledgeItem item) {
        bindItem(holder, item);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, KnowledgeItem item, List payloads) {
        QuickViewHolder h = holder;
        // 使用payloads更新特定布局
        if (payloads == null || payloads.isEmpty()) {
            bindItem(h, item);
            return;
        } else {
            if (item == null) {
                return;
            }
            for (Object payload : payloads) {
                if ("updateSelected".equals(payload)) {
                    // Only the selected state changes here; the checkbox's visibility stays as it
                    // was last bound.
                    h.getView(R.id.knowledge_item_checkbox).setSelected(item.isSelected());
                } else if ("updateSelectStatus".equals(payload)) {
                    if (selectMode) {
                        h.setGone(R.id.knowledge_item_checkbox, false);
                        h.getView(R.id.knowledge_item_checkbox).setSelected(item.isSelected());
                    } else {
                        h.setGone(R.id.knowledge_item_checkbox, true);
                    }

                }
            }
        }
    }

    /**
     * Fills the card with setData and then updateStatus on every call, and keys the checkbox's
     * visibility and selection to selectMode.
     */
    public final void bindItem(QuickViewHolder h, KnowledgeItem item) {
        if (item == null) {
            return;
        }
        KnowledgeCardView cardView = h.getView(R.id.knowledge_item_card_view);
        cardView.setData(item);
        cardView.updateStatus(item);

        // 编辑选择框
        if (selectMode) {
            h.setGone(R.id.knowledge_item_checkbox, false);
            h.getView(R.id.knowledge_item_checkbox).setSelected(item.isSelected());
        } else {
            h.setGone(R.id.knowledge_item_checkbox, true);
        }
    }
}
