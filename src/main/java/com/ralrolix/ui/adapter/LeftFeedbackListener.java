/*
 * Creates and binds the left-side answer row of the chat list. A full bind runs bindState, which
 * rebuilds the whole row from the item's answerState. A bind with payloads applies only the change
 * named by each String payload ([DONE], [CANCEL], [ERROR], text or updateReferences), so a
 * streaming answer can be updated without redrawing every view. Both paths use
 * ChatAdapter.bindReferenceState for the reference buttons and toggle the same views: the
 * generating indicator, the error block, the answer text and the feedback and copy actions.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;

import java.util.List;

class LeftFeedbackListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {
	@Override
	public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		// Every holder inflates the same layout, and viewType is not consulted.
		return new QuickViewHolder(R.layout.item_chat_left_feedback, parent);
	}

	@Override
	public final void onBind(@NonNull QuickViewHolder holder, int position, @Nullable ChatDataDetail chatDetailItemData) {
		bindState(holder, chatDetailItemData);
	}

	@Override
	public final void onBind(@NonNull QuickViewHolder answerFeedbackVH, int position, @Nullable ChatDataDetail chatDetailItemData, @NonNull List<?> payloads) {
		// An empty payload list means RecyclerView wants a full rebind. The partial path below
		// runs only when notifyItemChanged was given a payload.
		if (payloads.isEmpty()) {
			bindState(answerFeedbackVH, chatDetailItemData);
		} else {
			if (chatDetailItemData == null) return;
			for (Object payload : payloads) {
				// A null payload ends the whole method, so any payloads after it in the same list
				// are not applied.
				if (payload == null) return;
				// Only String payloads are acted on. Other types and unknown strings pass through
				// without changing any view.
				if (payload instanceof String) {
					if ("[DONE]".equals(payload)) {
						// On [DONE] the pause button stays visible only for the last message, and
						// the feedback and copy actions are shown.
						answerFeedbackVH.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						answerFeedbackVH.setGone(R.id.iv_feedback, false);
						answerFeedbackVH.setGone(R.id.iv_copy_text, false);
						if (chatDetailItemData.getStatus() != null && !TextUtils.isEmpty(chatDetailItemData.getStatus())) {
							// A sensitive status hides both reference buttons and replaces the
							// answer with a fixed apology. The apology is also written back into
							// the item's content, so later binds and the row agree.
							if (chatDetailItemData.getStatus().equals("sensitive")) {
								answerFeedbackVH.setGone(R.id.rl_web_button, true);
								answerFeedbackVH.setGone(R.id.rl_knowledge_button, true);
								answerFeedbackVH.setGone(R.id.tv_answer, false);
								final String msg = "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答";
								answerFeedbackVH.setText(R.id.tv_answer, msg);
								chatDetailItemData.setContent(msg);
							}
						}
					} else if ("[CANCEL]".equals(payload)) {//已停止
						// "[CANCEL]" with empty content shows "已停止生成", as a full bind does.
						answerFeedbackVH.setGone(R.id.rb_generating_text, true);
						answerFeedbackVH.setGone(R.id.rb_error_message, false);
						answerFeedbackVH.setGone(R.id.tv_answer, false);
						if (!TextUtils.isEmpty(chatDetailItemData.getContent())) {
							throw null;
						} else {
							answerFeedbackVH.setText(R.id.tv_answer, "已停止生成");
						}
						// After a cancel, the feedback and copy actions become visible as with
						// [DONE], and the pause button still shows only on the last message.
						answerFeedbackVH.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						answerFeedbackVH.setGone(R.id.iv_feedback, false);
						answerFeedbackVH.setGone(R.id.iv_copy_text, false);
					} else if ("[ERROR]".equals(payload)) {//错误消息
						answerFeedbackVH.setGone(R.id.rb_generating_text, true);
						answerFeedbackVH.setGone(R.id.rb_error_message, false);
						answerFeedbackVH.setGone(R.id.tv_answer, false);
						if (!TextUtils.isEmpty(chatDetailItemData.getContent())) {
							throw null;
						} else {
							// With no content, the answer view shows the item's error message
							// instead.
							answerFeedbackVH.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
						}
						answerFeedbackVH.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						answerFeedbackVH.setGone(R.id.iv_feedback, false);
						answerFeedbackVH.setGone(R.id.iv_copy_text, false);
					} else if ("text".equals(payload)) {
						//正文
						answerFeedbackVH.setGone(R.id.rb_generating_text, true);
						answerFeedbackVH.setGone(R.id.rb_error_message, false);
						answerFeedbackVH.setGone(R.id.tv_answer, false);
						throw null;
					} else if ("updateReferences".equals(payload)) {
						// updateReferences refreshes the reference buttons and hides the
						// generating indicator, leaving the answer text and the actions as they
						// were.
						ChatAdapter.bindReferenceState(answerFeedbackVH, chatDetailItemData);
						answerFeedbackVH.setGone(R.id.rb_generating_text, true);
						answerFeedbackVH.setGone(R.id.rb_error_message, false);
					}
				}
			}

		}
	}

	/**
	 * Rebuilds the row from scratch: reference buttons, share selection, pause button, the views
	 * for the current answerState, and the thumb-up icon. showActions starts false and is set only
	 * on the [CANCEL] and [ERROR] paths. Any answerState not matched, including null, falls to the
	 * generating branch, because equals on a literal with null is false.
	 */
	public final void bindState(QuickViewHolder holder, ChatDataDetail chatDetailItemData) {
		if (chatDetailItemData == null) return;
		ChatAdapter.bindReferenceState(holder, chatDetailItemData);

		holder.getView(R.id.iv_select).setSelected(chatDetailItemData.isShareChecked());
		// The select mark appears only while the list is in sharing mode, and its selected flag
		// mirrors isShareChecked.
		holder.setGone(R.id.iv_select, !chatDetailItemData.isSharingStatus());
		holder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());

		final String answerState = chatDetailItemData.getAnswerState();
		boolean showActions = false;
		if ("[DONE]".equals(answerState)) {
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);
			throw null;
		} else if ("[CANCEL]".equals(answerState)) {//已停止
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);

			if (!TextUtils.isEmpty(chatDetailItemData.getContent())) {
				throw null;
			} else {
				holder.setText(R.id.tv_answer, "已停止生成");
			}
			showActions = true;
		} else if ("[ERROR]".equals(answerState)) {//错误消息
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);

			if (!TextUtils.isEmpty(chatDetailItemData.getContent())) {
				throw null;
			} else {
				holder.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
			}
			showActions = true;
		} else if ("text".equals(answerState)) {
			//正文
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);
			throw null;
		} else {//生成中状态
			holder.setGone(R.id.rb_generating_text, false);
			holder.setGone(R.id.rb_error_message, true);
			holder.setGone(R.id.tv_answer, true);
		}
		// Feedback and copy stay hidden unless a state set showActions. For example, [CANCEL] sets
		// it to true, so setGone(..., false) shows both actions.
		holder.setGone(R.id.iv_feedback, !showActions);
		holder.setGone(R.id.iv_copy_text, !showActions);

		ImageView imageViewThumbUp = holder.getView(R.id.iv_thumb_up);
		// The icon is set in both branches because holders are recycled. Without the else branch,
		// a reused holder could keep the pressed icon from an earlier item.
		if (chatDetailItemData.isFeedback()) {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up_pressed);
		} else {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up);
		}
	}
}
