/*
 * Reacts to knowledge base add and remove results for sessions: it updates the open session's
 * knowledge id when the result concerns that session, shows a toast and refreshes the session
 * list.
 */
package com.ralrolix.ui.chat;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.ralrolix.model.SessionData;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.model.knowledge.KnowledgeRemove;
import com.ralrolix.ui.activity.ChatActivity;

/**
 * Results of moving a session into (2, 3) or out of (0, 1) the knowledge base: 0 and 2 are the
 * results, 1 and 3 the error messages.
 */
class KnowledgeResultObserver implements Observer<Object> {
    public final DrawerLogic logic;
    public final int kind;

    public KnowledgeResultObserver(DrawerLogic logic, int kind) {
        this.logic = logic;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object value) {
        ChatActivity activity = logic.activity;
        if (kind == 1 || kind == 3) {
            // Error kinds carry a String; a null or empty message shows nothing.
            if (!TextUtils.isEmpty((String) value)) {
                activity.showToast((String) value);
            }
            return;
        }
        if (value == null) {
            return;
        }
        SessionData session = activity.session;
        if (kind == 0) {
            KnowledgeRemove removed = (KnowledgeRemove) value;
            // Removal is matched by knowledge id, so only the open session linked to that entry is
            // cleared.
            if (session != null && TextUtils.equals(session.getKnowledgeId(), removed.getKnowledgeId())) {
                session.setKnowledgeId(null);
            }
            activity.showToast("已移出知识库");
        } else {
            KnowledgeAdd added = (KnowledgeAdd) value;
            // Adding is matched by comparing the open session's id with the result's identifier.
            if (session != null && TextUtils.equals(session.getChatSessionId(), added.getIdentifier())) {
                session.setKnowledgeId(added.getKnowledgeId());
            }
            activity.showToast("已存入知识库");
        }
        // The list is refreshed even when the open session was not the one changed.
        activity.refreshSessionList();
    }
}
