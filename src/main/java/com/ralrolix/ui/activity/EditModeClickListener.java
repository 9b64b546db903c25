/*
 * Click handler that, on each click, puts ChatActivity2's mixed input view into input state 1. It
 * keeps no state beyond the activity.
 */
package com.ralrolix.ui.activity;

import android.view.View;

class EditModeClickListener implements View.OnClickListener {
    public final ChatActivity2 activity;

    public EditModeClickListener(ChatActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // modeEdit selects input state 1.
        this.activity.inputMixView.setInputState(1);
    }
}
