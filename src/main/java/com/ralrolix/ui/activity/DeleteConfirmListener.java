/*
 * Handles KnowledgeSearchActivity's delete confirmation dialog. Cancel only dismisses it. Confirm
 * asks the search view model to delete the selected items, sends a batchDeleteKnowledge event
 * naming the kinds of items removed, and then dismisses the dialog.
 */
package com.ralrolix.ui.activity;

import com.ralrolix.log.Event;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.widget.CustomInputDialog;
import com.ralrolix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class DeleteConfirmListener implements CustomInputDialog.OnDialogClickListener {
    public final KnowledgeSearchActivity activity;
    
    public final CustomInputDialog dialog;

    public DeleteConfirmListener(KnowledgeSearchActivity activity, CustomInputDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onCancelClick() {
        dialog.dismiss();
    }

    @Override
    public final void onConfirmClick(String text) {
        KnowledgeSearchActivity activity = this.activity;
        ArrayList<KnowledgeItem> selectedItems = activity.getSelectedItems();
        activity.searchViewModel.delete(selectedItems);
        // Display names by item type; an item of any other type is left out of the event.
        HashMap typeNames = new HashMap<>();
        typeNames.put("file", "文件");
        typeNames.put("chat", "对话");
        typeNames.put("web", "网页");
        HashSet hashSet = new HashSet<>(); // 使用HashSet快速检查类型是否已存在
        StringBuilder fileTypesBuilder = new StringBuilder();  // 用于构建最终的fileTypes字符串
        // Each type is added once, in first-seen order: selected types file, web, file, chat give
        // the three names joined as "文件,网页,对话".
        for(
                KnowledgeItem selectedItem : activity.getSelectedItems()){
            String type = selectedItem.getType();
            String displayName = (String) typeNames.get(type);
            if (displayName != null) {
                // 检查是否是首次添加该类型
                if (hashSet.add(type)) {  // HashSet的add返回true表示元素不存在，成功添加
                    if (fileTypesBuilder.length() > 0) {
                        fileTypesBuilder.append(",");  // 不是第一个类型，添加分隔符
                    }
                    fileTypesBuilder.append(displayName);  // 添加类型显示名称
                }
            }
        }
        String fileTypes = fileTypesBuilder.toString();
        Event.EventBuilder ido =  new Event.EventBuilder("batchDeleteKnowledge");
        // The event carries the user id under the key "type" and the joined names under
        // "fileTypes"; if no selected item has a known type, fileTypes is an empty string.
        ido.putString("type", Utils.getUid());
        ido.putString("fileTypes", fileTypes);
        ido.send();
        // The dialog is dismissed only after the delete request and the event have been sent.
        dialog.dismiss();
    }
}
