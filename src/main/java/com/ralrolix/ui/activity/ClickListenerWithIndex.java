/*
 * Dispatches KnowledgeSearchActivity's clicks by the kind fixed at construction. The delete path
 * only opens a confirm dialog, and its DeleteConfirmListener does the deleting, so nothing is
 * removed until the user confirms.
 */
package com.ralrolix.ui.activity;

import android.view.View;

import com.ralrolix.ui.widget.CustomInputDialog;

/**
 * Clicks of KnowledgeSearchActivity: 0 delete the selected items after confirming, 1 clear the
 * input, 2 switch select mode on or off.
 */
class ClickListenerWithIndex implements View.OnClickListener {
    public final KnowledgeSearchActivity activity;
    public final int kind;

    public ClickListenerWithIndex(KnowledgeSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        KnowledgeSearchActivity activity = this.activity;
        // Kinds other than 0, 1 and 2 match no case and do nothing.
        switch (kind) {
            case 0: {
                CustomInputDialog dialog = new CustomInputDialog(activity);
                String title = "确认删除";
                String text = "删除后将无法恢复，是否确认";
                // When the current list type is chat, the wording says the chats are moved out of
                // the knowledge base and can be added back, rather than deleted for good.
                if ("chat".equals(activity.searchViewModel.currentType.getValue())) {
                    title = "移出对话";
                    text = "是否确认，移出后还可在对话列表中重新添加至知识库";
                }
                // Mode 1 is passed to the dialog, and the same dialog instance goes to the
                // listener so it can dismiss it.
                dialog.setTitle(title)
                        .setMode(1)
                        .setContent(text)
                        .setCancelText("取消")
                        .setConfirmText("确认")
                        .setOnDialogClickListener(new DeleteConfirmListener(activity, dialog))
                        .show();
                break;
            }
            case 1:
                activity.searchInput.setText("");
                break;
            case 2:
                // Flips select mode from the adapter's current flag.
                activity.setSelectMode(!activity.adapter.selectMode);
                break;
        }
    }
}
