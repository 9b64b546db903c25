/*
 * Binds the answer rows of ChatDetailAdapter in two ways. A full bind (bindItem) sets the
 * references, the share checkbox and the divider, then picks which of animateLayout, lineLoading
 * and tv_content show from the item's answer state, rendering content as markdown through the
 * adapter's shared markwon. A payload bind touches only the views a payload names, so a streamed
 * answer can be updated piece by piece without redrawing the row. Both paths make
 * ll_answer_loading and view_answer_loading visible only on [DONE], [CANCEL] or [ERROR].
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;

import java.util.List;

class DetailAnswerListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {

    public final ChatDetailAdapter adapter;

    public DetailAnswerListener(ChatDetailAdapter adapter) {
        this.adapter = adapter;
    }

    @NonNull
    @Override
    public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        // viewType is not read; every row this listener creates uses item_detail_answer.
        QuickViewHolder holder = new QuickViewHolder(R.layout.item_detail_answer, viewGroup);
        
        return holder;
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int i, @Nullable ChatDataDetail item) {
        bindItem(viewHolder, item);
    }

    /**
     * bindReferences must run first: the sensitive [DONE] branch below overrides the
     * iv_reference_knowledge and iv_reference_web state it leaves.
     */
    public final void bindItem(QuickViewHolder viewHolder, ChatDataDetail item) {
        // A null item returns before any view is touched, so a recycled holder keeps its previous
        // row's state.
        if (item == null) return;
        ChatDetailAdapter.bindReferences(viewHolder, item);
        // 显示或隐藏复选框
        viewHolder.getView(R.id.cb_choice_state).setSelected(item.isShareChecked());
        // The checkbox shows only while the item is in sharing mode; its selected state is set
        // first, so it is already correct when it appears.
        viewHolder.setGone(R.id.cb_choice_state, !item.isSharingStatus());
        // The divider shows only under the last message.
        viewHolder.setGone(R.id.divider, !item.isLastMessage());

        String answerState = item.getAnswerState();

        // A null or unknown answer state falls through to the last branch, which flips
        // animateLayout, lineLoading and tv_content to the opposite values. The literal-first
        // equals calls cannot throw on null.
        if ("[DONE]".equals(answerState)) {
            // Finished answer: the waiting animation goes, and the line and the rendered content
            // show.
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
            if ("sensitive".equals(item.getStatus())) {
                viewHolder.setGone(R.id.iv_reference_knowledge, true);
                viewHolder.setGone(R.id.iv_reference_web, true);
            }
        } else if ("[CANCEL]".equals(answerState)) {
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            if (TextUtils.isEmpty(item.getContent())) {
                // Empty content shows "已停止生成", as the [CANCEL] payload does.
                viewHolder.setText(R.id.tv_content, "已停止生成");
            } else {
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
            }
        } else if ("[ERROR]".equals(answerState)) {
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            // A failure with no partial content shows the item's error message as plain text;
            // partial content is rendered instead.
            if (TextUtils.isEmpty(item.getContent())) {
                viewHolder.setText(R.id.tv_content, item.getErrorMessage());
            } else {
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
            }
        } else if ("text".equals(answerState)) {
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
        } else {
            // Still waiting: the animation shows, and the line and content stay hidden until a
            // known state arrives.
            viewHolder.setGone(R.id.animateLayout, false);
            viewHolder.setGone(R.id.lineLoading, true);
            viewHolder.setGone(R.id.tv_content, true);
        }
        // A full bind passes false for these two ids only when the answer state is [DONE], [CANCEL]
        // or [ERROR], matching the payloads of the same names.
        boolean finished = "[DONE]".equals(answerState) || "[CANCEL]".equals(answerState) || "[ERROR]".equals(answerState);
        viewHolder.setGone(R.id.ll_answer_loading, !finished);
        viewHolder.setGone(R.id.view_answer_loading, !finished);
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int position, @Nullable ChatDataDetail item, @NonNull List<?> payloads) {
        // An empty payload list means a plain notify, which gets the full bind.
        if (payloads.isEmpty()) {
            bindItem(viewHolder, item);
        } else {
            if (item == null) return;
            //判断所有内容是否回答完成
            for (Object payload : payloads) {
                // A null payload ends the whole bind, so any payloads after it in the list are not
                // applied.
                if (payload == null) return;
                // Non-String payloads and unknown strings fall through and change nothing.
                if (payload instanceof String) {
                    // The [DONE] payload leaves tv_content as earlier payloads left it. It only
                    // reveals the divider and the two loading views, and for a sensitive answer it
                    // also replaces the text.
                    if ("[DONE]".equals(payload)) {
                        viewHolder.setGone(R.id.divider, !item.isLastMessage());
                        viewHolder.setGone(R.id.ll_answer_loading, false);
                        viewHolder.setGone(R.id.view_answer_loading, false);
                        // This is true exactly when the status is non-null
                        // (TextUtils.isEmpty(null) is true), so the equals call below cannot
                        // throw.
                        if ((item.getStatus() != null || !TextUtils.isEmpty(item.getStatus()))) {
                            if (item.getStatus().equals("sensitive")) {
                                // 隐藏网页搜索和知识库引用
                                viewHolder.setGone(R.id.iv_reference_knowledge, true);
                                viewHolder.setGone(R.id.iv_reference_web, true);
                                // A sensitive answer has its content replaced with the fixed
                                // reply, set as plain text rather than markdown.
                                viewHolder.setGone(R.id.tv_content, false);
                                // 显示安全回复提示
                                viewHolder.setText(R.id.tv_content, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                            }
                        }
                        // Continuing lets several payloads merged into one bind apply in list
                        // order; for example, ["text", "[DONE]"] renders the content and then
                        // reveals the feedback area.
                        continue;
                    }
                    // [CANCEL] repeats the full bind's [CANCEL] branch and adds the divider and
                    // loading views that a full bind sets at its end.
                    if ("[CANCEL]".equals(payload)) {
                        // 如果 content 为空，显示"已停止生成"；否则显示 content
                        viewHolder.setGone(R.id.animateLayout, true);
                        viewHolder.setGone(R.id.lineLoading, false);
                        viewHolder.setGone(R.id.tv_content, false);
                        if (TextUtils.isEmpty(item.getContent())) {
                            viewHolder.setText(R.id.tv_content, "已停止生成");
                        } else {
                            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                        }

                        // 根据是否是最后一条消息显示反馈区域
                        viewHolder.setGone(R.id.divider, !item.isLastMessage());
                        viewHolder.setGone(R.id.ll_answer_loading, false);
                        viewHolder.setGone(R.id.view_answer_loading, false);
                        continue;
                    }

                    // Error 状态：显示错误 UI
                    if ("[ERROR]".equals(payload)) {
                        // 如果 content 为空，显示错误消息；否则显示 content
                        viewHolder.setGone(R.id.animateLayout, true);
                        viewHolder.setGone(R.id.lineLoading, false);
                        viewHolder.setGone(R.id.tv_content, false);
                        if (TextUtils.isEmpty(item.getContent())) {
                            viewHolder.setText(R.id.tv_content, item.getErrorMessage());
                        } else {
                            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                        }

                        // As in the [CANCEL] case, the divider follows isLastMessage and the
                        // loading views become visible.
                        viewHolder.setGone(R.id.divider, !item.isLastMessage());
                        viewHolder.setGone(R.id.ll_answer_loading, false);
                        viewHolder.setGone(R.id.view_answer_loading, false);
                        continue;
                    }

                    // text 状态：渲染回答内容
                    if ("text".equals(payload)) {
                        viewHolder.setGone(R.id.animateLayout, true);
                        viewHolder.setGone(R.id.lineLoading, false);
                        viewHolder.setGone(R.id.tv_content, false);
                        // Each text payload renders the item's whole content again, not a delta;
                        // the row shows whatever getContent holds at bind time.
                        adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());

                        continue;
                    }
                    // updateReferences re-runs bindReferences and swaps the animation for the
                    // line, but leaves tv_content's visibility as it was.
                    if ("updateReferences".equals(payload)) {
                        ChatDetailAdapter.bindReferences(viewHolder, item);
                        viewHolder.setGone(R.id.animateLayout, true);
                        viewHolder.setGone(R.id.lineLoading, false);
                        continue;
                    }

                }
            }

        }
    }
}
