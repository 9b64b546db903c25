package io.noties.markwon.recycler;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import io.noties.markwon.Markwon;

import java.util.List;

import org.commonmark.node.Node;

/**
 * The chat's markdown adapter: markwon-recycler's own adapter (built by its builder), plus
 * setMarkdownAppend for an answer that grows while it streams. Only the blocks from the last one
 * shown on are rebound or added; the blocks above keep their views.
 */
public class AppendMarkwonAdapter extends MarkwonAdapter {
    private final MarkwonAdapter adapter;
    private Markwon markwon;

    public AppendMarkwonAdapter(@NonNull MarkwonAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Shows markdown, the text shown before plus what has arrived since, with the Markwon of the
     * last setMarkdown.
     */
    public void setMarkdownAppend(@NonNull String markdown) {
        int before = getItemCount();
        adapter.setMarkdown(markwon, markdown);
        int after = getItemCount();
        if (after < before) {
            notifyDataSetChanged();
            return;
        }
        int from = Math.max(0, before - 1);
        if (before > from) {
            notifyItemRangeChanged(from, before - from);
        }
        if (after > before) {
            notifyItemRangeInserted(before, after - before);
        }
    }

    @Override
    public void setMarkdown(@NonNull Markwon markwon, @NonNull String markdown) {
        this.markwon = markwon;
        adapter.setMarkdown(markwon, markdown);
    }

    @Override
    public void setParsedMarkdown(@NonNull Markwon markwon, @NonNull Node document) {
        this.markwon = markwon;
        adapter.setParsedMarkdown(markwon, document);
    }

    @Override
    public void setParsedMarkdown(@NonNull Markwon markwon, @NonNull List<Node> nodes) {
        this.markwon = markwon;
        adapter.setParsedMarkdown(markwon, nodes);
    }

    @Override
    public int getNodeViewType(@NonNull Class<? extends Node> node) {
        return adapter.getNodeViewType(node);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        adapter.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }
}
