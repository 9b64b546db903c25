/*
 * Binds each PictureData to an item_feedback_picture row. A selected item shows its image and an
 * upload state; an unselected one hides the image and shows only the close view. Glide loads
 * images against the activity passed in at construction.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.PictureData;
import com.ralrolix.ui.activity.BaseActivity;

public class PictureAdapter extends BaseQuickAdapter<PictureData, QuickViewHolder>{
    public final Context context;

    public PictureAdapter(BaseActivity activity) {
        this.context = activity;
    }

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_feedback_picture, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder viewHolder, int position, PictureData model) {
        // The URL image is requested first; for selected items the local file request below
        // targets the same ImageView and replaces it.
        Glide.with(this.context).load(model.getUrlFile())
                .into((ImageView)viewHolder.getView(R.id.item_picture_imgeview));
        if(model.isSelected()){
            // setGone(id, false) shows a view and setGone(id, true) hides it.
            viewHolder.setGone(R.id.item_picture_imgeview, false);
            viewHolder.setGone(R.id.item_close, true);
            try {
                Glide.with(this.context).load(model.getFile())
                        .into((ImageView)viewHolder.getView(R.id.item_picture_imgeview));
            }catch (Throwable t){

            }
            // Status 0 shows the in-progress text and hides the bar, 1 shows only the bar, and 2
            // shows the failure text; any other value leaves both views as the recycled row had
            // them.
            if(model.getUpdateStatus()==0){
                viewHolder.setGone(R.id.upload_msg, false);
                viewHolder.setText(R.id.upload_msg, "上传中");
                viewHolder.setGone(R.id.sending_progressbar, true);
            }else if(model.getUpdateStatus()==1){
                viewHolder.setGone(R.id.upload_msg, true);
                viewHolder.setGone(R.id.sending_progressbar, false);
            }else if(model.getUpdateStatus()==2){
                viewHolder.setGone(R.id.upload_msg, false);
                viewHolder.setText(R.id.upload_msg, "上传失败");
                viewHolder.setGone(R.id.sending_progressbar, true);
            }
        }else{
            // Unselected rows hide the image, bar and message, and show only the close view.
            viewHolder.setGone(R.id.item_picture_imgeview, true);
            viewHolder.setGone(R.id.sending_progressbar, true);
            viewHolder.setGone(R.id.item_close, false);
            viewHolder.setGone(R.id.upload_msg, true);
        }
    }
}
