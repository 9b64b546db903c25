/*
 * Lays out markdown blocks as plain children of this LinearLayout rather than in a scrolling list,
 * driving a RecyclerView.Adapter by hand. An AdapterDataObserver turns each adapter notification
 * into creating, binding, rebinding or removing child views, keeping each child's index equal to
 * its adapter position. Each child's ViewHolder is stored as a view tag, so onViewRemoved can pass
 * it to the adapter's onViewRecycled and put the view into an optional MarkdownViewCachePool. The
 * static helpers build a pool preloaded for basic, fenced-code, table and table-cell layouts, and
 * an adapter that uses those same layouts; setAdapter wires an adapter in and fills the layout
 * from it.
 */
package io.noties.markwon.recycler;

import com.ralrolix.R;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import io.noties.markwon.recycler.table.TableEntry;

import java.util.Collections;
import java.util.List;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.node.FencedCodeBlock;

public class MarkdownLayout extends LinearLayout {

    static final String TAG = "MarkdownLayout";

    /**
     * Current adapter, null until setAdapter gives one; every observer callback reads it, so the
     * observer only runs while an adapter is registered.
     */
    private RecyclerView.Adapter mAdapter;

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            // Full reset: every child is removed, and so recycled through onViewRemoved, then
            // every adapter item is created and bound again from position 0.
            removeAndRecycleViews();
            onItemRangeInserted(0, mAdapter.getItemCount());
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onItemRangeChanged(positionStart, itemCount, null);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount,
                                       @Nullable Object payload) {

            // the simplest approach would be to just remove the views
            // in this range and then call onItemRangeInserted

            final RecyclerView.Adapter adapter = mAdapter;
            // Payloads go to the three-argument onBindViewHolder, where an empty list asks for a
            // full rebind and a single payload for a partial one.
            final List<Object> payloads;
            if (payload == null) {
                payloads = Collections.emptyList();
            } else {
                payloads = Collections.singletonList(payload);
            }

            for (int index = positionStart; index < positionStart + itemCount; index++) {

                // Relies on the child index equalling the adapter position; the holder is the one
                // tagged onto the view at insertion.
                final View oldHolderView = getChildAt(index);
                final RecyclerView.ViewHolder oldHolder = (RecyclerView.ViewHolder) oldHolderView.getTag(R.id.markwon_recycler_view_holder_tag_key);

                // A changed view type cannot reuse the old holder, so the child is replaced at the
                // same index; removeViewAt recycles the old view through onViewRemoved.
                if (adapter.getItemViewType(index) != oldHolder.getItemViewType()) {
                    // remove item at specific index and insert
                    // under same index
                    removeViewAt(index);
                    onItemRangeInserted(index, 1);
                } else {
                    // bind and that's it

                    adapter.onBindViewHolder(oldHolder, index, payloads);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {

            final RecyclerView.Adapter adapter = mAdapter;

            for (int index = positionStart; index < positionStart + itemCount; index++) {
                final int id = adapter.getItemViewType(index);
                // Each holder is created with this layout as parent and tagged onto its itemView,
                // so later changes and removals can find it from the child alone.
                final RecyclerView.ViewHolder holder = adapter.createViewHolder(MarkdownLayout.this, id);
                holder.itemView.setTag(R.id.markwon_recycler_view_holder_tag_key, holder);
                // A bind taking more than 5 ms is logged with the holder's class; for example, a
                // 12 ms bind logs cost 12, while a 5 ms bind logs nothing.
                long start = System.currentTimeMillis();
                adapter.onBindViewHolder(holder, index);
                long cost = System.currentTimeMillis() - start;
                if(cost > 5)
                    Log.e(TAG, "onBindViewHolder cost: " + cost + ", viewType = " + holder.getClass().getName());

                // Inserting at index keeps child order equal to adapter order, shifting each later
                // child up by one.
                addView(holder.itemView, index);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Each removed child passes through onViewRemoved, so it is recycled and offered to
            // the pool.
            removeViews(positionStart, itemCount);
        }
    };
    /**
     * Optional; without it, removed views are not kept and getCacheItemView returns null.
     */
    @Nullable
    private MarkdownViewCachePool mMarkdownViewCachePool;

    public static void configureTableEntry(@NonNull TableEntry.Builder builder) {
        builder.tableLayout(R.layout.markwon_recycler_table, R.id.markwon_recycler_table_scroll_view)
                .textLayoutIsRoot(R.layout.markwon_recycler_table_cell);
    }

    /**
     * Registers four view types: 0 for the basic block layout, and the hashCode of the
     * FencedCodeBlock, TableBlock and TableCell classes for their layouts. Their capacities are
     * 50, 5, 5 and 50, and each registration starts async inflation of that many views. Cells are
     * inflated against a TableRow parent, and the rest against a throwaway MarkdownLayout.
     */
    public static MarkdownViewCachePool createMarkdownViewCachePool(@NonNull Context context) {
        MarkdownLayout markdownLayout = new MarkdownLayout(context);
        MarkdownViewCachePool markdownViewCachePool = new MarkdownViewCachePool(context);
        markdownViewCachePool.addCacheType(
                0
                , R.layout.markwon_recycler_basic_block_item
                , 50
                , markdownLayout
        ).addCacheType(
                org.commonmark.node.FencedCodeBlock.class.hashCode()
                , R.layout.markwon_recycler_fenced_code_block_item
                , 5
                , markdownLayout
        ).addCacheType(
                org.commonmark.ext.gfm.tables.TableBlock.class.hashCode()
                , R.layout.markwon_recycler_table
                , 5
                , markdownLayout
        ).addCacheType(
                org.commonmark.ext.gfm.tables.TableCell.class.hashCode()
                , R.layout.markwon_recycler_table_cell
                , 50
                , new TableRow(context)
        );
        return markdownViewCachePool;
    }

    /**
     * Basic blocks use the text-view-rooted item layout, while FencedCodeBlock and TableBlock
     * nodes get their own entries; the table entry is set up through configureTableEntry.
     */
    public static AppendMarkwonAdapter createMarkwonAdapter(@NonNull Context context) {
        return new AppendMarkwonAdapter(MarkwonAdapter.builderTextViewIsRoot(R.layout.markwon_recycler_basic_block_item)
                .include(FencedCodeBlock.class
                        , FenceCodeEntry.create(
                                R.layout.markwon_recycler_fenced_code_block_item
                                , R.id.markwon_recycler_fenced_code_block_item_image
                                , R.id.markwon_recycler_fenced_code_block_item_name
                                , R.id.markwon_recycler_fenced_code_block_item_copy
                        ))
                .include(TableBlock.class, TableEntry.create(builder -> configureTableEntry(builder)))
                .build());
    }

    public MarkdownLayout(Context context) {
        super(context);
    }

    @Nullable
    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Nullable
    @UiThread
    public View getCacheItemView(int viewType) {
        // Null when there is no pool, when the type is unregistered, or when that type's cache is
        // empty.
        return mMarkdownViewCachePool != null ? mMarkdownViewCachePool.get(viewType) : null;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Only children tagged at insertion carry a holder; untagged views get no recycling.
        RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) child.getTag(R.id.markwon_recycler_view_holder_tag_key);
        if (viewHolder != null) {
            int itemViewType = viewHolder.getItemViewType();
            if (child != viewHolder.itemView) {
                throw new IllegalStateException("child: " + child + " is not same as holder.itemView: " + viewHolder.itemView);
            }
            // The view type is read before recycling, then the view goes to the pool, which drops
            // it if the type is unregistered or its cache is full.
            if (mAdapter != null) {
                mAdapter.onViewRecycled(viewHolder);
            }
            if (mMarkdownViewCachePool != null) {
                mMarkdownViewCachePool.put(itemViewType, child);
            }
        }
    }

    @UiThread
    public void putCacheItemView(int viewType, @NonNull View view) {
        if (mMarkdownViewCachePool != null) {
            mMarkdownViewCachePool.put(viewType, view);
        }
    }

    public void removeAndRecycleViews() {

        if (getChildCount() > 0) {
            // remove views -> recycle views

            super.removeAllViews();
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        Log.d(TAG, "setAdapter: " + adapter);
        // Views are removed while mAdapter still points at the old adapter, so onViewRecycled
        // reaches the adapter that bound them.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }

        // remove all present views
        removeAndRecycleViews();

        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerAdapterDataObserver(mObserver);
            // Clears the already empty layout, then inserts and binds every item of the new
            // adapter.
            mObserver.onChanged();
        }
    }

    @UiThread
    public void setMarkdownViewCachePool(@Nullable MarkdownViewCachePool markdownViewCachePool) {
        mMarkdownViewCachePool = markdownViewCachePool;
    }

    public MarkdownLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkdownLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarkdownLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
