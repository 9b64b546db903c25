/*
 * Click handler bound to a ChatActivity2; each click switches that activity's mixed input view to
 * the image input state, with no other side effects.
 */
package com.ralrolix.ui.activity;

import android.view.View;

class ImageModeClickListener implements View.OnClickListener {
    public final ChatActivity2 activity;

    public ImageModeClickListener(ChatActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // modeImage selects input state 2.
        this.activity.inputMixView.setInputState(2);
    }
}
