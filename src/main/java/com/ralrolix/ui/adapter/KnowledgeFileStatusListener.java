/*
 * Binds a file row of a multi-item knowledge list: the name, a status line and a loading spinner
 * chosen from the item's file status. It supplies the create and bind callbacks for one row type
 * of BaseMultiItemAdapter. The status line is hidden first, and each status branch then decides
 * whether to show it, so a row reused from another status does not keep stale text. Failed and
 * no-text rows share one branch, and every branch other than uploading stops and hides the
 * spinner.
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

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;

class KnowledgeFileStatusListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<KnowledgeItem, QuickViewHolder> {
    @Override
    public final QuickViewHolder onCreate(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_knowledge_file_status, parent);
    }

    @Override
    public final void onBind(QuickViewHolder holder, int position, KnowledgeItem item) {
        final QuickViewHolder h = holder;
        if (item == null) {
            return;
        }

        // 绑定文件数据
        h.setText(R.id.item_knowledge_upload_text_name, item.getName());
        // Hidden by default; only the uploading, failed/no-text and processing branches show it
        // again.
        h.setGone(R.id.item_knowledge_upload_text_status, true);

        switch (item.getFileStatus()) {
            case UPLOADING:
                h.setGone(R.id.item_knowledge_upload_text_status, false);

                h.setText(R.id.item_knowledge_upload_text_status, "上传中");
                h.setTextColor(R.id.item_knowledge_upload_text_status, android.graphics.Color.parseColor("#969799"));

                // The spinner image is set and made visible here, because the other branches hide
                // it with setGone.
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
                // For NO_TEXT, the failure text just set is overwritten, so its reason is never
                // shown.
                if (item.getFileStatus().equals(KnowledgeItem.FileStatus.NO_TEXT)) {
                    h.setText(R.id.item_knowledge_upload_text_status, "未提取到文字");
                }

                h.setGone(R.id.item_knowledge_upload_text_status, false);
                h.setTextColor(R.id.item_knowledge_upload_text_status, Color.parseColor("#F96161"));
                // 停止旋转动画
                h.getView(R.id.item_knowledge_upload_img_loading).clearAnimation();
                h.setGone(R.id.item_knowledge_upload_img_loading, true);
                break;
            case PROCESSING: {
                // 设置解析中状态

                h.setGone(R.id.item_knowledge_upload_text_status, false);
                h.setText(R.id.item_knowledge_upload_text_status, "解析中");
                h.setTextColor(R.id.item_knowledge_upload_text_status, Color.parseColor("#4B6EFE"));
                // 停止旋转动画
                h.getView(R.id.item_knowledge_upload_img_loading).clearAnimation();
                h.setGone(R.id.item_knowledge_upload_img_loading, true);
                break;
            }
            // Any other status hides both the status line and the spinner.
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
    }
}
