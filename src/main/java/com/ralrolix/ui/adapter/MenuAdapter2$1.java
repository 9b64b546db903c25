package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.MenuItem;

/**
 * Listener for the date rows of the session menu.
 */
class MenuAdapter2$1 implements BaseMultiItemAdapter.OnMultiItemAdapterListener<MenuItem, QuickViewHolder> {

    MenuAdapter2$1() {
    }

    @Override
    public final QuickViewHolder b(Context context, ViewGroup viewGroup) {
        return new QuickViewHolder(viewGroup, 2131427467);
    }

    @Override
    public final void c(RecyclerView.ViewHolder viewHolder, int i, Object obj) {
        MenuItem menuItem = (MenuItem) obj;
        View view = viewHolder.itemView;
        if (menuItem != null) {
            ((QuickViewHolder) viewHolder).d(R.id.menu_date_item, menuItem.getDateMenuItem().getDate());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
