/*
 * Rx error consumer: it prints the stack trace and shows a fixed toast on the given activity. kind
 * is stored but never read.
 */
package com.ralrolix.ui.activity;

import com.ralrolix.utils.UIUtils;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Failure of opening a cited chat from ChatKnowledgeListActivity (kind 0).
 */
public class ChatReferenceErrorHandler implements Consumer<Throwable> {
    public final ChatKnowledgeListActivity activity;
    public final int kind;

    public ChatReferenceErrorHandler(ChatKnowledgeListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Throwable throwable) {
        throwable.printStackTrace();
        // The toast is fixed text, so the throwable's message is seen only in the log.
        UIUtils.showToast(activity, "获取会话异常");
    }
}
