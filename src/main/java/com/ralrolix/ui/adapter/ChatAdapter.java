/*
 * Binds the reference part of a chat item's view. It reads the item's web-search and knowledge
 * flags, then picks which reference summaries to fill and which button rows to hide. The titles
 * show counts taken from the reference lists, and the answer views are tagged with the item. The
 * helpers are static and take the holder directly, so they can be called without an adapter
 * instance.
 */
package com.ralrolix.ui.adapter;

import android.util.Log;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;

import java.util.ArrayList;

public class ChatAdapter extends BaseMultiItemAdapter<ChatDataDetail> {

    public static void bindReferenceState(QuickViewHolder holder, ChatDataDetail chatDataDetail) {
        // A null item leaves the holder untouched, keeping any visibility or tags from an earlier
        // bind.
        if (chatDataDetail != null) {
            boolean webReferencePresent = chatDataDetail.isSearchEnabled();
            boolean knowledgeReferencePresent = chatDataDetail.isKnowledgeEnabled();
            int type = chatDataDetail.getType();
            Log.d("ChatAdapter", "bindReference: " + webReferencePresent + ", " + knowledgeReferencePresent + ", " + type);
            // The branches cover all four flag combinations: web only, knowledge only, both, or
            // neither, which hides both button rows.
            if (webReferencePresent && !knowledgeReferencePresent) {
                bindWebReferences(holder, chatDataDetail.getReferences());
                holder.setGone(R.id.rl_web_button, true);
            } else if (knowledgeReferencePresent && !webReferencePresent) {
                bindKnowledgeReferences(holder, chatDataDetail.getKnowledgeReferences());
                holder.setGone(R.id.rl_knowledge_button, true);
            } else if (webReferencePresent) {
                bindWebReferences(holder, chatDataDetail.getReferences());
                bindKnowledgeReferences(holder, chatDataDetail.getKnowledgeReferences());
            } else {
                holder.setGone(R.id.rl_knowledge_button, true);
                holder.setGone(R.id.rl_web_button, true);
            }

            // The item is stored as the view's tag so code acting on these views can get back the
            // bound item.
            holder.getView(R.id.tv_answer).setTag(chatDataDetail);
            if (type == 3) {
                holder.getView(R.id.tv_deep_think).setTag(chatDataDetail);//深度思考文本
            }
        }
    }

    public static void bindKnowledgeReferences(QuickViewHolder holder, ArrayList<KnowledgeReference> knowledgeReferences) {
        // A null list counts as zero, so the title shows 0 instead of failing.
        int itemCountTe = knowledgeReferences != null ? knowledgeReferences.size() : 0;
        holder.setGone(R.id.rl_web_button, false);
        holder.setText(R.id.tv_knowledge_title, String.format("已找到 %d 个知识库相关资料", itemCountTe));
        holder.setGone(R.id.recycler_view_more_link, itemCountTe > 0);
        holder.setGone(R.id.viewEmptyKnowledge, itemCountTe == 0);
    }

    public static void bindWebReferences(QuickViewHolder holder, ArrayList<ReferenceData> references) {
        final int itemCount = references != null ? references.size() : 0;

        holder.setGone(R.id.rl_knowledge_button, false);
        // For example, three references put 3 into the title, and viewEmptyWeb is hidden only when
        // the count is zero.
        holder.setText(R.id.tv_web_title, String.format("已搜索 %d 个网页", itemCount));
        holder.setGone(R.id.viewEmptyWeb, itemCount == 0);
    }
}
