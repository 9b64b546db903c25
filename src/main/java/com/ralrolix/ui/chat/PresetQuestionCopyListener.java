/*
 * A long press on the preset question copies its text to the clipboard.
 */
package com.ralrolix.ui.chat;

import android.text.TextUtils;
import android.view.View;

import com.ralrolix.ui.utils.ClipboardUtils;

class PresetQuestionCopyListener implements View.OnLongClickListener {
    public final ChatListHelper helper;

    public PresetQuestionCopyListener(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final boolean onLongClick(View view) {
        String question = this.helper.questionText.getText().toString();
        if (!TextUtils.isEmpty(question)) {
            ClipboardUtils.copyToClipboard(view.getContext(), question);
        }
        // Returning true consumes the long press even when nothing was copied, so no ordinary
        // click fires after it.
        return true;
    }
}
