package com.ralrolix.ui.activity;

import android.content.Intent;
import android.view.View;

/**
 * Clicks of KnowledgeSelectActivity: 0 confirm, and the small and big buttons 1 and 2 likewise,
 * return the selected items as "result_selected_items" with RESULT_OK; 3 goes back.
 */
class SelectClickListener implements View.OnClickListener {
    public final KnowledgeSelectActivity activity;
    public final int kind;

    public SelectClickListener(KnowledgeSelectActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        KnowledgeSelectActivity activity = this.activity;
        if (kind == 3) {
            activity.finish();
            return;
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("result_selected_items", activity.selectedItems);
        activity.setResult(KnowledgeSelectActivity.RESULT_OK, data);
        activity.finish();
    }
}
