/*
 * Each instance handles one LiveData of KnowledgeSelectActivity, picked by kind. Kind 0 marks each
 * incoming item against the activity's selectedItems by id, submits the list and swaps the empty
 * view with the result list. Kind 1 shows an error message.
 */
package com.ralrolix.ui.activity;

import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.ralrolix.model.KnowledgeItem;

import java.util.List;

/**
 * Observers of KnowledgeSelectActivity: 0 the file list, 1 an error message. Items picked before
 * a reload keep their selected mark.
 */
class SelectObserver implements Observer<Object> {
    public final KnowledgeSelectActivity activity;
    public final int kind;

    public SelectObserver(KnowledgeSelectActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onChanged(Object value) {
        KnowledgeSelectActivity activity = this.activity;
        if (kind == 0) {
            List<KnowledgeItem> list = (List<KnowledgeItem>) value;
            if (list == null) {
                return;
            }
            // Each item is compared with every pick, so n items and m picks cost n times m
            // comparisons.
            for (KnowledgeItem item : list) {
                boolean selected = false;
                for (KnowledgeItem picked : activity.selectedItems) {
                    // A pick with a null id never matches, so such an item shows as unselected.
                    if (picked.getId() != null && picked.getId().equals(item.getId())) {
                        selected = true;
                        break;
                    }
                }
                // false is written explicitly, which clears a mark left on an item object that is
                // no longer picked.
                item.setSelected(selected);
            }
            activity.adapter.submitList(list);
            // Empty and result views swap on the same check, so exactly one of them is visible.
            activity.emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            activity.resultList.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        } else if (value != null) {
            Toast.makeText(activity, (String) value, Toast.LENGTH_SHORT).show();
        }
    }
}
