/*
 * Copies the preset question's text into the chat input and logs the click.
 */
package com.ralrolix.ui.chat;

import android.text.TextUtils;
import android.view.View;

import com.ralrolix.log.Event;

class PresetQuestionClickListener implements View.OnClickListener {
    public final ChatListHelper helper;

    public PresetQuestionClickListener(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(View view) {
        String question = this.helper.questionText.getText().toString();
        // An empty question leaves the input untouched, but the event is still sent.
        if (!TextUtils.isEmpty(question)) {
            this.helper.logic.inputView.setInputText(question);
        }
        Event.sendEvent("clickPresetQuestion");
    }
}
