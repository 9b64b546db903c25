package com.ralrolix.ui.activity;

import android.view.View;

/**
 * ChatKnowledgeListActivity's toolbar back (0) and its cover image (1): both close the list.
 */
public class ActionClickListener implements View.OnClickListener {
    public final ChatKnowledgeListActivity activity;
    public final int kind;

    public ActionClickListener(ChatKnowledgeListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
