/*
 * Handles a child-view click on a chat detail row by looking up its ChatDataDetail by adapter
 * position and reading its web references. It returns with no effect when the item is missing or
 * the list is null or empty.
 */
package com.ralrolix.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ReferenceData;

import java.util.ArrayList;

class DetailWebReferenceClickListener implements BaseQuickAdapter.OnItemChildClickListener<ChatDataDetail> {

    @Override
    public final void onItemClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int i) {
        ChatDataDetail item = (ChatDataDetail) baseQuickAdapter.getItem(i);
        if (item == null) {
            return;
        }
        
        ArrayList<ReferenceData> references = item.getReferences();
        if (references != null && !references.isEmpty()) {
            throw null;
        }
    }
}
