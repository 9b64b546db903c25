/*
 * Inflates menu rows of two kinds: a date row when the view type equals
 * MenuItemTypeEnum.DATE_TYPE's ordinal, and a chat row for any other type. Each row is wrapped in
 * its own holder class. Because the view type is compared by enum ordinal, reordering
 * MenuItemTypeEnum's constants changes which value maps to the date layout.
 */
package com.ralrolix.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.model.MenuItemTypeEnum;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 定义事件接口
    public interface OnItemClickListener {
    }


    @Override
    public final int getItemCount() {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        throw new NullPointerException();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the date ordinal falls through to the chat layout.
        if (viewType == MenuItemTypeEnum.DATE_TYPE.ordinal()) {
            // Inflated with attachToRoot set to false, so RecyclerView can add the view itself
            // while the parent's layout params still apply.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_date, parent, false);
            return new DateViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_chat, parent, false);
            return new ChatViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new NullPointerException();
    }

    /**
     * Holds a row inflated from item_menu_date and looks up its menu_date text view when built.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        public DateViewHolder(View itemView) {
            super(itemView);
            TextView menu_date = itemView.findViewById(R.id.menu_date);

        }
    }

    /**
     * Holds a row inflated from item_menu_chat and looks up its menu_chat text view when built.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public ChatViewHolder(View itemView) {
            super(itemView);
            TextView menu_chat = itemView.findViewById(R.id.menu_chat);
        }
    }
}
