package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.SessionData;

/**
 * Listener for the chat rows of the session menu.
 */
class MenuAdapter2$2 implements BaseMultiItemAdapter.OnMultiItemAdapterListener<MenuItem, QuickViewHolder> {

    MenuAdapter2$2() {
    }

    @Override
    public final QuickViewHolder onCreate(Context context, ViewGroup viewGroup, int viewType) {
        return new QuickViewHolder(2131427466, viewGroup);
    }

    @Override
    public final void onBind(QuickViewHolder viewHolder, int i, MenuItem obj) {
        MenuItem menuItem = (MenuItem) obj;
        View view = viewHolder.itemView;
        if (menuItem != null) {
            SessionData chatMenuItem = menuItem.getChatMenuItem();
            QuickViewHolder holder = (QuickViewHolder) viewHolder;
            holder.setText(R.id.menu_item_ques, chatMenuItem.getTitle());
            // Selected takes priority over pressed. A row that is both gets the selected
            // resources.
            if (menuItem.isSelected()) {
                view.setBackgroundResource(2131034272);
                holder.setTextColorRes(R.id.menu_item_ques, 2131034180);
            } else if (menuItem.isPressed()) {
                view.setBackgroundResource(2131034265);
                holder.setTextColorRes(R.id.menu_item_ques, 2131034149);
            } else {
                view.setBackgroundResource(2131034889);
                holder.setTextColorRes(R.id.menu_item_ques, 2131034149);
            }
            // The flag passed for menu_item_img is the inverse of isMarked().
            holder.setGone(R.id.menu_item_img, !menuItem.isMarked());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
