/*
 * Each instance handles one LiveData of a ReferenceActivity, picked by kind. Odd kinds carry an
 * error string and only produce a toast. Even kinds update the knowledge id of rows in the
 * activity's adapter list and rebind only the rows that changed.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.ralrolix.model.ReferenceData;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.model.knowledge.KnowledgeRemove;
import com.ralrolix.utils.UIUtils;

import java.util.List;
import java.util.Map;

/**
 * Observers of ReferenceActivity: 0 which pages are in the knowledge base (url to knowledge id),
 * 2 a page added, 4 a page removed; 1, 3 and 5 their errors.
 */
public class IndexedResultObserver implements Observer<Object> {
    public final ReferenceActivity activity;
    public final int kind;

    public IndexedResultObserver(ReferenceActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        // Odd kinds are error channels, so the value is a String; a null or empty message shows
        // nothing.
        if (kind % 2 == 1) {
            if (!TextUtils.isEmpty((String) value)) {
                UIUtils.showToast(activity, (String) value);
            }
            return;
        }
        // A null result leaves every row unchanged.
        if (value == null) {
            return;
        }
        List<ReferenceData> items = activity.adapter.getItems();
        if (kind == 0) {
            Map<?, ?> ids = (Map<?, ?>) value;
            for (int i = 0; i < items.size(); i++) {
                // Rows are looked up by url, so a page missing from the map gets null, which
                // clears an id it had before.
                String knowledgeId = (String) ids.get(items.get(i).getUrl());
                // Only rows whose id actually changed are rebound, with the "knowledge" payload
                // for a partial bind; a list with 2 matching and 1 stale row notifies 1 row.
                if (!TextUtils.equals(knowledgeId, items.get(i).getKnowledgeId())) {
                    items.get(i).setKnowledgeId(knowledgeId);
                    activity.adapter.notifyItemChanged(i, "knowledge");
                }
            }
            return;
        }
        int position = kind == 2 ? ((KnowledgeAdd) value).getPosition() : ((KnowledgeRemove) value).getPosition();
        // A position outside the current list, for example 5 after the list shrank to 3 rows, is
        // ignored so get does not throw.
        if (position < 0 || position >= items.size()) {
            return;
        }
        // Kind 2 stores the new knowledge id; kind 4 clears it to null, marking the page as out of
        // the knowledge base.
        items.get(position).setKnowledgeId(kind == 2 ? ((KnowledgeAdd) value).getKnowledgeId() : null);
        activity.adapter.notifyItemChanged(position, "knowledge");
    }
}
