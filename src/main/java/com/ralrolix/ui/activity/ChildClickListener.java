/*
 * When a row's radio child is clicked, flips that knowledge row's selection, redraws only that
 * row, and refreshes the search screen's action text.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.KnowledgeItem;

/**
 * Row child clicks of KnowledgeSearchActivity; kind 1 is the row's radio, which flips the row's
 * selection.
 */
class ChildClickListener implements BaseQuickAdapter.OnItemChildClickListener<KnowledgeItem> {
    public final KnowledgeSearchActivity activity;
    public final int kind;

    public ChildClickListener(KnowledgeSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(BaseQuickAdapter<KnowledgeItem, ?> adapter, View view, int position) {
        KnowledgeItem item = adapter.getItem(position);
        // Other kinds, and positions with no item, do nothing.
        if (kind == 1 && item != null) {
            item.setSelected(!item.isSelected());
            // A payload update lets the adapter rebind part of the row instead of all of it.
            adapter.notifyItemChanged(position, "updateSelected");
            activity.updateActionText();
        }
    }
}
