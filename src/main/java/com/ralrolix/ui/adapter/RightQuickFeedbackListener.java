/*
 * Creates and binds the right-side chat row, which shows the item's text, a share select mark and
 * a horizontal list of attached files. Each holder gets its own ChatFileAdapter once, in onCreate.
 * onBind hands that adapter the item's files and stores the item in the RecyclerView's tag. The
 * file click handler reads this tag to learn which message a tapped file belongs to.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;

import java.util.List;

class RightQuickFeedbackListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, RecyclerView.ViewHolder> {
	@Override
	public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		QuickViewHolder quickViewHolder = new QuickViewHolder(R.layout.item_chat_right_quick_feedback, parent);
		final RecyclerView recyclerView = quickViewHolder.getView(R.id.rv_chat_image_reply_feedback);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		// Horizontal orientation lays the attached files out in one scrolling row.
		layoutManager.setOrientation(RecyclerView.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		ChatFileAdapter chatFileAdapter = new ChatFileAdapter(false);
		recyclerView.setAdapter(chatFileAdapter);
		BaseQuickAdapter.OnItemClickListener<ChatFileItem> onItemClickListener = new BaseQuickAdapter.OnItemClickListener<ChatFileItem>() {
			@Override
			public void onClick(@NonNull BaseQuickAdapter<ChatFileItem, ?> adapter, @NonNull View view, int position) {
				final ChatFileItem item = adapter.getItem(position);
				// The owning message comes from the tag set in onBind. Until a bind with files has
				// stored a ChatDataDetail there, a tap is ignored.
				final Object object = recyclerView.getTag();
				if (object instanceof ChatDataDetail data) {
					if (data.isShareCreate()) {
						throw null;
					} else if (item != null) {
						Log.d("chatapp_", "fileName = " + item.getName() + " , " + item.getId() + " ,  " + item.getKnowledgeId());
						// A present, non-empty knowledge id is preferred over the chat file id.
						if (item.getKnowledgeId() != null && !TextUtils.isEmpty(item.getKnowledgeId())) {
							item.getKnowledgeId();
						} else {
							item.getChatFileId();
						}
						throw null;
					}
				}
			}
		};
		chatFileAdapter.setOnItemClickListener(onItemClickListener);
		return quickViewHolder;
	}

	@Override
	public final void onBind(@NonNull RecyclerView.ViewHolder holder, int position, @Nullable ChatDataDetail chatDetailItemData) {
		if (chatDetailItemData != null) {
			QuickViewHolder quickViewHolder = (QuickViewHolder) holder;
			quickViewHolder.setText(R.id.tv_answer, chatDetailItemData.getContent());
			// Visibility and selection are set on every bind because holders are recycled.
			quickViewHolder.getView(R.id.iv_select).setVisibility(chatDetailItemData.isSharingStatus() ? View.VISIBLE : View.GONE);
			quickViewHolder.getView(R.id.iv_select).setSelected(chatDetailItemData.isShareChecked());

			List<ChatFileItem> fileList = chatDetailItemData.getFileList();
			RecyclerView recyclerView = quickViewHolder.getView(R.id.rv_chat_image_reply_feedback);

			// A null or empty file list hides the file row. When there are files, the tag is
			// updated together with the list, so file taps resolve to this item.
			if (fileList != null && !fileList.isEmpty()) {
				recyclerView.setVisibility(View.VISIBLE);
				// onCreate installs a ChatFileAdapter, so this check passes for holders created by
				// this listener.
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter instanceof ChatFileAdapter) {
					((ChatFileAdapter) itemAdapter).submitList(fileList);
					recyclerView.setTag(chatDetailItemData);
				}
			} else {
				recyclerView.setVisibility(View.GONE);
			}
		}
	}
}
