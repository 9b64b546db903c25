/*
 * Builds and binds the date header rows of the session menu: onCreate inflates item_menu_day, and
 * onBind fills the date text from the item's date entry, but only while the owning adapter's
 * showDayLogo flag is on.
 */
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
class MenuDayListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<MenuItem, QuickViewHolder> {

    MenuDayListener() {
    }

    @Override
    public final QuickViewHolder onCreate(Context context, ViewGroup viewGroup, int viewType) {
        return new QuickViewHolder(R.layout.item_menu_day, viewGroup);
    }

    @Override
    public final void onBind(QuickViewHolder viewHolder, int i, MenuItem menuItem) {
        View view = viewHolder.itemView;
        // The cast expects the holder to be bound through a MenuAdapter2. A null item or a false
        // showDayLogo sets the whole row to GONE.
        if (menuItem != null && ((MenuAdapter2) viewHolder.getBindingAdapter()).showDayLogo) {
            viewHolder.setText(R.id.menu_date_item, menuItem.getDateMenuItem().getDate());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
