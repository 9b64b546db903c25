/*
 * Wires the chat screen's list. The constructor finds the activity's views and attaches a
 * SmartStackLayoutManager, a ChatAdapter2 and the row listeners; the public methods then drive
 * that adapter. showChats replaces the rows and toggles the empty view, and showLoading swaps the
 * content and loading views. startSharing and endSharing switch every row into and out of a
 * checkable sharing mode. selectForKnowledge chains questionOf, startSharing and a knowledge-add
 * dialog, keeping the dialog in pendingDialog.
 */
package com.ralrolix.ui.chat;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.net.ActionCallback;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.adapter.ChatAdapter2;
import com.ralrolix.ui.decoration.SpaceItemDecoration;
import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;
import com.ralrolix.ui.widget.PartialKnowledgeAddDialog;
import com.ralrolix.ui.widget.ShareImageDialog;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.ShareUrlViewModel;

import java.util.ArrayList;

public class ChatListHelper {
    public final TextView questionText;
    public final TextView titleText;
    public final ChatAdapter2 adapter;
    public final ChatActivity activity;
    public final ChatLogic logic;
    public final SmartStackLayoutManager layoutManager;
    public final View emptyView;
    public final TextView sharingText;
    public final View contentView;
    public final View loadingView;
    public final ShareUrlViewModel shareViewModel;
    public ShareImageDialog shareImageDialog;
    /**
     * Set to the knowledge-add dialog each time selectForKnowledge runs.
     */
    public Dialog pendingDialog;

    public ChatListHelper(ChatActivity activity, ChatLogic logic){
        this.activity = activity;
        this.logic = logic;
        this.emptyView = activity.findViewById(R.id.empty_view);
        this.questionText = activity.findViewById(R.id.chat_question);
        this.titleText = activity.findViewById(R.id.chat_supplement_note);
        RecyclerView recyclerView = activity.findViewById(R.id.chat_recycler_view);
        this.layoutManager = new SmartStackLayoutManager(activity, new PermissionResultCallback(logic));
        this.adapter = new ChatAdapter2(activity);
        TextView slidTitle = activity.findViewById(R.id.slid_title);
        this.sharingText = activity.findViewById(R.id.chat_supplement_note2);
        this.contentView = activity.findViewById(R.id.content);
        this.loadingView = activity.findViewById(R.id.loading);
        // Scoped to the activity, so the same ShareUrlViewModel instance survives configuration
        // changes for as long as the activity does.
        this.shareViewModel = new ViewModelProvider(activity).get(ShareUrlViewModel.class);

        slidTitle.setOnClickListener(new DrawerOpenClickListener(this, 0));
        emptyView.setOnLongClickListener(new PresetQuestionCopyListener(this));
        emptyView.setOnClickListener(new PresetQuestionClickListener(this));
        AppCompatImageView down = activity.findViewById(R.id.down);
        down.setOnClickListener(new ScrollDownClickListener(this));
        layoutManager.rangeListener = new ScrollDownButtonToggle(this, down);

        // A 10 dp gap converted to pixels for the device density.
        recyclerView.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(activity, 10.0F)));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // No item animator, so the per-row change notifications sent while sharing redraw rows in
        // place without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setOnTouchListener(new ChatListTouchListener(this));
        adapter.setOnItemLongClickListener(new ActionCallback(2, this, activity));
        // Each listener is keyed by a child view id; its int picks a variant, and the
        // ChatItemActivityClickListener ones also get the activity.
        adapter.addOnItemChildClickListener(R.id.copy_outside, new ChatItemActivityClickListener(this, activity, 0));
        adapter.addOnItemChildClickListener(R.id.chat_item_ques_tv, new ChatItemActivityClickListener(this, activity, 1));
        adapter.addOnItemChildClickListener(R.id.regenerate, new ChatItemClickListener(this, 2));
        adapter.addOnItemChildClickListener(R.id.share, new ChatItemActivityClickListener(this, activity, 2));
        adapter.addOnItemChildClickListener(R.id.thumb_up, new ChatItemClickListener(this, 0));
        adapter.addOnItemChildClickListener(R.id.thumb_down, new ChatItemClickListener(this, 1));
    }

    public final void startSharing(int position, String question){
        // Content is hidden behind the loading view before the rows change, and the chosen
        // question goes into sharingText.
        showLoading(true);
        sharingText.setText(question);
        int count = getItemCount();
        for (int i = 0;i<count;i++){
            ChatDataDetail item = adapter.getItem(i);
            // A null item stops the loop, leaving later rows in their previous state.
            if(item == null){
                return;
            }
            item.setSharingStatus(true);
            // Checks the pressed row and the one above it: position 5 checks rows 4 and 5, while
            // position 0 checks only row 0, since no row has index -1.
            item.setShareChecked(i==position || i== position -1 );
            // Notified with the "SharingStatus" payload rather than as a full change.
            adapter.notifyItemChanged(i, "SharingStatus");
        }
    }
    public final void endSharing(){
        // Reverses startSharing: shows the content again and clears both sharing flags on every
        // row up to the first null item.
        showLoading(false);
        int count = getItemCount();
        for (int i = 0;i<count;i++){
            ChatDataDetail item = adapter.getItem(i);
            if(item == null){
                return;
            }
            item.setSharingStatus(false);
            item.setShareChecked(false);
            adapter.notifyItemChanged(i, "SharingStatus");
        }
    }

    /**
     * The question a row belongs to: the row itself for a question, the row above for an answer.
     */
    public final String questionOf(int position) {
        ChatDataDetail item = adapter.getItem(position);
        // Only a non-question row above row 0 looks one row up. For an answer at position 3 the
        // result is row 2's content, while an answer at row 0 returns its own content.
        if (item != null && item.getType() != ChatDataDetail.TYPE_MY_QUESTION_TEXT && position > 0) {
            item = adapter.getItem(position - 1);
        }
        // A null item yields an empty string instead of null.
        return item == null ? "" : item.getContent();
    }

    /**
     * Enters selection mode from a long-pressed row and offers to save the checked messages to the
     * knowledge base.
     */
    public final void selectForKnowledge(ChatActivity activity, int position) {
        // Computed once and used both as the sharing caption and as the dialog's question.
        String question = questionOf(position);
        startSharing(position, question);
        // The dialog receives the activity's session id and a SharedMessagesSupplier built on this
        // helper.
        PartialKnowledgeAddDialog dialog = new PartialKnowledgeAddDialog(activity,
                activity.session.getChatSessionId(), question, new SharedMessagesSupplier(this));
        // The dismiss listener is attached before show, so it is in place for any dismissal.
        dialog.setOnDismissListener(new ShareImageDismissListener(this));
        pendingDialog = dialog;
        dialog.show();
    }

    public final int getItemCount() {
        return adapter.getItemCount();
    }

    public final void showChats(ArrayList<ChatDataDetail> chats){
        BaseQuickAdapter<ChatDataDetail, ?> adapter = this.adapter;
        View emptyView = this.emptyView;
        // Null and empty lists are treated alike: the adapter is cleared and the empty view shown.
        if(chats == null || chats.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
            adapter.submitList(null);
        }else{
            // Flags the final element of the caller's list as the last message; flags set on
            // earlier elements by past calls are not cleared here.
            chats.get(chats.size() - 1).setLastMessage(true);
            // The layout manager's relayoutGuard is reset to false before the new list is
            // submitted.
            layoutManager.relayoutGuard.set(false);
            emptyView.setVisibility(View.GONE);
            adapter.submitList(chats);
        }
    }

    public final void showLoading(boolean loading){
        // The loading view's tag keeps the current state as a Boolean for code that reads the
        // view.
        loadingView.setTag(loading);
        if(loading){
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }else{
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }
}
