/*
 * Handles raw JSON replies of session calls for three screens. It picks the branch by kind and
 * casts host and payload to match it. Each branch reads code and msg first: code 0 applies the
 * result, and any other code shows a toast. Kinds 2 and 3 skip the toast when msg is empty.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.SessionData;
import com.ralrolix.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Session replies, by kind: 0 a session deleted from the chat screen's drawer, 2 the messages of
 * the session shown by ChatDetailActivity, 3 a cited chat opened from ChatKnowledgeListActivity.
 */
public class DeleteSessionSuccessConsumer implements Consumer<String> {
    public final Object host;
    public final Object payload;
    public final int kind;

    public DeleteSessionSuccessConsumer(Object host, Object payload, int kind) {
        this.host = host;
        this.payload = payload;
        this.kind = kind;
    }

    /**
     * The messages of a query_session_detail reply (data.messages).
     */
    public static ArrayList<ChatDataDetail> parseDetail(String json, String chatSessionId) throws JSONException {
        // A reply without a data object, or without a messages array, yields an empty list instead
        // of an exception.
        JSONObject data = new JSONObject(json).optJSONObject("data");
        JSONArray messages = data == null ? null : data.optJSONArray("messages");
        if (messages == null) {
            return new ArrayList<>();
        }
        // The uid stored in MMKV and the session id go to dealChatDetails along with the raw
        // messages array.
        return ChatDataDetail.dealChatDetails(messages, MmkvManager.getInstance().getString("uid"), chatSessionId);
    }

    @Override
    public void accept(String json) throws Throwable {
        JSONObject reply = new JSONObject(json);
        // A missing code reads as -1, so such a reply counts as a failure. For example,
        // {"msg":"x"} shows x on every kind.
        int code = reply.optInt("code", -1);
        String msg = reply.optString("msg");
        // Kind 2: payload is the session id that the detail was requested for.
        if (kind == 2) {
            ChatDetailActivity activity = (ChatDetailActivity) host;
            if (code == 0) {
                activity.chatAdapter.submitList(parseDetail(json, (String) payload));
            } else if (!TextUtils.isEmpty(msg)) {
                UIUtils.showToast(activity, msg);
            }
            return;
        }
        // Kind 3: payload is the cited reference. On success its session id, name and id become a
        // new SessionData, so ChatDetailActivity can open that chat.
        if (kind == 3) {
            ChatKnowledgeListActivity activity = (ChatKnowledgeListActivity) host;
            KnowledgeReference reference = (KnowledgeReference) payload;
            if (code == 0) {
                SessionData sessionInfo = new SessionData();
                sessionInfo.setChatSessionId(reference.getChatSessionId());
                sessionInfo.setTitle(reference.getName());
                sessionInfo.setKnowledgeId(reference.getId());
                ChatDetailActivity.start(activity, sessionInfo);
            } else if (!TextUtils.isEmpty(msg)) {
                UIUtils.showToast(activity, msg);
            }
            return;
        }
        // Any other kind takes the delete path, with payload as the deleted session.
        ChatActivity activity = (ChatActivity) host;
        SessionData deleted = (SessionData) payload;
        if (code != 0) {
            // Unlike kinds 2 and 3, a failed delete always shows a toast, using a fixed text when
            // msg is empty.
            activity.showToast(TextUtils.isEmpty(msg) ? "删除失败" : msg);
            return;
        }
        // The local copy is removed only after the server reports success, so a failed request
        // leaves the stored sessions unchanged.
        activity.sessionViewModel.delete(deleted);
        // deleting the open session starts a new chat
        if (activity.session != null && TextUtils.equals(activity.session.getChatSessionId(), deleted.getChatSessionId())) {
            // Sessions are compared by chat session id, not by object, because the open session
            // may be a different instance.
            activity.refreshConversation(null);
        }
        // The drawer list is reloaded last, after the open chat has been reset when needed.
        activity.refreshSessionList();
    }
}
