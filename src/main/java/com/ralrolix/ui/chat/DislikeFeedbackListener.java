/*
 * Completes a thumb-down: joins the chosen reasons and any typed text, marks the answer as having
 * feedback, redraws its row and sends a dislikeFeedback event with the session, message and user
 * ids.
 */
package com.ralrolix.ui.chat;

import android.text.TextUtils;
import android.util.Log;

import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.widget.FeedbackDialog;
import com.ralrolix.utils.Utils;

import java.util.List;

class DislikeFeedbackListener implements FeedbackDialog.OnFeedbackListener {
    public final ChatListHelper helper;
    public final ChatDataDetail detail;
    public final int position;

    public DislikeFeedbackListener(ChatListHelper helper, ChatDataDetail chatDataDetail, int i) {
        this.helper = helper;
        this.detail = chatDataDetail;
        this.position = i;
    }

    @Override
    public final void onFeedbackSubmitted(List<String> list, String customFeedback) {
        Log.d("ChatListHelper", "onFeedbackSubmitted: " + list + " " + customFeedback);
        // Preset reasons and typed text form one comma list; for example, reasons A and B with
        // typed C give "A,B,C".
        String join = TextUtils.join(",", list);
        if (!TextUtils.isEmpty(customFeedback)) {
            join = join + "," + customFeedback;
        }
        ChatDataDetail chatDataDetail = detail;
        // The flag is set on the adapter's own item before notifyItemChanged, so the rebind shows
        // the new state.
        chatDataDetail.setFeedback(true);
        this.helper.adapter.notifyItemChanged(position);
        Event.EventBuilder eventBuilder = new Event.EventBuilder("dislikeFeedback");
        eventBuilder.putString("content", join);
        // The type records whether the user typed text, not whether presets were chosen.
        eventBuilder.putString("feedbackType", TextUtils.isEmpty(customFeedback) ? "预置反馈" : "自定义反馈");
        eventBuilder.putString("chatSessionId", chatDataDetail.getChatSessionId());
        eventBuilder.putInt(chatDataDetail.getMessageId(), "messageId");
        eventBuilder.putString("uid", Utils.getUid());
        eventBuilder.send();
    }
}
