/*
 * Creates and binds the left-side answer row that has a collapsible deep-thinking section above
 * the answer. onCreate wires a tap on the thinking title to show or hide the thinking text and
 * rotate the arrow, using the arrow view's tag as the shared expanded flag. bindState stores a
 * Boolean in that tag from isArrowExpand, and the click handler casts and unboxes it, so the tag
 * must be set by a bind before the first tap. A full bind rebuilds every view from answerState. A
 * payload bind applies only the named streaming change, and both paths rely on
 * ChatAdapter.bindReferenceState.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;

import java.util.List;

class LeftQuickFeedbackListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {
	@Override
	public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		// The click handler is attached once per holder, not per bind. It therefore reads its
		// state from the arrow's tag rather than from an item, and each bind keeps that tag in
		// step with the current item.
		QuickViewHolder quickViewHolder = new QuickViewHolder(R.layout.item_chat_left_quick_feedback, parent);
		final ImageView rotationView = quickViewHolder.getView(R.id.iv_rotation_arrow);

		final TextView answer = quickViewHolder.getView(R.id.tv_deep_think);
		final View rootView = quickViewHolder.getView(R.id.ll_thinking_title);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tag of true means the thinking text is shown. For example, true makes the text
				// GONE, stores false and turns the arrow to 180 degrees over 200 ms, and the next
				// tap reverses each step.
				boolean isHide = (Boolean) rotationView.getTag();
				int visibility = isHide ? View.GONE : View.VISIBLE;
				answer.setVisibility(visibility); // 切换可见性
				if (isHide) {
					rotationView.setTag(false);
					rotationView.animate().rotation(180f).setDuration(200).start();
				} else {
					rotationView.setTag(true);
					rotationView.animate().rotation(0f).setDuration(200).start();
				}
			}
		});
		return quickViewHolder;
	}

	@Override
	public final void onBind(@NonNull QuickViewHolder holder, int position, @Nullable ChatDataDetail chatDetailItemData) {
		bindState(holder, chatDetailItemData);
	}

	@Override
	public final void onBind(@NonNull QuickViewHolder quickViewHolder, int position, @Nullable ChatDataDetail chatDetailItemData, @NonNull List<?> payloads) {
		// An empty payload list means a full rebind. Otherwise each payload is applied in list
		// order.
		if (payloads.isEmpty()) {
			bindState(quickViewHolder, chatDetailItemData);
		} else {
			if (chatDetailItemData != null) {
				for (Object payload : payloads) {
					// A null payload ends the method, so later payloads in the same list are
					// dropped. Unmatched payloads change nothing.
					if (payload == null) return;
					if ("[DONE]".equals(payload)) {
						quickViewHolder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.setGone(R.id.iv_feedback, false);
						quickViewHolder.setGone(R.id.iv_copy_text, false);
						// A sensitive [DONE] hides the reference buttons and also the thinking
						// layout. It stores the fixed apology as the item's content, so the shown
						// text and the item match.
						if (chatDetailItemData.getStatus() != null && !TextUtils.isEmpty(chatDetailItemData.getStatus())) {
							if (chatDetailItemData.getStatus().equals("sensitive")) {
								quickViewHolder.setGone(R.id.rl_web_button, true);
								quickViewHolder.setGone(R.id.rl_knowledge_button, true);
								quickViewHolder.setGone(R.id.ll_thinking_layout, true);
								quickViewHolder.setGone(R.id.tv_answer, false);
								final String msg = "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答";
								quickViewHolder.setText(R.id.tv_answer, msg);
								chatDetailItemData.setContent(msg);
							}
						}
					} else if ("[CANCEL]".equals(payload)) {//已停止
						quickViewHolder.setGone(R.id.rb_generating_text, true);
						quickViewHolder.setGone(R.id.rb_error_message, false);
						quickViewHolder.setGone(R.id.tv_answer, false);
						// Thinking text decides the layout. With thinking text, the thinking
						// section stays, marked as stopped, and the answer view is hidden only
						// when the content is empty: thinking present with empty content leaves
						// just the thinking section. Without thinking text, the section is removed
						// and the error message fills the answer view.
						if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
							quickViewHolder.setGone(R.id.ll_thinking_layout, false);
							quickViewHolder.setGone(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
							quickViewHolder.setText(R.id.tv_thinking_status, "已停止思考");
							quickViewHolder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
						} else {
							quickViewHolder.setGone(R.id.ll_thinking_layout, true);
							quickViewHolder.setGone(R.id.tv_answer, false);
							quickViewHolder.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
						}
						quickViewHolder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.setGone(R.id.iv_feedback, false);
						quickViewHolder.setGone(R.id.iv_copy_text, false);
					} else if ("[ERROR]".equals(payload)) {//错误消息
						quickViewHolder.setGone(R.id.rb_generating_text, true);
						quickViewHolder.setGone(R.id.rb_error_message, false);
						quickViewHolder.setGone(R.id.tv_answer, false);
						// Same choice as for [CANCEL]: the thinking section is kept and marked as
						// stopped when there is thinking text; otherwise only the error message is
						// shown.
						if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
							quickViewHolder.setGone(R.id.ll_thinking_layout, false);
							quickViewHolder.setGone(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
							quickViewHolder.setText(R.id.tv_thinking_status, "已停止思考");
							quickViewHolder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
						} else {
							quickViewHolder.setGone(R.id.ll_thinking_layout, true);
							quickViewHolder.setGone(R.id.tv_answer, false);
							quickViewHolder.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
						}
						quickViewHolder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.setGone(R.id.iv_feedback, false);
						quickViewHolder.setGone(R.id.iv_copy_text, false);
					} else if ("thinking".equals(payload)) {
						//思考中
						quickViewHolder.setGone(R.id.rb_generating_text, true);
						quickViewHolder.setGone(R.id.rb_error_message, false);
						// While thinking, the thinking layout shows a loading icon and status, and
						// the answer view stays hidden until text arrives.
						quickViewHolder.setGone(R.id.ll_thinking_layout, false);
						quickViewHolder.setGone(R.id.tv_answer, true);
						quickViewHolder.setText(R.id.tv_thinking_status, "深度思考中...");
						quickViewHolder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought_loading);
						throw null;
					} else if ("text".equals(payload)) {
						//正文
						quickViewHolder.setGone(R.id.rb_generating_text, true);
						quickViewHolder.setGone(R.id.rb_error_message, false);
						quickViewHolder.setGone(R.id.ll_thinking_layout, false);
						quickViewHolder.setGone(R.id.tv_answer, false);
						throw null;
					} else if ("updateReferences".equals(payload)) {
						// updateReferences touches only the reference buttons, the indicator and
						// the error view, leaving the thinking section and the answer as they are.
						ChatAdapter.bindReferenceState(quickViewHolder, chatDetailItemData);
						quickViewHolder.setGone(R.id.rb_generating_text, true);
						quickViewHolder.setGone(R.id.rb_error_message, false);
					}
				}
			}

		}
	}

	/**
	 * Rebuilds the whole row: references, share selection, arrow state, thumb-up icon and the
	 * views for answerState. showActions starts false and is set on the sensitive [DONE] path and
	 * on the [CANCEL] and [ERROR] paths without thinking text. Unmatched states, including null,
	 * fall to the last branch, which hides everything but the generating indicator.
	 */
	public final void bindState(QuickViewHolder holder, ChatDataDetail chatDetailItemData) {
		if (chatDetailItemData == null) return;
		ChatAdapter.bindReferenceState(holder, chatDetailItemData);

		holder.getView(R.id.iv_select).setSelected(chatDetailItemData.isShareChecked());
		holder.setGone(R.id.iv_select, !chatDetailItemData.isSharingStatus());
		holder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());

		// The arrow tag is written on every bind, so the handler from onCreate reads this item's
		// state rather than that of an earlier occupant of a recycled holder. For example, expand
		// true shows the thinking text with the arrow at 0 degrees; false hides it with the arrow
		// at 180.
		final boolean expand = chatDetailItemData.isArrowExpand();
		final ImageView imageView = holder.getView(R.id.iv_rotation_arrow);
		imageView.setTag(expand);
		holder.setGone(R.id.tv_deep_think, !expand);
		imageView.setRotation(expand ? 0 : 180);

		holder.setGone(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());

		final String answerState = chatDetailItemData.getAnswerState();
		ImageView imageViewThumbUp = holder.getView(R.id.iv_thumb_up);
		// Both icons are set explicitly because holders are recycled.
		if (chatDetailItemData.isFeedback()) {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up_pressed);
		} else {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up);
		}
		boolean showActions = false;
		if ("[DONE]".equals(answerState)) {
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);
			holder.setGone(R.id.ll_thinking_layout, false);

			// A null or empty status counts as a normal answer. Only the exact string "sensitive"
			// takes the restricted path, and any other status is handled like a normal answer. In
			// the normal case the thinking text is shown only when it is non-empty.
			if (chatDetailItemData.getStatus() == null || TextUtils.isEmpty(chatDetailItemData.getStatus())) {
				holder.setGone(R.id.tv_deep_think, TextUtils.isEmpty(chatDetailItemData.getThinkingContent()));
				throw null;
			} else {
				//敏感内容
				if (chatDetailItemData.getStatus().equals("sensitive")) {
					// A sensitive answer hides both reference buttons and the thinking layout,
					// then shows the item's content as it is stored.
					holder.setGone(R.id.rl_web_button, true);
					holder.setGone(R.id.rl_knowledge_button, true);
					holder.setGone(R.id.ll_thinking_layout, true);
					holder.setText(R.id.tv_answer, chatDetailItemData.getContent());
					showActions = true;
				} else {
					holder.setGone(R.id.tv_deep_think, TextUtils.isEmpty(chatDetailItemData.getThinkingContent()));
					throw null;
				}
			}
		} else if ("[CANCEL]".equals(answerState)) {//已停止
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);

			// With thinking text, the section stays and is marked as stopped. Without it, the
			// section is removed and the error message fills the answer view.
			if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
				holder.setGone(R.id.ll_thinking_layout, false);
				holder.setText(R.id.tv_thinking_status, "已停止思考");
				holder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
				throw null;
			} else {
				holder.setGone(R.id.ll_thinking_layout, true);
				holder.setGone(R.id.tv_answer, false);//空数据
				holder.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
			}
			showActions = true;
		} else if ("[ERROR]".equals(answerState)) {//错误消息
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);
			if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
				holder.setGone(R.id.ll_thinking_layout, false);
				// After an error that has thinking text, the answer view is hidden only if there
				// is no content. For example, empty content leaves just the stopped thinking
				// section.
				holder.setGone(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
				holder.setText(R.id.tv_thinking_status, "已停止思考");
				holder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
				throw null;
			} else {
				holder.setGone(R.id.ll_thinking_layout, true);
				holder.setGone(R.id.tv_answer, false);//空数据
				holder.setText(R.id.tv_answer, chatDetailItemData.getErrorMessage());
			}
			showActions = true;
		} else if ("thinking".equals(answerState)) {
			//思考中
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			// The thinking layout shows a loading status, and the answer view is hidden until text
			// starts.
			holder.setGone(R.id.ll_thinking_layout, false);
			holder.setGone(R.id.tv_answer, true);
			holder.setText(R.id.tv_thinking_status, "深度思考中...");
			holder.setImageResource(R.id.iv_thinking_status, R.drawable.ic_deep_thought_loading);
			throw null;
		} else if ("text".equals(answerState)) {
			//正文
			holder.setGone(R.id.rb_generating_text, true);
			holder.setGone(R.id.rb_error_message, false);
			holder.setGone(R.id.tv_answer, false);
			holder.setGone(R.id.ll_thinking_layout, false);
			throw null;
		} else {
			// Any other state, including null, is treated as still generating, so only the
			// indicator is visible.
			holder.setGone(R.id.rb_generating_text, false);
			holder.setGone(R.id.rb_error_message, true);
			holder.setGone(R.id.tv_answer, true);
			holder.setGone(R.id.ll_thinking_layout, true);
		}
		// Feedback and copy appear only when one of the paths above set showActions.
		holder.setGone(R.id.iv_feedback, !showActions);
		holder.setGone(R.id.iv_copy_text, !showActions);
	}
}
