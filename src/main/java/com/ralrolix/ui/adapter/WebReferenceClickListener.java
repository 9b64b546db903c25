/*
 * Handles a tap on a child view of a chat row. It reads that row's ChatDataDetail and acts only
 * when the row has a non-empty list of web references.
 */
package com.ralrolix.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ReferenceData;

import java.util.ArrayList;

class WebReferenceClickListener implements BaseQuickAdapter.OnItemChildClickListener<ChatDataDetail> {
	@Override
	public final void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
		final ChatDataDetail chatDetailItemData = adapter.getItem(position);
		// Positions the adapter cannot resolve to an item are skipped.
		if (chatDetailItemData == null) return;
		final ArrayList<ReferenceData> references = chatDetailItemData.getReferences();
		if (references != null && !references.isEmpty()) {
			throw null;
		}
	}
}
