/*
 * Supplies rows inflated from item_session, each wrapped in a SessionViewHolder that looks up the
 * date and question TextViews when created.
 */
package com.ralrolix.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {

    public class SessionViewHolder extends RecyclerView.ViewHolder {

        public SessionViewHolder(View itemView) {
            super(itemView);
            TextView date = itemView.findViewById(R.id.menu_date_item);
            TextView ques = itemView.findViewById(R.id.menu_item_ques);
        }
    }

    @NonNull
    @Override
    public final SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent's layout params are applied, but RecyclerView attaches
        // the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_session, parent, false);
        return new SessionViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
        throw null;
    }

    @Override
    public final int getItemCount() {
        throw null;
    }
}
