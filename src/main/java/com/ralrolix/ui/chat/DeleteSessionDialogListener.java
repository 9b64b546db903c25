/*
 * Handles the two buttons of the delete-session dialog. Confirm logs an event and sends a delete
 * request for the row's session off the main thread. The outcome goes to the success or error
 * consumer on the main thread, the subscription is kept in the activity's deleteDisposables, and
 * the dialog is closed. Cancel only closes the dialog.
 */
package com.ralrolix.ui.chat;

import com.ralrolix.log.Event;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.DeleteSessionSuccessConsumer;
import com.ralrolix.ui.activity.SessionErrorConsumer;
import com.ralrolix.ui.widget.CustomInputDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

class DeleteSessionDialogListener implements CustomInputDialog.OnDialogClickListener {
    public final DrawerLogic logic;
    public final CustomInputDialog dialog;
    public final MenuItem menuItem;

    public DeleteSessionDialogListener(DrawerLogic logic, CustomInputDialog dialog, MenuItem menuItem) {
        this.logic = logic;
        this.dialog = dialog;
        this.menuItem = menuItem;
    }

    @Override
    public void onConfirmClick(String dialogInputContent) {
        new Event.EventBuilder("deleteChatConfirm")
                .send();
        ChatActivity activity = logic.activity;
        SessionData sessionData = menuItem.getChatMenuItem();
        // The single session id is wrapped in a one-element array; the request runs on the io
        // scheduler and its result is delivered on the main thread, where the consumers can touch
        // views.
        Disposable disposable = HttpApiService.deleteSessionsRequest(new String[]{sessionData.getChatSessionId()})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeleteSessionSuccessConsumer(activity, sessionData, 0), new SessionErrorConsumer(activity, 0));
        // Stored in the activity's collection so the subscription stays reachable from the
        // activity after this listener and its dialog are gone.
        activity.deleteDisposables.add(disposable);
        // The dialog closes at once, without waiting for the request to finish.
        dialog.dismiss();
    }

    @Override
    public void onCancelClick() {
        dialog.dismiss();
    }
}
