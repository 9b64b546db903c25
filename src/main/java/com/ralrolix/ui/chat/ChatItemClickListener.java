/*
 * Turns taps on an answer's action buttons into a feedback event, a dislike dialog or a resend of
 * the question. The kind is fixed per listener and picks the action; any kind above 1 regenerates.
 */
package com.ralrolix.ui.chat;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.widget.FeedbackDialog;

import java.util.ArrayList;

/**
 * Answer actions of the chat list: 0 thumb up, 1 thumb down (feedback dialog), 2 regenerate.
 */
class ChatItemClickListener implements BaseQuickAdapter.OnItemChildClickListener<ChatDataDetail> {
    public final ChatListHelper helper;
    public final int kind;

    public ChatItemClickListener(ChatListHelper helper, int kind) {
        this.helper = helper;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
        ChatDataDetail item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        // A thumb up only logs the event and thanks the user; the row itself is not changed.
        if (kind == 0) {
            Event.EventBuilder event = new Event.EventBuilder("likeFeedback");
            event.putString("chatSessionId", item.getChatSessionId());
            event.putInt(item.getMessageId(), "messageId");
            event.send();
            helper.activity.showToast("感谢您的反馈");
        } else if (kind == 1) {
            // The feedback listener gets the row and its position so it can mark and redraw that
            // row once the dialog submits.
            FeedbackDialog dialog = new FeedbackDialog(helper.activity);
            dialog.setOnFeedbackListener(new DislikeFeedbackListener(helper, item, position));
            dialog.show();
        } else {
            // The question is taken to be the row just above the answer: tapping position 5
            // resends row 4, while position 0 or a missing row sends nothing.
            ChatDataDetail question = position > 0 ? adapter.getItem(position - 1) : null;
            if (question != null) {
                helper.logic.sendQuestion(question.getContent(), question.getParentId(),
                        question.getFileList() == null ? new ArrayList<>() : new ArrayList<>(question.getFileList()));
            }
        }
    }
}
