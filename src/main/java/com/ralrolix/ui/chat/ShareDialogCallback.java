/*
 * Builds the share payload when a ShareDialog option is picked: the open session id paired with
 * the rows ticked for sharing, in list order.
 */
package com.ralrolix.ui.chat;

import android.util.Pair;

import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.widget.ShareDialog;

import java.util.ArrayList;

class ShareDialogCallback implements ShareDialog.DialogCallBack {
    public final ChatListHelper helper;
    public final ShareDialog dialog;
    public final ChatActivity activity;

    public ShareDialogCallback(ChatListHelper helper, ShareDialog shareDialog, ChatActivity activity) {
        this.helper = helper;
        this.dialog = shareDialog;
        this.activity = activity;
    }

    @Override
    public final Object clickBack(int i) {
        // Dismissing here also fires the dialog's dismiss listener; for dialogs opened by
        // ChatItemActivityClickListener, that ends sharing before the rows are read.
        this.dialog.dismiss();
        ArrayList arrayList = new ArrayList();
        int count = this.helper.getItemCount();
        for (int index = 0;index<count;index++){
            ChatDataDetail item = this.helper.adapter.getItem(index);
            if(item == null){
                // A null row ends the call with null, before the flags below are set.
                return null;
            }
            if(item.isShareChecked()){
                arrayList.add(item);
            }
        }

        ChatActivity activity = this.activity;
        String chatSessionId = activity.session.getChatSessionId();
        // Options 0 and 1 mark a share result as pending on the activity; option 4 turns on
        // loading, which ShareImageCallback turns off.
        if(i == 0 || i == 1) {
            activity.pendingShareResult = true;
        }
        if( i == 4) {
            this.helper.shareViewModel.getLoading().setValue(true);
        }
        return new Pair<>(chatSessionId, arrayList);
    }
}
