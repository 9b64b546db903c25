/*
 * Ends sharing mode on the chat list helper whenever the share dialog is dismissed, whatever
 * closed it.
 */
package com.ralrolix.ui.chat;

import android.content.DialogInterface;

class ShareDialogDismissListener implements DialogInterface.OnDismissListener {
    public final ChatListHelper helper;

    public ShareDialogDismissListener(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.helper.endSharing();
    }
}
