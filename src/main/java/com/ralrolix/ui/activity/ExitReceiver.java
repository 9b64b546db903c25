/*
 * Closes its ChatActivity in response to a broadcast, so another component can end the chat screen
 * without a reference to it. Which intents arrive depends on the filter it is registered with.
 */
package com.ralrolix.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ExitReceiver extends BroadcastReceiver {
    public final ChatActivity activity;

    public ExitReceiver(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the "exit" action finishes the page.
        if ("exit".equals(intent.getAction())) {
            this.activity.finish();
        }
    }
}
