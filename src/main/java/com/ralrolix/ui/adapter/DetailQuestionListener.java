/*
 * Creates and binds the question row of the chat detail list. Each holder gets its own horizontal
 * file strip with a ChatFileAdapter when it is created. Each bind then fills the question text,
 * the share checkbox and that strip from a ChatDataDetail.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.ui.decoration.HorizontalSpaceItemDecoration;
import com.ralrolix.utils.UIUtils;

import java.util.List;

class DetailQuestionListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<ChatDataDetail, RecyclerView.ViewHolder> {

    @NonNull
    @Override
    public final QuickViewHolder onCreate(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        // The strip is configured once per holder here. Binds only swap its list and never rebuild
        // the layout manager, decoration or adapter.
        QuickViewHolder holder = new QuickViewHolder(R.layout.item_detail_question, viewGroup);

        RecyclerView referenceRv = (RecyclerView) holder.getView(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        referenceRv.setLayoutManager(layoutManager);
        // dpToPx converts 8dp to pixels for the current screen density, and that value is the
        // spacing given to the decoration.
        referenceRv.addItemDecoration(new HorizontalSpaceItemDecoration(UIUtils.dpToPx(context, 8.0F)));
        referenceRv.setAdapter(new ChatFileAdapter(false));

        return holder;
    }

    @Override
    public final void onBind(@NonNull RecyclerView.ViewHolder holder, int i, @Nullable ChatDataDetail chatDataDetail) {
        ChatDataDetail item = chatDataDetail;
        if (item == null) {
            return;
        }
        QuickViewHolder viewHolder = (QuickViewHolder) holder;
        viewHolder.setText(R.id.tv_content, item.getContent());
        // 0 and 8 are View.VISIBLE and View.GONE, so the checkbox shows only while sharing is on;
        // its selected state is set either way.
        viewHolder.getView(R.id.cb_choice_state).setVisibility(item.isSharingStatus() ? 0 : 8);
        viewHolder.getView(R.id.cb_choice_state).setSelected(item.isShareChecked());

        List<ChatFileItem> chatFileItems = item.getFileList();
        RecyclerView referenceRv = (RecyclerView) viewHolder.getView(R.id.recyclerView);

        // A null or empty file list only hides the strip; its adapter keeps whatever list it held
        // last.
        if (chatFileItems != null && !chatFileItems.isEmpty()) {
            referenceRv.setVisibility(View.VISIBLE);
            RecyclerView.Adapter adapter = referenceRv.getAdapter();
            if (adapter instanceof ChatFileAdapter) {
                ((ChatFileAdapter) adapter).submitList(chatFileItems);
                // The row's item is stored as the strip's tag. This happens only when the adapter
                // is a ChatFileAdapter, which onCreate always installs.
                referenceRv.setTag(item);
            }
        } else {
            referenceRv.setVisibility(View.GONE);
        }
    }
}
