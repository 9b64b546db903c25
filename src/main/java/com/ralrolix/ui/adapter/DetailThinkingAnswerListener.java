/*
 * Creates and binds the answer row that has a collapsible thinking section. The row is driven by
 * the item's answer state: "thinking", "text", "[DONE]", "[CANCEL]", "[ERROR]", and anything else,
 * which shows the waiting layout. A full bind resets the views for that state and renders the
 * thinking and answer text as markdown through the owning adapter's markwon instance. Partial
 * binds with string payloads change only the views a streaming step touches. The [DONE], [CANCEL],
 * [ERROR] and updateReferences payloads skip markdown rendering.
 */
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
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;

import java.util.Arrays;
import java.util.List;

/**
 * Listener for type 3 rows: thinking text goes to tv_answer_thinking and the answer to tv_content.
 */
class DetailThinkingAnswerListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {

    /**
     * The owning adapter, read for its shared markwon renderer on every bind that renders
     * markdown.
     */
    public final ChatDetailAdapter adapter;

    public DetailThinkingAnswerListener(ChatDetailAdapter adapter) {
        this.adapter = adapter;
    }

    @NonNull
    @Override
    public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        // The listener on the thinking title is attached once per holder and is handed this
        // holder's arrow and thinking text view.
        QuickViewHolder holder = new QuickViewHolder(R.layout.item_detail_thinking_answer, viewGroup);

        ImageView iv = (ImageView) holder.getView(R.id.iv_arrow);
        TextView tv = (TextView) holder.getView(R.id.tv_answer_thinking);
        holder.getView(R.id.ll_thinking_title).setOnClickListener(new ThinkingToggleListener(iv, tv));
        
        return holder;
    }

    /**
     * This is a bind without payloads, and it delegates to bindItem. The payload overload also
     * calls bindItem when its payload list is empty.
     */
    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int i, @Nullable ChatDataDetail item) {
        bindItem(viewHolder, item);
    }

    /**
     * Every full bind sets the checkbox, divider, arrow and feedback icon, then the views of the
     * current answer state. A null item leaves the holder untouched.
     */
    public final void bindItem(QuickViewHolder viewHolder, ChatDataDetail item) {
        if (item == null) return;

        ChatDetailAdapter.bindReferences(viewHolder, item);
        // 显示或隐藏复选框
        viewHolder.getView(R.id.cb_choice_state).setSelected(item.isShareChecked());
        // setGone(id, true) hides the view and false shows it, so the checkbox appears only while
        // sharing is on.
        viewHolder.setGone(R.id.cb_choice_state, !item.isSharingStatus());

        viewHolder.setGone(R.id.divider, !item.isLastMessage());

        // The expanded flag drives the arrow. It is stored as the arrow's tag, and the thinking
        // text is hidden when collapsed. The arrow is rotated 0 degrees when expanded and 180 when
        // collapsed.
        boolean isExpanded = item.isArrowExpand();
        ImageView iv = (ImageView) viewHolder.getView(R.id.iv_arrow);
        iv.setTag(isExpanded);
        viewHolder.setGone(R.id.tv_answer_thinking, !isExpanded);
        iv.setRotation(isExpanded ? 0f : 180f);

        viewHolder.setGone(R.id.divider, !item.isLastMessage());
        String answerState = item.getAnswerState();
        ImageView feedbackIv = (ImageView) viewHolder.getView(R.id.iv_reward_answer);
        if (item.isFeedback()) {
            feedbackIv.setImageResource(R.drawable.feedback_icon_selected);
        } else {
            feedbackIv.setImageResource(R.drawable.feedback_icon);
        }


        // Every named state hides animateLayout and shows lineLoading; only the final else branch
        // does the reverse.
        if ("[DONE]".equals(answerState)) {
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);
            viewHolder.setGone(R.id.fl_thinking, false);

            // A sensitive answer is set as plain text, not markdown. The references and fl_thinking
            // are hidden after bindReferences has already run.
            if ("sensitive".equals(item.getStatus())) {
                // 隐藏网页搜索和知识库引用
                viewHolder.setGone(R.id.iv_reference_knowledge, true);
                viewHolder.setGone(R.id.iv_reference_web, true);
                viewHolder.setGone(R.id.fl_thinking, true);
                viewHolder.setText(R.id.tv_content, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
            } else {
                // 正常内容情况
                viewHolder.setGone(R.id.tv_answer_thinking, !isExpanded || TextUtils.isEmpty(item.getThinkingContent()));
                // The thinking text is rendered even when the line above has just hidden it for
                // being collapsed or empty.
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                // The elapsed time is appended in seconds, so a thinkingSeconds of 12 yields a
                // label ending in (用时12s).
                viewHolder.setText(R.id.tv_thinking_state, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
            }
        } else if ("[CANCEL]".equals(answerState)) {
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            // [CANCEL] and [ERROR] share this rule. With no thinking text the error message is
            // shown as plain text; otherwise thinking and content are rendered, and tv_content
            // ends true only when content is empty.
            if (TextUtils.isEmpty(item.getThinkingContent())) {
                // 没有思考内容，显示错误消息
                viewHolder.setGone(R.id.fl_thinking, true);
                viewHolder.setGone(R.id.tv_content, false);
                viewHolder.setText(R.id.tv_content, item.getErrorMessage());
            } else {
                // 有思考内容，显示思考标题和内容
                viewHolder.setGone(R.id.fl_thinking, false);
                // The stopped-thinking label and icon_right replace the spinner label and icon
                // used in the thinking state.
                viewHolder.setText(R.id.tv_thinking_state, "已停止思考");
                viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                // This comes last, so it decides the final state of tv_content, overriding the
                // false set at the top of the branch.
                viewHolder.setGone(R.id.tv_content, TextUtils.isEmpty(item.getContent()));
            }
        } else if ("[ERROR]".equals(answerState)) {
            // [ERROR] repeats the [CANCEL] handling. The only difference is that tv_content's gone
            // state is also set before rendering; the final setGone still decides it.
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);

            // 如果 thinkingContent 为空，显示错误消息；如果有 thinkingContent，显示思考内容
            if (TextUtils.isEmpty(item.getThinkingContent())) {
                viewHolder.setGone(R.id.fl_thinking, true);
                viewHolder.setGone(R.id.tv_content, false);
                viewHolder.setText(R.id.tv_content, item.getErrorMessage());
            } else {
                viewHolder.setGone(R.id.fl_thinking, false);
                viewHolder.setGone(R.id.tv_content, TextUtils.isEmpty(item.getContent()));
                viewHolder.setText(R.id.tv_thinking_state, "已停止思考");
                viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
                adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                viewHolder.setGone(R.id.tv_content, TextUtils.isEmpty(item.getContent()));
            }
        } else if ("thinking".equals(answerState)) {
            // 正在思考中状态：显示 thinkingContent
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.fl_thinking, false);
            // While thinking, tv_content gets true and only the thinking text is rendered; the
            // answer view is not rewritten.
            viewHolder.setGone(R.id.tv_content, true);
            viewHolder.setText(R.id.tv_thinking_state, "深度思考中...");
            viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_spinner);
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
        } else if ("text".equals(answerState)) {
            // Both texts are rendered here, and the label and icon match the non-sensitive [DONE]
            // case. Unlike [DONE], tv_answer_thinking keeps the visibility that the expanded flag
            // set.
            viewHolder.setGone(R.id.animateLayout, true);
            viewHolder.setGone(R.id.lineLoading, false);
            viewHolder.setGone(R.id.tv_content, false);
            viewHolder.setGone(R.id.fl_thinking, false);
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
            adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
            viewHolder.setText(R.id.tv_thinking_state, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
            viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
        } else {
            // Any other state, including a null one, shows animateLayout and hides lineLoading,
            // the answer and the thinking block. No text is rewritten.
            viewHolder.setGone(R.id.animateLayout, false);
            viewHolder.setGone(R.id.lineLoading, true);
            viewHolder.setGone(R.id.tv_content, true);
            viewHolder.setGone(R.id.fl_thinking, true);

        }
        // A full bind passes false here for [DONE], [CANCEL] and [ERROR], as those payloads do, and
        // true otherwise.
        boolean finished = "[DONE]".equals(answerState) || "[CANCEL]".equals(answerState) || "[ERROR]".equals(answerState);
        // Both loading views show only once the state is finished; in every other state they stay
        // gone.
        viewHolder.setGone(R.id.ll_answer_loading, !finished);
        viewHolder.setGone(R.id.view_answer_loading, !finished);
    }

    /**
     * This is the partial bind. An empty payload list falls back to the full bind. Otherwise each
     * string payload updates only the views of its step, reading current data from the item.
     */
    @Override
    public final void onBind(@NonNull QuickViewHolder viewHolder, int position, @Nullable ChatDataDetail item, @NonNull List<?> payloads) {
        // Logs the payload list at error level under the ChatAdapter tag on every call, including
        // full binds.
        Log.e("ChatAdapter", "onBind: " + Arrays.toString(payloads.toArray()));
        if (payloads.isEmpty()) {
            bindItem(viewHolder, item);
        } else {
            if (item == null) return;
            // 刷新正文视图上挂载的引用数据
            viewHolder.getView(R.id.tv_content).setTag(item.getReferences());
            //判断所有内容是否回答完成
            for (Object payload : payloads)
            {
                // A null payload ends the whole bind, so payloads after it in the list are not
                // applied. Unrecognised strings fall through every check and are ignored.
                if (payload==null)return;
                // [DONE] only shows the divider and loading views and handles the sensitive case.
                // Thinking and content text are not re-rendered, so they keep whatever they last
                // showed.
                if ("[DONE]".equals(payload)) {
                    viewHolder.setGone(R.id.divider, !item.isLastMessage());
                    viewHolder.setGone(R.id.ll_answer_loading, false);
                    viewHolder.setGone(R.id.view_answer_loading, false);

                    // This condition reduces to a null check. For a null status both sides are
                    // false, because TextUtils.isEmpty(null) is true, so equals below never sees
                    // null.
                    if ((item.getStatus() != null || !TextUtils.isEmpty(item.getStatus()))) {
                        if (item.getStatus().equals("sensitive")) {
                            // 隐藏网页搜索和知识库引用
                            viewHolder.setGone(R.id.iv_reference_knowledge, true);
                            viewHolder.setGone(R.id.iv_reference_web, true);
                            viewHolder.setGone(R.id.fl_thinking, true);
                            viewHolder.setText(R.id.tv_content, item.getContent());
                            // 显示安全回复提示
                            viewHolder.setText(R.id.tv_content, "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                        }
                    }
                    continue;
                }

                // Unlike the full bind, [CANCEL] here does not re-render the thinking or content
                // markdown. It only switches labels, icons and visibility, and shows errorMessage
                // when the thinking text is empty.
                if ("[CANCEL]".equals(payload)) {
                    viewHolder.setGone(R.id.animateLayout, true);
                    viewHolder.setGone(R.id.lineLoading, false);
                    viewHolder.setGone(R.id.tv_content, false);

                    // 如果 thinkingContent 为空，显示错误消息；否则显示思考标题
                    if (TextUtils.isEmpty(item.getThinkingContent())) {
                        viewHolder.setGone(R.id.fl_thinking, true);
                        viewHolder.setGone(R.id.tv_content, false);
                        viewHolder.setText(R.id.tv_content, item.getErrorMessage());
                    } else {
                        viewHolder.setGone(R.id.fl_thinking, false);
                        viewHolder.setGone(R.id.tv_content, TextUtils.isEmpty(item.getContent()));
                        viewHolder.setText(R.id.tv_thinking_state, "已停止思考");
                        viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                    }
                    // 根据是否是最后一条消息显示反馈区域
                    viewHolder.setGone(R.id.divider, !item.isLastMessage());
                    viewHolder.setGone(R.id.ll_answer_loading, false);
                    viewHolder.setGone(R.id.view_answer_loading, false);
                    continue;
                }

                // Error 状态：显示错误 UI
                if ("[ERROR]".equals(payload)) {
                    // [ERROR] applies the same view changes as the [CANCEL] payload.
                    viewHolder.setGone(R.id.animateLayout, true);
                    viewHolder.setGone(R.id.lineLoading, false);
                    viewHolder.setGone(R.id.tv_content, false);
                    // 如果 thinkingContent 为空，显示错误消息；否则显示思考标题
                    if (TextUtils.isEmpty(item.getThinkingContent())) {
                        viewHolder.setGone(R.id.fl_thinking, true);
                        viewHolder.setGone(R.id.tv_content, false);
                        viewHolder.setText(R.id.tv_content, item.getErrorMessage());
                    } else {
                        viewHolder.setGone(R.id.fl_thinking, false);
                        viewHolder.setGone(R.id.tv_content, TextUtils.isEmpty(item.getContent()));
                        viewHolder.setText(R.id.tv_thinking_state, "已停止思考");
                        viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                    }

                    viewHolder.setGone(R.id.divider, !item.isLastMessage());
                    viewHolder.setGone(R.id.ll_answer_loading, false);
                    viewHolder.setGone(R.id.view_answer_loading, false);
                    continue;
                }
                //thinking
                if ("thinking".equals(payload)) {
                    // This matches the full-bind thinking state, including rendering the latest
                    // thinking text as markdown each time this payload arrives.
                    viewHolder.setGone(R.id.animateLayout, true);
                    viewHolder.setGone(R.id.lineLoading, false);
                    viewHolder.setGone(R.id.fl_thinking, false);

                    viewHolder.setGone(R.id.tv_content, true);
                    viewHolder.setText(R.id.tv_thinking_state, "深度思考中...");
                    viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_spinner);
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
                    continue;
                }


                // text 状态：渲染思考内容和回答内容
                if("text".equals(payload)){
                    // This matches the full-bind text state: both texts are rendered again each
                    // time this payload arrives.
                    viewHolder.setGone(R.id.animateLayout, true);
                    viewHolder.setGone(R.id.lineLoading, false);
                    viewHolder.setGone(R.id.tv_content, false);
                    viewHolder.setGone(R.id.fl_thinking, false);
                    
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_answer_thinking), item.getThinkingContent());
                    adapter.markwon.setMarkdown((TextView) viewHolder.getView(R.id.tv_content), item.getContent());
                    viewHolder.setText(R.id.tv_thinking_state, "已深度思考(用时" + item.getThinkingSeconds() + "s)");
                    viewHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                    continue;
                }
                if ("updateReferences".equals(payload)) {
                    // Rebinds the references and then hides animateLayout and shows lineLoading
                    // again. The text and the other state views stay as they were.
                    ChatDetailAdapter.bindReferences(viewHolder,item);
                    viewHolder.setGone(R.id.animateLayout, true);
                    viewHolder.setGone(R.id.lineLoading, false);
                    continue;
                }

            }
        }

    }


}
