/*
 * Takes the raw JSON reply of a rename request and, on code 0, applies newTitle locally. A failure
 * changes nothing except showing a toast.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;

import com.ralrolix.model.SessionData;

import org.json.JSONObject;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Reply of a session rename: the new title goes to the stored session, the open chat's title and
 * the drawer list.
 */
public class FeedbackRequestConsumer implements Consumer<String> {
    public final ChatActivity activity;
    public final SessionData sessionData;
    public final String newTitle;

    public FeedbackRequestConsumer(ChatActivity activity, SessionData sessionData, String newTitle) {
        this.activity = activity;
        this.sessionData = sessionData;
        this.newTitle = newTitle;
    }

    @Override
    public void accept(String json) throws Throwable {
        JSONObject reply = new JSONObject(json);
        // A missing code reads as -1 and counts as a failure. An empty msg falls back to the fixed
        // rename-failed text.
        if (reply.optInt("code", -1) != 0) {
            String msg = reply.optString("msg");
            activity.showToast(TextUtils.isEmpty(msg) ? "重命名失败" : msg);
            return;
        }
        // The title changes only after the server accepts it, so neither the stored row nor the
        // screen shows a name the server rejected.
        sessionData.setTitle(newTitle);
        activity.sessionViewModel.update(sessionData);
        // The open chat's session may be a different object with the same id, so it is matched by
        // session id and updated separately.
        if (activity.session != null && TextUtils.equals(activity.session.getChatSessionId(), sessionData.getChatSessionId())) {
            activity.session.setTitle(newTitle);
            activity.updateTitle();
        }
        activity.refreshSessionList();
    }
}
