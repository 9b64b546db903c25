/*
 * Lists the knowledge references cited in a chat as KnowledgeCardView rows built in code. Each
 * card receives its item, its position and the adapter-wide interactive flag. A full bind calls
 * setData. A partial bind carrying the "feedback" payload only calls updateRightInteractive with
 * the item's web-reference flag, id and feedback selection, so a caller that changes feedback
 * state can refresh just that part of the row by notifying it with that payload.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.ui.widget.KnowledgeCardView;

import java.util.List;

public class ChatKnowledgeListAdapter extends BaseQuickAdapter<KnowledgeReference, QuickViewHolder> {
    /**
     * Applies to every card and stays fixed for the adapter's lifetime.
     */
    public final boolean interactive;

    public ChatKnowledgeListAdapter(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        // Created in code with match-parent width and wrap-content height, so each card spans the
        // list's width.
        KnowledgeCardView itemView = new KnowledgeCardView(context);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new QuickViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, KnowledgeReference item) {
        final QuickViewHolder h = holder;
        if (item == null) {
            return;
        }
        // 绑定知识卡片数据
        View v = h.itemView;
        // The instanceof check makes binding a no-op if the holder's view is not a card.
        if (v instanceof KnowledgeCardView) {
            KnowledgeCardView cardView = (KnowledgeCardView) v;
            cardView.setData(item, position, interactive);
        }
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, KnowledgeReference item, List payloads) {
        QuickViewHolder h = holder;
        // An empty payload list means a full rebind, done the same way as the three-argument
        // overload.
        if (payloads.isEmpty()) {
            // 绑定知识卡片数据
            if (item == null) {
                return;
            }
            View v = h.itemView;
            if (v instanceof KnowledgeCardView) {
                KnowledgeCardView cardView = (KnowledgeCardView) v;
                cardView.setData(item, position, interactive);
            }
        } else {
            // 使用payloads更新特定布局
            if (item == null) {
                return;
            }
            // Payloads other than "feedback" are ignored. Each "feedback" entry repeats the same
            // update, so duplicate payloads do no harm.
            for (Object payload : payloads) {
                if ("feedback".equals(payload)) {
                    View v = h.itemView;
                    if (v instanceof KnowledgeCardView) {
                        KnowledgeCardView cardView = (KnowledgeCardView) v;
                        cardView.updateRightInteractive(interactive, item.isWebReference(),
                                item.getId(), item.isFeedbackSelected());
                    }
                }
            }
        }
    }
}
