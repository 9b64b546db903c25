/*
 * Handles copy and share taps on chat rows: copy puts the tapped row's text on the clipboard, and
 * share opens a ShareDialog wired to this package's callbacks. The helper holds the dialog and the
 * sharing state that those callbacks later read and clear.
 */
package com.ralrolix.ui.chat;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.utils.ClipboardUtils;
import com.ralrolix.ui.widget.ShareDialog;

/**
 * Row actions of the chat list: 0 copies an answer, 1 copies a question, 2 shares.
 */
class ChatItemActivityClickListener implements BaseQuickAdapter.OnItemChildClickListener<ChatDataDetail> {
    public final ChatListHelper helper;
    public final ChatActivity activity;
    public final int kind;

    public ChatItemActivityClickListener(ChatListHelper helper, ChatActivity activity, int kind) {
        this.helper = helper;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
        ChatDataDetail item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Both copy kinds copy the tapped row's own content; any kind other than 0 or 1 shares.
        if (kind == 0 || kind == 1) {
            ClipboardUtils.copyToClipboard(activity, item.getContent());
            activity.showToast("已复制");
            return;
        }
        // Sharing is started on the helper before the dialog exists, so the dialog's callbacks
        // find it active; the dismiss listener ends it.
        helper.startSharing(position, helper.questionOf(position));
        ShareDialog dialog = new ShareDialog(activity, activity);
        dialog.setCallBack(new ShareDialogCallback(helper, dialog, activity));
        dialog.setShareImageDialogCallBack(new ShareImageCallback(helper));
        dialog.setOnDismissListener(new ShareDialogDismissListener(helper));
        helper.pendingDialog = dialog;
        dialog.show();
    }
}
