/*
 * Shows the generated share image: clears the loading state set for option 4 and opens a
 * ShareImageDialog for the returned JSON.
 */
package com.ralrolix.ui.chat;

import android.app.Dialog;

import com.ralrolix.ui.widget.ShareDialog;
import com.ralrolix.ui.widget.ShareImageDialog;

import org.json.JSONObject;

class ShareImageCallback implements ShareDialog.ShareImageDialogCallBack {
    public final ChatListHelper helper;

    public ShareImageCallback(ChatListHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onShareSuccess(JSONObject json) {
        // Loading is cleared even when no JSON arrived.
        helper.shareViewModel.getLoading().setValue(false);
        if (json != null) {
            Dialog dialog = helper.shareImageDialog;
            // A dialog already showing is kept, so at most one image dialog is open; its dismissal
            // ends sharing.
            if (dialog == null || !dialog.isShowing()) {
                ShareImageDialog shareImageDialog = new ShareImageDialog(helper.activity, json);
                helper.shareImageDialog = shareImageDialog;
                shareImageDialog.setCanceledOnTouchOutside(true);
                helper.shareImageDialog.setOnDismissListener(new ShareImageDismissListener(helper));
                helper.shareImageDialog.show();
            }
        }
    }
}
