package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.model.ChatDataDetail;

import java.util.Arrays;
import java.util.List;

/**
 * Listener for type 3 rows: thinking text goes to 2131231554 and the answer to 2131231553.
 */
class ChatDetailAdapter$5 implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {

    public final ChatDetailAdapter adapter;

    public ChatDetailAdapter$5(ChatDetailAdapter adapter) {
        this.adapter = adapter;
    }

    @NonNull
    @Override
    public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        QuickViewHolder holder = new QuickViewHolder(2131427385, viewGroup);

        ImageView iv = (ImageView) holder.getView(2131231122);
        TextView tv = (TextView) holder.getView(2131231554);
        // The click listener is attached once per holder. It reads state from the arrow tag rather
        // than from a captured item, so it stays correct on recycled holders.
        holder.getView(2131231165).setOnClickListener(new ChatDetailAdapter$5$1(iv, tv));
        
        return holder;
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int i, @Nullable ChatDataDetail item) {
        bindItem(viewHolder, item);
    }

    public final void bindItem(QuickViewHolder viewHolder, ChatDataDetail item) {
        if (item == null) return;

        ChatDetailAdapter.bindReferences(viewHolder, item);
        // 显示或隐藏复选框
        viewHolder.getView(2131231384).setSelected(item.isShareChecked());
        viewHolder.setGone(2131231384, !item.isSharingStatus());

        viewHolder.setGone(2131231115, !item.isLastMessage());

        // Tag, visibility and rotation are set together from the item so they agree with what the
        // click listener reads: expanded gives tag true and rotation 0, collapsed gives tag false
        // and rotation 180.
        boolean isExpanded = item.isArrowExpand();
        ImageView iv = (ImageView) viewHolder.getView(2131231122);
        iv.setTag(isExpanded);
        viewHolder.setGone(2131231554, !isExpanded);
        iv.setRotation(isExpanded ? 0f : 180f);

        viewHolder.setGone(2131231115, !item.isLastMessage());
        String answerState = item.getAnswerState();
        ImageView feedbackIv = (ImageView) viewHolder.getView(2131231096);
        // Both icon cases are set because a recycled holder may still show the other icon.
        if (item.isFeedback()) {
            feedbackIv.setImageResource(2131165467);
        } else {
            feedbackIv.setImageResource(2131165461);
        }


        if ("[DONE]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);
            viewHolder.setGone(2131230878, false);

            // A sensitive answer is set as plain text, not markdown. The references and 2131230878
            // are hidden after bindReferences has already run.
            if ("sensitive".equals(item.getStatus())) {
                // 隐藏网页搜索和知识库引用
                viewHolder.setGone(2131231326, true);
                viewHolder.setGone(2131231327, true);
                viewHolder.setGone(2131230878, true);
                viewHolder.setText(2131231553, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
            } else {
                // 正常内容情况
                viewHolder.setGone(2131231554, !isExpanded || TextUtils.isEmpty(item.getThinkingContent()));
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                viewHolder.setImageResource(2131231123, 2131165433);
                // Label example: thinkingSeconds 12 gives "已深度思考(用时12s)".
                viewHolder.setText(2131231555, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
            }
        } else if ("[CANCEL]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            // [CANCEL] and [ERROR] share this rule. With no thinking text the error message is
            // shown as plain text; otherwise thinking and content are rendered, and 2131231553
            // ends true only when content is empty.
            if (TextUtils.isEmpty(item.getThinkingContent())) {
                // 没有思考内容，显示错误消息
                viewHolder.setGone(2131230878, true);
                viewHolder.setGone(2131231553, false);
                viewHolder.setText(2131231553, item.getErrorMessage());
            } else {
                // 有思考内容，显示思考标题和内容
                viewHolder.setGone(2131230878, false);
                viewHolder.setText(2131231555, "已停止思考");
                viewHolder.setImageResource(2131231123, 2131165433);
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                // This comes last, so it decides the final state of 2131231553, overriding the
                // false set at the top of the branch.
                viewHolder.setGone(2131231553, TextUtils.isEmpty(item.getContent()));
            }
        } else if ("[ERROR]".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);

            // 如果 thinkingContent 为空，显示错误消息；如果有 thinkingContent，显示思考内容
            if (TextUtils.isEmpty(item.getThinkingContent())) {
                viewHolder.setGone(2131230878, true);
                viewHolder.setGone(2131231553, false);
                viewHolder.setText(2131231553, item.getErrorMessage());
            } else {
                viewHolder.setGone(2131230878, false);
                viewHolder.setGone(2131231553, TextUtils.isEmpty(item.getContent()));
                viewHolder.setText(2131231555, "已停止思考");
                viewHolder.setImageResource(2131231123, 2131165433);
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                viewHolder.setGone(2131231553, TextUtils.isEmpty(item.getContent()));
            }
        } else if ("thinking".equals(answerState)) {
            // 正在思考中状态：显示 thinkingContent
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131230878, false);
            // While thinking, 2131231553 gets true and only the thinking text is rendered; the
            // answer view is not rewritten.
            viewHolder.setGone(2131231553, true);
            viewHolder.setText(2131231555, "深度思考中...");
            viewHolder.setImageResource(2131231123, 2131165434);
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
        } else if ("text".equals(answerState)) {
            viewHolder.setGone(2131230991, true);
            viewHolder.setGone(2131231142, false);
            viewHolder.setGone(2131231553, false);
            viewHolder.setGone(2131230878, false);
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
            viewHolder.setText(2131231555, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
            viewHolder.setImageResource(2131231123, 2131165433);
        } else {
            // A null or unknown state flips all four views to the opposite of the answered
            // branches.
            viewHolder.setGone(2131230991, false);
            viewHolder.setGone(2131231142, true);
            viewHolder.setGone(2131231553, true);
            viewHolder.setGone(2131230878, true);

        }
        // A full bind passes false here for [DONE], [CANCEL] and [ERROR], as those payloads do, and
        // true otherwise.
        boolean finished = "[DONE]".equals(answerState) || "[CANCEL]".equals(answerState) || "[ERROR]".equals(answerState);
        viewHolder.setGone(2131231166, !finished);
        viewHolder.setGone(2131231588, !finished);
    }

    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int position, @Nullable ChatDataDetail item, @NonNull List<?> payloads) {
        // Logs the payload list on every bind, full binds included.
        Log.e("ChatAdapter", "onBind: " + Arrays.toString(payloads.toArray()));
        if (payloads.isEmpty()) {
            bindItem(viewHolder, item);
        } else {
            if (item == null) return;
            // 刷新正文视图上挂载的引用数据
            viewHolder.getView(2131231553).setTag(item.getReferences());
            //判断所有内容是否回答完成
            for (Object payload : payloads)
            {
                // A null payload ends the loop and skips the payloads after it.
                if (payload==null)return;
                if ("[DONE]".equals(payload)) {
                    viewHolder.setGone(2131231115, !item.isLastMessage());
                    viewHolder.setGone(2131231166, false);
                    viewHolder.setGone(2131231588, false);

                    // Only a non-null status passes, so the equals call below never sees null. In
                    // the sensitive case the fixed reply set last is what stays visible.
                    if ((item.getStatus() != null || !TextUtils.isEmpty(item.getStatus()))) {
                        if (item.getStatus().equals("sensitive")) {
                            // 隐藏网页搜索和知识库引用
                            viewHolder.setGone(2131231326, true);
                            viewHolder.setGone(2131231327, true);
                            viewHolder.setGone(2131230878, true);
                            viewHolder.setText(2131231553, item.getContent());
                            // 显示安全回复提示
                            viewHolder.setText(2131231553, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                        }
                    }
                    continue;
                }

                // Unlike a full bind, this path does not re-render the thinking or answer
                // markdown; the text rendered by earlier payloads stays.
                if ("[CANCEL]".equals(payload)) {
                    viewHolder.setGone(2131230991, true);
                    viewHolder.setGone(2131231142, false);
                    viewHolder.setGone(2131231553, false);

                    // 如果 thinkingContent 为空，显示错误消息；否则显示思考标题
                    if (TextUtils.isEmpty(item.getThinkingContent())) {
                        viewHolder.setGone(2131230878, true);
                        viewHolder.setGone(2131231553, false);
                        viewHolder.setText(2131231553, item.getErrorMessage());
                    } else {
                        viewHolder.setGone(2131230878, false);
                        viewHolder.setGone(2131231553, TextUtils.isEmpty(item.getContent()));
                        viewHolder.setText(2131231555, "已停止思考");
                        viewHolder.setImageResource(2131231123, 2131165433);
                    }
                    // 根据是否是最后一条消息显示反馈区域
                    viewHolder.setGone(2131231115, !item.isLastMessage());
                    viewHolder.setGone(2131231166, false);
                    viewHolder.setGone(2131231588, false);
                    continue;
                }

                // Error 状态：显示错误 UI
                if ("[ERROR]".equals(payload)) {
                    viewHolder.setGone(2131230991, true);
                    viewHolder.setGone(2131231142, false);
                    viewHolder.setGone(2131231553, false);
                    // 如果 thinkingContent 为空，显示错误消息；否则显示思考标题
                    if (TextUtils.isEmpty(item.getThinkingContent())) {
                        viewHolder.setGone(2131230878, true);
                        viewHolder.setGone(2131231553, false);
                        viewHolder.setText(2131231553, item.getErrorMessage());
                    } else {
                        viewHolder.setGone(2131230878, false);
                        viewHolder.setGone(2131231553, TextUtils.isEmpty(item.getContent()));
                        viewHolder.setText(2131231555, "已停止思考");
                        viewHolder.setImageResource(2131231123, 2131165433);
                    }

                    viewHolder.setGone(2131231115, !item.isLastMessage());
                    viewHolder.setGone(2131231166, false);
                    viewHolder.setGone(2131231588, false);
                    continue;
                }
                //thinking
                if ("thinking".equals(payload)) {
                    viewHolder.setGone(2131230991, true);
                    viewHolder.setGone(2131231142, false);
                    viewHolder.setGone(2131230878, false);

                    viewHolder.setGone(2131231553, true);
                    viewHolder.setText(2131231555, "深度思考中...");
                    viewHolder.setImageResource(2131231123, 2131165434);
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
                    continue;
                }


                // text 状态：渲染思考内容和回答内容
                if("text".equals(payload)){
                    viewHolder.setGone(2131230991, true);
                    viewHolder.setGone(2131231142, false);
                    viewHolder.setGone(2131231553, false);
                    viewHolder.setGone(2131230878, false);
                    
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231554), item.getThinkingContent());
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(2131231553), item.getContent());
                    viewHolder.setText(2131231555, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
                    viewHolder.setImageResource(2131231123, 2131165433);
                    continue;
                }
                // Refreshes only the references and two view states, leaving the thinking and
                // answer text as they are.
                if ("updateReferences".equals(payload)) {
                    ChatDetailAdapter.bindReferences(viewHolder,item);
                    viewHolder.setGone(2131230991, true);
                    viewHolder.setGone(2131231142, false);
                    continue;
                }

            }
        }

    }


}
