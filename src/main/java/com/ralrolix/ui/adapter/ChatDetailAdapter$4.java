package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.model.ChatDataDetail;

import java.util.List;

/**
 * Listener for type 2 rows. A full bind rebuilds every view from the item; a payload bind only
 * touches the views its payload names.
 */
class ChatDetailAdapter$4 implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {

    public final ChatDetailAdapter adapter;

    public ChatDetailAdapter$4(ChatDetailAdapter adapter) {
        this.adapter = adapter;
    }

    @NonNull
    @Override
    public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        QuickViewHolder holder = new QuickViewHolder(2131427387, viewGroup);
        
        return holder;
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int i, @Nullable ChatDataDetail item) {
        bindItem(viewHolder, item);
    }

    /**
     * bindReferences must run first: the sensitive [DONE] branch below overrides the 2131231326
     * and 2131231327 state it leaves.
     */
    public final void bindItem(QuickViewHolder viewHolder, ChatDataDetail item) {
        if (item == null) return;
        ChatDetailAdapter.bindReferences(viewHolder, item);
        // 显示或隐藏复选框
        viewHolder.getView(2131231384).setSelected(item.isShareChecked());
        viewHolder.setGone(2131231384, !item.isSharingStatus());
        viewHolder.setGone(2131231115, !item.isLastMessage());

        String answerState = item.getAnswerState();

        // A null or unknown answer state falls through to the last branch, which flips 2131230991,
        // 2131231142 and 2131231553 to the opposite values. The literal-first equals calls cannot
        // throw on null.
        if ("[DONE]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
            if ("sensitive".equals(item.getStatus())) {
                viewHolder.setGone(2131231326, true);
                viewHolder.setGone(2131231327, true);
            }
        } else if ("[CANCEL]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            if (TextUtils.isEmpty(item.getContent())) {
                // Empty content shows "已停止生成", as the [CANCEL] payload does.
                viewHolder.setText(2131231553, "已停止生成");
            } else {
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
            }
        } else if ("[ERROR]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            if (TextUtils.isEmpty(item.getContent())) {
                // The error message is set as plain text; content, when present, is rendered as
                // markdown instead.
                viewHolder.setText(2131231553, item.getErrorMessage());
            } else {
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
            }
        } else if ("text".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
        } else {
            viewHolder.setGone(2131230991, false);
            viewHolder.setGone(2131231142, true);
            viewHolder.setGone(2131231553, true);
        }
        // A full bind passes false for these two ids only when the answer state is [DONE], [CANCEL]
        // or [ERROR], matching the payloads of the same names.
        boolean finished = "[DONE]".equals(answerState) || "[CANCEL]".equals(answerState) || "[ERROR]".equals(answerState);
        viewHolder.setGone(2131231166, !finished);
        viewHolder.setGone(2131231588, !finished);
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int position, @Nullable ChatDataDetail item, @NonNull List<?> payloads) {
        // Empty payloads mean a full rebind. Otherwise payloads apply in list order, so a later
        // payload overrides an earlier one on the same ids.
        if (payloads.isEmpty()) {
            bindItem(viewHolder, item);
        } else {
            if (item == null) return;
            //判断所有内容是否回答完成
            for (Object payload : payloads) {
                // A null payload ends the loop and skips any payloads after it. Non-String
                // payloads and unknown strings are ignored.
                if (payload == null) return;
                if (payload instanceof String) {
                    if ("[DONE]".equals(payload)) {
                        viewHolder.setGone(2131231115, !item.isLastMessage());
                        viewHolder.setGone(2131231166, false);
                        viewHolder.setGone(2131231588, false);
                        // Only a non-null status passes this check, so the equals call below never
                        // sees null.
                        if ((item.getStatus() != null || !TextUtils.isEmpty(item.getStatus()))) {
                            if (item.getStatus().equals("sensitive")) {
                                // 隐藏网页搜索和知识库引用
                                viewHolder.setGone(2131231326, true);
                                viewHolder.setGone(2131231327, true);
                                // The fixed reply replaces the answer text without going through
                                // markwon.
                                viewHolder.setGone(2131231553, false);
                                // 显示安全回复提示
                                viewHolder.setText(2131231553, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                            }
                        }
                        continue;
                    }
                    if ("[CANCEL]".equals(payload)) {
                        // 如果 content 为空，显示"已停止生成"；否则显示 content
                        viewHolder.setGone(2131230991, true);
                        viewHolder.setGone(2131231142, false);
                        viewHolder.setGone(2131231553, false);
                        if (TextUtils.isEmpty(item.getContent())) {
                            viewHolder.setText(2131231553, "已停止生成");
                        } else {
                            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                        }

                        // 根据是否是最后一条消息显示反馈区域
                        viewHolder.setGone(2131231115, !item.isLastMessage());
                        viewHolder.setGone(2131231166, false);
                        viewHolder.setGone(2131231588, false);
                        continue;
                    }

                    // Error 状态：显示错误 UI
                    if ("[ERROR]".equals(payload)) {
                        // 如果 content 为空，显示错误消息；否则显示 content
                        viewHolder.setGone(2131230991, true);
                        viewHolder.setGone(2131231142, false);
                        viewHolder.setGone(2131231553, false);
                        if (TextUtils.isEmpty(item.getContent())) {
                            viewHolder.setText(2131231553, item.getErrorMessage());
                        } else {
                            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                        }

                        viewHolder.setGone(2131231115, !item.isLastMessage());
                        viewHolder.setGone(2131231166, false);
                        viewHolder.setGone(2131231588, false);
                        continue;
                    }

                    // text 状态：渲染回答内容
                    if ("text".equals(payload)) {
                        viewHolder.setGone(2131230991, true);
                        viewHolder.setGone(2131231142, false);
                        viewHolder.setGone(2131231553, false);
                        adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());

                        continue;
                    }
                    // Only the reference area and two view states are refreshed; the answer text
                    // is left as it is.
                    if ("updateReferences".equals(payload)) {
                        ChatDetailAdapter.bindReferences(viewHolder, item);
                        viewHolder.setGone(2131230991, true);
                        viewHolder.setGone(2131231142, false);
                        continue;
                    }

                }
            }

        }
    }
}
