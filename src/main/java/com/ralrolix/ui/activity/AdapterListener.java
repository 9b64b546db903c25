package com.ralrolix.ui.activity;

import android.content.Intent;
import android.view.View;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.utils.FileUtils;

import java.io.File;

/**
 * Row taps of KnowledgeSearchActivity: in select mode a tap flips the row; otherwise a file opens
 * (downloaded first when there is no local copy) and a web page opens in WebViewActivity. A long
 * press starts select mode with that row selected.
 */
class AdapterListener implements BaseQuickAdapter.OnItemClickListener<KnowledgeItem>,
        BaseQuickAdapter.OnItemLongClickListener<KnowledgeItem> {
    public final KnowledgeSearchActivity activity;

    public AdapterListener(KnowledgeSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(BaseQuickAdapter<KnowledgeItem, ?> adapter, View view, int position) {
        KnowledgeItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (activity.adapter.selectMode) {
            item.setSelected(!item.isSelected());
            adapter.notifyItemChanged(position, "updateSelected");
            activity.updateActionText();
        } else if ("file".equals(item.getType())) {
            File file = FileUtils.createDownloadFile(activity, item.getName());
            if (file != null && file.exists()) {
                FileUtils.openFile(activity, file);
            } else {
                activity.downloadViewModel.downloadFile(item.getId(), file, true);
            }
        } else if ("web".equals(item.getType())) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", item.getWebUrl());
            intent.putExtra("title", item.getName());
            activity.startActivity(intent);
        }
    }

    @Override
    public final boolean onLongClick(BaseQuickAdapter<KnowledgeItem, ?> adapter, View view, int position) {
        KnowledgeItem item = adapter.getItem(position);
        if (item == null || activity.adapter.selectMode) {
            return false;
        }
        item.setSelected(true);
        activity.setSelectMode(true);
        return true;
    }
}
