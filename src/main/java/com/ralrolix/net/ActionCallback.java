package com.ralrolix.net;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.permissionx.guolindev.callback.RequestCallback;
import com.ralrolix.ai.RalroLixAI;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.sse.SseResponse;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.KnowledgeSelectActivity;
import com.ralrolix.ui.chat.ChatListHelper;
import com.ralrolix.ui.chat.ChatLogic;
import com.ralrolix.ui.widget.CustomPopupMenu;

import java.util.List;

/**
 * Callbacks of the chat screen, by kind: 2 long press on a chat row (ChatListHelper, ChatActivity),
 * 3 the attach menu (ChatLogic, menu items), 4 streamed answer packets (ChatLogic, the answer row),
 * 5 the location permission result of a weather question (ChatActivity, the task to run).
 */
public class ActionCallback implements BaseQuickAdapter.OnItemLongClickListener<ChatDataDetail>,
        CustomPopupMenu.OnMenuItemClickListener, RalroLixAI.OnAnswerListener, RequestCallback {
    public final int kind;
    public final Object host;
    public final Object arg;

    public ActionCallback(int kind, Object host, Object arg) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    @Override
    public boolean onLongClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
        ChatListHelper helper = (ChatListHelper) host;
        ChatActivity activity = (ChatActivity) arg;
        // no selection while an answer is being written; it starts from an answer, which
        // startSharing checks together with its question above it
        ChatDataDetail item = adapter.getItem(position);
        if (helper.logic.isAiBusy() || item == null || item.getType() == ChatDataDetail.TYPE_MY_QUESTION_TEXT) {
            return false;
        }
        helper.selectForKnowledge(activity, position);
        return true;
    }

    @Override
    public void onMenuItemClick(int menuItemId) {
        ChatLogic logic = (ChatLogic) host;
        ChatActivity activity = logic.activity;
        if (menuItemId == 1) {
            Intent intent = new Intent(activity, KnowledgeSelectActivity.class);
            intent.putExtra("EXTRA_MAX_COUNT", activity.maxFileCount - logic.fileAdapter.getItems().size());
            activity.startActivityForResult(intent, 1000);
        } else if (menuItemId == 2) {
            activity.showWeChatImportGuide();
        } else if (menuItemId == 3) {
            activity.openFilePicker();
        }
    }

    @Override
    public void onAnswer(SseResponse response) {
        ChatLogic logic = (ChatLogic) host;
        logic.activity.runOnUiThread(() -> logic.handleResponse((ChatDataDetail) arg, response));
    }

    @Override
    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
        // a refusal still sends: the location lookup then reports no permission
        ((Runnable) arg).run();
    }
}
