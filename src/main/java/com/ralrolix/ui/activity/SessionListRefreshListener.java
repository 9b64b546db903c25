/*
 * Click handler bound to a ChatActivity; each click calls refreshSessionList and does nothing
 * else, with no local state.
 */
package com.ralrolix.ui.activity;

import android.view.View;

class SessionListRefreshListener implements View.OnClickListener {
    public final ChatActivity activity;

    public SessionListRefreshListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Tapping the session list container refetches the sessions.
        this.activity.refreshSessionList();
    }
}
