/*
 * Click handler bound to a ChatActivity2; each click switches that activity's mixed input view to
 * the voice input state.
 */
package com.ralrolix.ui.activity;

import android.view.View;

class VoiceModeClickListener implements View.OnClickListener {
    public final ChatActivity2 activity;

    public VoiceModeClickListener(ChatActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // modeVoice selects input state 3.
        this.activity.inputMixView.setInputState(3);
    }
}
