/*
 * Shows attached chat files as rows with a name, a type icon and a status line, and a selection
 * marker that only shows when the adapter was built as selectable. A row's cancel-upload button
 * first removes that row from the adapter's list and then passes the same click to
 * itemChildClickListener when one is set, so the outside listener sees the list already shortened.
 * updateItem lets an upload reply replace the pending row by matching its file name. Binding picks
 * the status text, its color and the spinner from the item's file status.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.KnowledgeItem;

public class ChatFileAdapter extends BaseQuickAdapter<ChatFileItem, QuickViewHolder> {
    /**
     * Fixed per instance; when false, every bound row hides the selection image.
     */
    public final boolean selectable;
    /**
     * Optional. It is called only after the cancel handler has removed the row, so the position it
     * receives no longer points at that item in the list.
     */
    public OnItemChildClickListener itemChildClickListener;

    public ChatFileAdapter(boolean selectable) {
        this.selectable = selectable;
        // Registered once in the constructor, so it covers every row created afterwards without
        // being re-added on each bind.
        addOnItemChildClickListener(R.id.item_file_btn_cancel_upload, (adapter, view, position) -> {
            // 处理取消上传按钮的点击事件
            adapter.removeAt(position);
            
            // 如果外部设置了子项点击监听器，也需要通知
            if (itemChildClickListener != null) {
                itemChildClickListener.onItemClick(adapter, view, position);
            }
        });
    }

    /**
     * Replaces the first row with this file name by item (an upload's reply).
     */
    public final void updateItem(String name, ChatFileItem item) {
        // Linear scan from the top. Only the first name match is replaced, so if two rows are
        // named a.pdf the second keeps its old data. TextUtils.equals treats two nulls as equal,
        // so a null name replaces the first row whose name is null. With no match the list is left
        // unchanged.
        for (int i = 0; i < getItems().size(); i++) {
            if (android.text.TextUtils.equals(getItems().get(i).getName(), name)) {
                set(i, item);
                return;
            }
        }
    }

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        // All rows share one layout, and viewType is ignored.
        return new QuickViewHolder(R.layout.item_chat_file, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, ChatFileItem item) {
        final QuickViewHolder h = holder;
        // A null slot returns early and leaves the recycled view as it was last bound.
        if (item == null) {
            return;
        }
        // 绑定文件数据
        // 选择框
        h.setGone(R.id.item_file_img_selected, !selectable);

        h.setText(R.id.item_file_text_name, item.getName());
        h.setImageResource(R.id.item_file_img_icon, KnowledgeItem.getFileIconResource(item.getFileType()));

        // Each branch sets both the icon's visibility and the status text. Every branch except
        // UPLOADING clears the icon's animation, because a recycled holder may still carry a
        // spinning animation from an earlier uploading row.
        if (item.getFileStatus() == KnowledgeItem.FileStatus.UPLOADING) {
            h.setGone(R.id.file_status_delete, false);
            h.setVisible(R.id.file_status_text, true);
            h.setText(R.id.file_status_text, "上传中");
            h.setTextColor(R.id.file_status_text, ContextCompat.getColor(getContext(), R.color.text_color_3));
            // Spins the icon about its own centre (pivot 0.5, 0.5 of its size) once per 1000 ms,
            // repeating forever at constant speed. A new animation is built on every bind.
            Animation rotateAnimation = new RotateAnimation(
                    0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            ImageView loadingImageView = h.getView(R.id.file_status_delete);
            loadingImageView.startAnimation(rotateAnimation);
        } else if (item.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED) {
            h.setGone(R.id.file_status_delete, true);
            h.setVisible(R.id.file_status_text, true);
            h.setText(R.id.file_status_text, "上传失败");
            h.setTextColor(R.id.file_status_text, ContextCompat.getColor(getContext(), R.color.error_chat_tips));
            h.getView(R.id.file_status_delete).clearAnimation();
        } else if (item.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) {
            h.setGone(R.id.file_status_delete, true);
            h.setVisible(R.id.file_status_text, true);
            h.setText(R.id.file_status_text, "解析中");
            h.setTextColor(R.id.file_status_text, ContextCompat.getColor(getContext(), R.color.primaryColor));
            h.getView(R.id.file_status_delete).clearAnimation();
        } else if (item.getFileStatus() == KnowledgeItem.FileStatus.NO_TEXT) {
            h.setGone(R.id.file_status_delete, true);
            h.setVisible(R.id.file_status_text, true);
            h.setText(R.id.file_status_text, "未提取到文字");
            h.setTextColor(R.id.file_status_text, ContextCompat.getColor(getContext(), R.color.error_chat_tips));
            h.getView(R.id.file_status_delete).clearAnimation();
        } else {
            h.setGone(R.id.file_status_delete, true);
            h.setVisible(R.id.file_status_text, true);
            h.setTextColor(R.id.file_status_text, ContextCompat.getColor(getContext(), R.color.text_color_3));
            h.setText(R.id.file_status_text, KnowledgeItem.getFileTypeName(item.getFileType()));
            h.getView(R.id.file_status_delete).clearAnimation();
        }
    }
}
