package com.ralrolix.ui.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.ralrolix.model.MenuItem;

import java.util.List;

/**
 * Row type of the session drawer (kind 3): a MenuItem's type value.
 */
class ItemViewTypeListener implements BaseMultiItemAdapter.OnItemViewTypeListener<MenuItem> {
    public final int kind;

    ItemViewTypeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public int onItemViewType(int position, @NonNull List<? extends MenuItem> list) {
        return list.get(position).getType();
    }
}
