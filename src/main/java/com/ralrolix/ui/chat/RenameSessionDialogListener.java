/*
 * Handles the buttons of the rename dialog. Confirm logs an event. Non-empty input sends a rename
 * request on the io scheduler and hands the result to FeedbackRequestConsumer on the main thread,
 * keeping the subscription in the activity's renameDisposables; null or empty input shows a toast
 * instead. This listener does not dismiss the dialog on either button.
 */
package com.ralrolix.ui.chat;

import com.ralrolix.log.Event;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.FeedbackRequestConsumer;
import com.ralrolix.ui.activity.SessionErrorConsumer;
import com.ralrolix.ui.widget.CustomInputDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

class RenameSessionDialogListener implements CustomInputDialog.OnDialogClickListener {
    public final DrawerLogic logic;
    public final MenuItem menuItem;

    public RenameSessionDialogListener(DrawerLogic logic, MenuItem menuItem) {
        this.logic = logic;
        this.menuItem = menuItem;
    }

    @Override
    public void onConfirmClick(String dialogInputContent) {
        new Event.EventBuilder("editChatNameConfirm").send();
        // Only null and "" are rejected; input of just spaces, such as "  ", passes and is sent as
        // the new title.
        if (dialogInputContent != null && !dialogInputContent.isEmpty()) {
            ChatActivity activity = logic.activity;
            SessionData sessionData = menuItem.getChatMenuItem();
            // The new title is passed to the result consumer with the session data.
            Disposable disposable = HttpApiService.renameSessionsRequest(sessionData.getChatSessionId(), dialogInputContent)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FeedbackRequestConsumer(activity, sessionData, dialogInputContent), new SessionErrorConsumer(activity, 1));
            activity.renameDisposables.add(disposable);
        } else {
            // The toast says the title cannot be empty, and no request is made.
            logic.activity.showToast("标题不能为空");
        }
    }

    /**
     * Cancel does nothing here, and the dialog is not dismissed from this method.
     */
    @Override
    public void onCancelClick() {

    }
}
