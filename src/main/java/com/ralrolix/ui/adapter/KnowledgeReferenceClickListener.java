/*
 * Handles a tap on a child view of a chat row. It looks up that row's ChatDataDetail, then
 * branches on whether the row was created from a share and on whether it carries a non-empty list
 * of knowledge references.
 */
package com.ralrolix.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeReference;

import java.util.ArrayList;

class KnowledgeReferenceClickListener implements BaseQuickAdapter.OnItemChildClickListener<ChatDataDetail> {
	@Override
	public final void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
		final ChatDataDetail chatDetailItemData = adapter.getItem(position);
		// A position the adapter cannot resolve to an item is ignored.
		if (chatDetailItemData == null) return;
		if (chatDetailItemData.isShareCreate()) {
			throw null;
		} else {
			final ArrayList<KnowledgeReference> knowledgeReferences = chatDetailItemData.getKnowledgeReferences();
			if (knowledgeReferences != null && !knowledgeReferences.isEmpty()) {
				throw null;
			}
			throw null;
		}
	}
}
