/*
 * Builds and binds the chat rows of the session menu: onCreate inflates item_menu_session, and
 * onBind fills the title from the item's session data, picks background and text colours from the
 * selected and pressed flags, and sets the mark icon. A null item hides the row.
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
import com.ralrolix.model.SessionData;

/**
 * Listener for the chat rows of the session menu.
 */
class MenuSessionListener implements BaseMultiItemAdapter.OnMultiItemAdapterListener<MenuItem, QuickViewHolder> {

    MenuSessionListener() {
    }

    @Override
    public final QuickViewHolder onCreate(Context context, ViewGroup viewGroup, int viewType) {
        return new QuickViewHolder(R.layout.item_menu_session, viewGroup);
    }

    @Override
    public final void onBind(QuickViewHolder viewHolder, int i, MenuItem menuItem) {
        View view = viewHolder.itemView;
        // Every non-null branch sets the background, the text colour and the visibility, so a
        // recycled holder does not keep a previous row's look.
        if (menuItem != null) {
            // The session data is used without a null check, so a chat row must carry it.
            SessionData chatMenuItem = menuItem.getChatMenuItem();
            viewHolder.setText(R.id.menu_item_ques, chatMenuItem.getTitle());
            // Selected takes priority over pressed. A row that is both gets the selected
            // resources.
            if (menuItem.isSelected()) {
                view.setBackgroundResource(R.color.menu_item_selected);
                viewHolder.setTextColorRes(R.id.menu_item_ques, R.color.text_title);
            } else if (menuItem.isPressed()) {
                view.setBackgroundResource(R.color.menu_item_pressed);
                viewHolder.setTextColorRes(R.id.menu_item_ques, R.color.text_primary);
            } else {
                // With neither flag set, the row gets a white background and the same text colour
                // as the pressed state.
                view.setBackgroundResource(R.color.white);
                viewHolder.setTextColorRes(R.id.menu_item_ques, R.color.text_primary);
            }
            // The flag passed for menu_item_img is the inverse of isMarked().
            viewHolder.setGone(R.id.menu_item_img, !menuItem.isMarked());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
