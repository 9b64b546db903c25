/*
 * Each instance handles one LiveData of KnowledgeSearchActivity, picked by kind. Search results
 * fill the adapter and set the view state. Errors toast while keeping the current rows. Download
 * results open the file or report the failure, and invalid replies from either request go to the
 * shared handler.
 */
package com.ralrolix.ui.activity;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.utils.FileUtils;
import com.ralrolix.utils.UIUtils;

import java.io.File;
import java.util.List;

/**
 * Observers of KnowledgeSearchActivity: 0 files, 1 invalid reply, 2 error; 3 downloaded file,
 * 4 download error, 5 download loading, 6 download invalid reply.
 */
class SearchObserver implements Observer<Object> {
    public final KnowledgeSearchActivity activity;
    public final int kind;

    public SearchObserver(KnowledgeSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onChanged(Object value) {
        KnowledgeSearchActivity activity = this.activity;
        switch (kind) {
            case 0: {
                List<KnowledgeItem> list = (List<KnowledgeItem>) value;
                if (list != null) {
                    activity.adapter.submitList(list);
                    // The first argument says whether there are rows to show; the second is false
                    // here and true on the error path.
                    activity.updateViewState(!list.isEmpty(), false);
                    // Called after the list is submitted, once the new rows are in the adapter.
                    activity.updateActionText();
                }
                break;
            }
            // Invalid replies from the search and from the download are handled the same way.
            case 1:
            case 6:
                if (value != null) {
                    UIUtils.handleInvalidInfo(activity, (InvalidResponseData) value);
                }
                break;
            case 2:
                // On error the earlier rows stay: if the adapter still holds items, the view state
                // keeps them shown.
                activity.updateViewState(activity.adapter.getItemCount() > 0, true);
                if (value != null) {
                    Toast.makeText(activity, (String) value, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (value != null) {
                    FileUtils.openFile(activity, (File) value);
                }
                break;
            case 4:
                if (value != null) {
                    // The download error text follows a fixed prefix in the toast.
                    Toast.makeText(activity, "下载失败：" + value, Toast.LENGTH_SHORT).show();
                }
                break;
            // Kind 5 and any other kind do nothing.
            default:
                // 5: the screen has no loading indicator
                break;
        }
    }
}
