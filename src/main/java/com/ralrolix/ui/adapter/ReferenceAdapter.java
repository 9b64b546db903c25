/*
 * Shows each ReferenceData in a KnowledgeCardView built in code. A plain bind fills the card
 * fully. When a "knowledge" payload arrives, only the card's right-side interactive state is
 * refreshed for that item's knowledge id.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.ui.widget.KnowledgeCardView;

import java.util.List;

public class ReferenceAdapter extends BaseQuickAdapter<ReferenceData, QuickViewHolder> {
    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        View view = new KnowledgeCardView(context);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each card spans the list
        // and grows with its content.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                -1,
                -2
        ));
        return new QuickViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder viewHolder, int i, ReferenceData referenceData) {
        // A null item leaves the card as it was last bound.
        if (referenceData != null) {
            View view = viewHolder.itemView;
            if (view instanceof KnowledgeCardView) {
                ((KnowledgeCardView) view).setData(referenceData, i, true);
            }
        }
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder viewHolder, int i, ReferenceData referenceData, List<?> list) {
        // An empty payload list means a full rebind, done the same way as the three-argument
        // overload.
        if (list.isEmpty()) {
            if (referenceData != null) {
                View view = viewHolder.itemView;
                if (view instanceof KnowledgeCardView) {
                    ((KnowledgeCardView) view).setData(referenceData, i, true);
                    return;
                }
                return;
            }
            return;
        }
        if (referenceData != null) {
            // Payloads other than "knowledge" are ignored, and a repeated "knowledge" entry
            // repeats the update.
            for (Object next : list) {
                if ("knowledge".equals(next)) {
                    View view = viewHolder.itemView;
                    if (view instanceof KnowledgeCardView) {
                        ((KnowledgeCardView) view).updateRightInteractive(true, true, referenceData.getKnowledgeId(), false);
                    }
                }
            }
        }
    }
}
