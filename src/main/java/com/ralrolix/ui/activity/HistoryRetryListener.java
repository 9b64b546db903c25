/*
 * Click handler bound to a ChatActivity; each click hands off to loadSessionDetail, so retrying
 * behaves exactly like the activity's own history load.
 */
package com.ralrolix.ui.activity;

import android.view.View;

class HistoryRetryListener implements View.OnClickListener {
    /**
     * The activity whose session detail is reloaded on every click.
     */
    public final ChatActivity activity;

    public HistoryRetryListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Retry reloads the current session's history.
        activity.loadSessionDetail();
    }
}
