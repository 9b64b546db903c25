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

/**
 * Listener for the item_chat_left_quick_feedback row, whose deep-think section can be collapsed by
 * tapping its title.
 */
class ChatAdapter$6 implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder> {
	@Override
	public final QuickViewHolder b(@NonNull Context context, @NonNull ViewGroup parent) {
		QuickViewHolder quickViewHolder = new QuickViewHolder(parent, R.layout.item_chat_left_quick_feedback);
		final ImageView rotationView = quickViewHolder.a(R.id.iv_rotation_arrow);

		final TextView answer = quickViewHolder.a(R.id.tv_deep_think);
		final View rootView = quickViewHolder.a(R.id.ll_thinking_title);
		// The arrow's tag holds the toggle state and is unboxed to boolean, so bindState must run
		// before a click to seed it. The click does not write back to isArrowExpand, so a rebind
		// restores the model's state.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isHide = (Boolean) rotationView.getTag();
				int visibility = isHide ? View.GONE : View.VISIBLE;
				answer.setVisibility(visibility); // 切换可见性
				// Hiding turns the arrow to 180 and showing turns it to 0, over 200 ms. This
				// matches bindState's static rotation, expand ? 0 : 180.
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
	public final void c(@NonNull QuickViewHolder holder, int position, @Nullable ChatDataDetail chatDetailItemData) {
		bindState(holder, chatDetailItemData);
	}

	@Override
	public final void a(@NonNull QuickViewHolder quickViewHolder, int position, @Nullable ChatDataDetail chatDetailItemData, @NonNull List<?> payloads) {
		if (payloads.isEmpty()) {
			bindState(quickViewHolder, chatDetailItemData);
		} else {
			if (chatDetailItemData != null) {
				for (Object payload : payloads) {
					// A null payload ends the loop, and the rest of the batch is skipped.
					if (payload == null) return;
					if ("[DONE]".equals(payload)) {
						// On a "sensitive" status, true is also passed for the thinking layout as
						// well as both reference buttons. The refusal text is stored with
						// setContent.
						quickViewHolder.b(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.b(R.id.iv_feedback, false);
						quickViewHolder.b(R.id.iv_copy_text, false);
						if (chatDetailItemData.getStatus() != null && !TextUtils.isEmpty(chatDetailItemData.getStatus())) {
							if (chatDetailItemData.getStatus().equals("sensitive")) {
								quickViewHolder.b(R.id.rl_web_button, true);
								quickViewHolder.b(R.id.rl_knowledge_button, true);
								quickViewHolder.b(R.id.ll_thinking_layout, true);
								quickViewHolder.b(R.id.tv_answer, false);
								final String msg = "抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答";
								quickViewHolder.d(R.id.tv_answer, msg);
								chatDetailItemData.setContent(msg);
							}
						}
					} else if ("[CANCEL]".equals(payload)) {//已停止
						// With thinking content, the thinking block stays, marked "已停止思考", and the
						// answer flag is true only when content is empty. Without it, the answer
						// text gets getErrorMessage, unlike the stop text in the plain row.
						quickViewHolder.b(R.id.rb_generating_text, true);
						quickViewHolder.b(R.id.rb_error_message, false);
						quickViewHolder.b(R.id.tv_answer, false);
						if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
							quickViewHolder.b(R.id.ll_thinking_layout, false);
							quickViewHolder.b(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
							quickViewHolder.d(R.id.tv_thinking_status, "已停止思考");
							quickViewHolder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
						} else {
							quickViewHolder.b(R.id.ll_thinking_layout, true);
							quickViewHolder.b(R.id.tv_answer, false);
							quickViewHolder.d(R.id.tv_answer, chatDetailItemData.getErrorMessage());
						}
						quickViewHolder.b(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.b(R.id.iv_feedback, false);
						quickViewHolder.b(R.id.iv_copy_text, false);
					} else if ("[ERROR]".equals(payload)) {//错误消息
						// Same handling as "[CANCEL]", keyed on whether thinking content exists.
						quickViewHolder.b(R.id.rb_generating_text, true);
						quickViewHolder.b(R.id.rb_error_message, false);
						quickViewHolder.b(R.id.tv_answer, false);
						if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
							quickViewHolder.b(R.id.ll_thinking_layout, false);
							quickViewHolder.b(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
							quickViewHolder.d(R.id.tv_thinking_status, "已停止思考");
							quickViewHolder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
						} else {
							quickViewHolder.b(R.id.ll_thinking_layout, true);
							quickViewHolder.b(R.id.tv_answer, false);
							quickViewHolder.d(R.id.tv_answer, chatDetailItemData.getErrorMessage());
						}
						quickViewHolder.b(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());
						quickViewHolder.b(R.id.iv_feedback, false);
						quickViewHolder.b(R.id.iv_copy_text, false);
					} else if ("thinking".equals(payload)) {
						//思考中
						quickViewHolder.b(R.id.rb_generating_text, true);
						// "thinking" shows the loading icon and "深度思考中..." while passing true for
						// the answer id.
						quickViewHolder.b(R.id.rb_error_message, false);
						quickViewHolder.b(R.id.ll_thinking_layout, false);
						quickViewHolder.b(R.id.tv_answer, true);
						quickViewHolder.d(R.id.tv_thinking_status, "深度思考中...");
						quickViewHolder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought_loading);
						throw null;
					} else if ("text".equals(payload)) {
						//正文
						quickViewHolder.b(R.id.rb_generating_text, true);
						quickViewHolder.b(R.id.rb_error_message, false);
						quickViewHolder.b(R.id.ll_thinking_layout, false);
						quickViewHolder.b(R.id.tv_answer, false);
						throw null;
					} else if ("updateReferences".equals(payload)) {
						// Rebinds only the reference headers and the two status ids.
						ChatAdapter.bindReferenceState(quickViewHolder, chatDetailItemData);
						quickViewHolder.b(R.id.rb_generating_text, true);
						quickViewHolder.b(R.id.rb_error_message, false);
					}
				}
			}

		}
	}

	/**
	 * Full bind; a null detail returns at once.
	 */
	public final void bindState(QuickViewHolder holder, ChatDataDetail chatDetailItemData) {
		if (chatDetailItemData == null) return;
		ChatAdapter.bindReferenceState(holder, chatDetailItemData);

		holder.a(R.id.iv_select).setSelected(chatDetailItemData.isShareChecked());
		holder.b(R.id.iv_select, !chatDetailItemData.isSharingStatus());
		holder.b(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());

		// Seeds the arrow from the model. For example, expand=true gives tag true, rotation 0, and
		// false for the deep-think id.
		final boolean expand = chatDetailItemData.isArrowExpand();
		final ImageView imageView = holder.a(R.id.iv_rotation_arrow);
		imageView.setTag(expand);
		holder.b(R.id.tv_deep_think, !expand);
		imageView.setRotation(expand ? 0 : 180);

		holder.b(R.id.button_pause_answer, !chatDetailItemData.isLastMessage());

		final String answerState = chatDetailItemData.getAnswerState();
		ImageView imageViewThumbUp = holder.a(R.id.iv_thumb_up);
		if (chatDetailItemData.isFeedback()) {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up_pressed);
		} else {
			imageViewThumbUp.setImageResource(R.drawable.ic_thumb_up);
		}
		// True only for a sensitive "[DONE]", "[CANCEL]" without thinking, and "[ERROR]" without
		// thinking. It passes false for feedback and copy.
		boolean showActions = false;
		if ("[DONE]".equals(answerState)) {
			holder.b(R.id.rb_generating_text, true);
			holder.b(R.id.rb_error_message, false);
			holder.b(R.id.tv_answer, false);
			holder.b(R.id.ll_thinking_layout, false);

			// A null or empty status and a non-sensitive status share one path. Only "sensitive"
			// differs.
			if (chatDetailItemData.getStatus() == null || TextUtils.isEmpty(chatDetailItemData.getStatus())) {
				holder.b(R.id.tv_deep_think, TextUtils.isEmpty(chatDetailItemData.getThinkingContent()));
				throw null;
			} else {
				//敏感内容
				if (chatDetailItemData.getStatus().equals("sensitive")) {
					// Shows getContent, which holds the refusal text if a sensitive "[DONE]"
					// payload already replaced it.
					holder.b(R.id.rl_web_button, true);
					holder.b(R.id.rl_knowledge_button, true);
					holder.b(R.id.ll_thinking_layout, true);
					holder.d(R.id.tv_answer, chatDetailItemData.getContent());
					showActions = true;
				} else {
					holder.b(R.id.tv_deep_think, TextUtils.isEmpty(chatDetailItemData.getThinkingContent()));
					throw null;
				}
			}
		} else if ("[CANCEL]".equals(answerState)) {//已停止
			holder.b(R.id.rb_generating_text, true);
			holder.b(R.id.rb_error_message, false);
			holder.b(R.id.tv_answer, false);

			// Thinking content decides whether the thinking block is kept, marked "已停止思考", or the
			// error message is shown.
			if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
				holder.b(R.id.ll_thinking_layout, false);
				holder.d(R.id.tv_thinking_status, "已停止思考");
				holder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
				throw null;
			} else {
				holder.b(R.id.ll_thinking_layout, true);
				holder.b(R.id.tv_answer, false);//空数据
				holder.d(R.id.tv_answer, chatDetailItemData.getErrorMessage());
			}
			showActions = true;
		} else if ("[ERROR]".equals(answerState)) {//错误消息
			holder.b(R.id.rb_generating_text, true);
			holder.b(R.id.rb_error_message, false);
			holder.b(R.id.tv_answer, false);
			// Same split as "[CANCEL]". When thinking exists, the answer flag is true only for
			// empty content.
			if (!TextUtils.isEmpty(chatDetailItemData.getThinkingContent())) {
				holder.b(R.id.ll_thinking_layout, false);
				holder.b(R.id.tv_answer, TextUtils.isEmpty(chatDetailItemData.getContent()));
				holder.d(R.id.tv_thinking_status, "已停止思考");
				holder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought);
				throw null;
			} else {
				holder.b(R.id.ll_thinking_layout, true);
				holder.b(R.id.tv_answer, false);//空数据
				holder.d(R.id.tv_answer, chatDetailItemData.getErrorMessage());
			}
			showActions = true;
		} else if ("thinking".equals(answerState)) {
			//思考中
			holder.b(R.id.rb_generating_text, true);
			holder.b(R.id.rb_error_message, false);
			holder.b(R.id.ll_thinking_layout, false);
			holder.b(R.id.tv_answer, true);
			holder.d(R.id.tv_thinking_status, "深度思考中...");
			holder.c(R.id.iv_thinking_status, R.drawable.ic_deep_thought_loading);
			throw null;
		} else if ("text".equals(answerState)) {
			//正文
			holder.b(R.id.rb_generating_text, true);
			holder.b(R.id.rb_error_message, false);
			holder.b(R.id.tv_answer, false);
			holder.b(R.id.ll_thinking_layout, false);
			throw null;
		} else {
			holder.b(R.id.rb_generating_text, false);
			holder.b(R.id.rb_error_message, true);
			holder.b(R.id.tv_answer, true);
			holder.b(R.id.ll_thinking_layout, true);
		}
		holder.b(R.id.iv_feedback, !showActions);
		holder.b(R.id.iv_copy_text, !showActions);
	}
}
