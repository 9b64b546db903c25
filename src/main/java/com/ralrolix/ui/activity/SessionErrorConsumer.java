/*
 * Handles a failed session request from ChatActivity's drawer: prints the stack trace, then shows
 * a toast chosen by kind.
 */
package com.ralrolix.ui.activity;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Failure of a session request from the drawer: 0 delete, 1 rename.
 */
public class SessionErrorConsumer implements Consumer<Throwable> {
    public final ChatActivity activity;
    public final int kind;

    public SessionErrorConsumer(ChatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Throwable throwable) {
        throwable.printStackTrace();
        // Kind 0 gets the delete message; any other kind gets the rename message.
        activity.showToast(kind == 0 ? "删除失败，请检查网络" : "重命名失败，请检查网络");
    }
}
