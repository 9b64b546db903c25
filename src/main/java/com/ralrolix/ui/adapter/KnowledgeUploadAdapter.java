/*
 * Shows files being added to a knowledge base as rows with a name, type icon, status line, loading
 * spinner and delete button. Binding hides the status line first, then a switch on file status
 * sets the status text, its color and whether the spinner runs. Every status except uploading
 * stops and hides the spinner, so a reused row does not keep spinning. After the switch, every
 * non-null item gets its icon from the file type and a visible delete button.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;

public class KnowledgeUploadAdapter extends BaseQuickAdapter<KnowledgeItem, QuickViewHolder> {

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        // One layout for all rows; viewType is unused.
        return new QuickViewHolder(R.layout.item_knowledge_upload, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, KnowledgeItem item) {
        final QuickViewHolder h = holder;
        // A null item only makes the delete button visible and leaves the other views as the
        // recycled holder had them.
        if (item == null) {
            // 显示删除按钮
            h.setGone(R.id.item_knowledge_upload_btn_delete, false);
            return;
        }

        // 绑定文件数据
        h.setText(R.id.item_knowledge_upload_text_name, item.getName());
        // Hidden by default; the uploading, failed/no-text and processing branches show it again.
        h.setGone(R.id.item_knowledge_upload_text_status, true);

        switch (item.getFileStatus()) {
            case UPLOADING:
                h.setGone(R.id.item_knowledge_upload_text_status, false);

                h.setText(R.id.item_knowledge_upload_text_status, "上传中");
                h.setTextColor(R.id.item_knowledge_upload_text_status, android.graphics.Color.parseColor("#4B6EFE"));

                // The icon is set and the view made visible here, because the other branches hide
                // it.
                ImageView loadingImageView = h.getView(R.id.item_knowledge_upload_img_loading);
                loadingImageView.setImageResource(R.drawable.ic_knowledge_loading);
                loadingImageView.setVisibility(View.VISIBLE);

                // 创建旋转动画
                Animation rotateAnimation = new RotateAnimation(
                        0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());

                // 开始旋转动画
                loadingImageView.startAnimation(rotateAnimation);
                break;
            case UPLOAD_FAILED:
            case NO_TEXT:
                // 设置上传失败状态
                if (item.getFailReason() != null && !item.getFailReason().isEmpty()) {
                    h.setText(R.id.item_knowledge_upload_text_status, "上传失败:" + item.getFailReason());
                } else {
                    h.setText(R.id.item_knowledge_upload_text_status, "上传失败");
                }
                // NO_TEXT overwrites the failure text just set, so any reason is dropped for that
                // status.
                if (item.getFileStatus().equals(KnowledgeItem.FileStatus.NO_TEXT)) {
                    h.setText(R.id.item_knowledge_upload_text_status, "未提取到文字");
                }

                h.setGone(R.id.item_knowledge_upload_text_status, false);
                h.setTextColor(R.id.item_knowledge_upload_text_status, Color.parseColor("#F96161"));
                // 停止旋转动画
                h.getView(R.id.item_knowledge_upload_img_loading).clearAnimation();
                h.setGone(R.id.item_knowledge_upload_img_loading, true);
                break;
            // PROCESSING shows the parsing-in-progress status word.
            case PROCESSING: {
                // 设置解析中状态

                h.setGone(R.id.item_knowledge_upload_text_status, false);
                h.setText(R.id.item_knowledge_upload_text_status, "解析中");
                // Uses a different fixed color from the uploading state, so the two in-progress
                // states look different.
                h.setTextColor(R.id.item_knowledge_upload_text_status, Color.parseColor("#969799"));
                // 停止旋转动画
                h.getView(R.id.item_knowledge_upload_img_loading).clearAnimation();
                h.setGone(R.id.item_knowledge_upload_img_loading, true);
                break;
            }
            default: {
                // 设置正常状态
                h.setGone(R.id.item_knowledge_upload_text_status, true);

                // 隐藏上传进度动画
                h.setGone(R.id.item_knowledge_upload_img_loading, true);
                // 停止旋转动画
                h.getView(R.id.item_knowledge_upload_img_loading).clearAnimation();
                break;
            }
        }
        // The icon is set after the switch, so it follows the file type whatever the status.
        ImageView iconImageView = h.getView(R.id.item_knowledge_upload_img_file_icon);
        iconImageView.setImageResource(KnowledgeItem.getFileIconResource(item.getFileType()));

        // 显示删除按钮
        h.setGone(R.id.item_knowledge_upload_btn_delete, false);
    }
}
