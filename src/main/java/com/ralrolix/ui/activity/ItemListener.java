/*
 * Serves two unrelated callers, chosen by constructor. Built with a KnowledgeSelectActivity, it
 * handles row taps and edits that activity's selectedItems list. Built with a
 * PermissionClickListener, it receives the permission result and starts the picker from that
 * listener's FeedbackActivity. Each instance has one field null, so only the callback that matches
 * its constructor may be used.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.permissionx.guolindev.callback.RequestCallback;
import com.ralrolix.model.KnowledgeItem;

import java.util.List;
import java.util.Objects;

/**
 * For KnowledgeSelectActivity a row tap picks or unpicks the item, up to maxCount. For
 * PermissionClickListener the permission result opens the image picker (request 101) once read
 * access is granted.
 */
class ItemListener implements BaseQuickAdapter.OnItemClickListener<KnowledgeItem>, RequestCallback {
    /**
     * Null when built for the permission flow; onClick dereferences it without a check.
     */
    public final KnowledgeSelectActivity selectActivity;
    /**
     * Null when built for row selection; onResult dereferences it without a check.
     */
    public final PermissionClickListener permissionListener;

    public ItemListener(KnowledgeSelectActivity activity) {
        this.selectActivity = activity;
        this.permissionListener = null;
    }

    public ItemListener(PermissionClickListener listener) {
        this.selectActivity = null;
        this.permissionListener = listener;
    }

    @Override
    public final void onClick(BaseQuickAdapter<KnowledgeItem, ?> adapter, View view, int position) {
        KnowledgeSelectActivity activity = selectActivity;
        KnowledgeItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (item.isSelected()) {
            item.setSelected(false);
            // Removal matches on id rather than identity, so the pick is dropped even if the list
            // was reloaded with new item objects.
            activity.selectedItems.removeIf(picked -> Objects.equals(picked.getId(), item.getId()));
        } else {
            // The cap is checked before selecting: with maxCount 3 and 3 items picked, a fourth
            // tap only shows the toast and changes nothing.
            if (activity.selectedItems.size() >= activity.maxCount) {
                Toast.makeText(activity, "最多选择 " + activity.maxCount + " 个文件", Toast.LENGTH_SHORT).show();
                return;
            }
            item.setSelected(true);
            activity.selectedItems.add(item);
        }
        // The "updateSelected" payload rebinds just the selection mark of this row; the count text
        // is then refreshed from selectedItems.
        adapter.notifyItemChanged(position, "updateSelected");
        activity.updateCountText();
    }

    @Override
    public final void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
        FeedbackActivity activity = permissionListener.activity;
        if (allGranted) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Several images may be picked at once; the result comes back to the activity with
            // request code 101.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(intent, 101);
        } else {
            Toast.makeText(activity, "未获得读取图片权限", Toast.LENGTH_SHORT).show();
        }
    }
}
