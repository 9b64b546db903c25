/*
 * Keeps per-view-type lists of pre-inflated views, so item views can be taken without inflating on
 * the spot. addCacheType registers a type with its layout, capacity and inflation parent, then
 * queues async inflation up to that capacity, and finished views arrive through put. get hands out
 * the oldest cached view and, when stock runs low, schedules a refill on the main thread. put
 * returns views to the list but never beyond capacity. All methods are marked for the UI thread.
 */
package io.noties.markwon.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class MarkdownViewCachePool {

    static final String TAG = "MarkdownViewCacheFactory";

    public static class CacheHolder {
        public CacheHolder(int itemViewType, int maxCount, int layoutResId, ViewGroup parent) {
            this.viewType = itemViewType;
            this.maxCount = maxCount;
            this.layoutResId = layoutResId;
            this.parent = parent;
            this.views = new ArrayList<>();
        }

        final int viewType;
        final int maxCount;
        final int layoutResId;
        final ViewGroup parent;
        final List<View> views;
        /**
         * True while a refill post is pending, so repeated gets queue at most one refill.
         */
        private boolean sendingInflate;
    }
    private final SparseArray<CacheHolder> mCacheHolders;
    private final AsyncLayoutInflater mAsyncInflater;

    public MarkdownViewCachePool(@NonNull Context context) {
        mCacheHolders = new SparseArray<>(2);
        mAsyncInflater = new AsyncLayoutInflater(context);
    }

    @UiThread
    private void asyncInflate(@NonNull final CacheHolder cacheHolder, int count) {
        final int viewType = cacheHolder.viewType;
        Log.d(TAG, "asyncInflate: viewType = " + viewType + ", count = " + count);
        for(int i = 0; i < count; ++i){
            mAsyncInflater.inflate(cacheHolder.layoutResId, cacheHolder.parent, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                    MarkdownViewCachePool.this.put(viewType, view);
                }
            });
        }
    }

    @UiThread
    public MarkdownViewCachePool addCacheType(int itemViewType, @LayoutRes int layoutResId, int maxCacheSize, @NonNull ViewGroup parent) {
        // Registering the same type again keeps the first settings and only logs a warning.
        if(mCacheHolders.get(itemViewType) == null){
            CacheHolder cacheHolder = new CacheHolder(itemViewType, maxCacheSize, layoutResId, parent);
            mCacheHolders.put(itemViewType, cacheHolder);
            asyncInflate(cacheHolder, maxCacheSize);
        } else {
            Log.w(TAG, "itemViewType: " + itemViewType + " already cached!");
        }
        return this;
    }

    @SuppressLint("RestrictedApi")
    @Nullable
    @UiThread
    public View get(int viewType) {
        CacheHolder cacheHolder = mCacheHolders.get(viewType);
        View view = null;
        if(cacheHolder != null){
            final List<View> views = cacheHolder.views;
            int size = views.size();
            // An empty cache yields null, and the caller must then inflate the view itself.
            if(size > 0)
                view = views.remove(0);
            final int maxCount = cacheHolder.maxCount;
            // refill the cache once it drops below half of its capacity
            if(!cacheHolder.sendingInflate && size < maxCount * 0.5){
                cacheHolder.sendingInflate = true;
                ArchTaskExecutor.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before inflating, so a later get can schedule another refill
                        // while these inflations are still in flight.
                        cacheHolder.sendingInflate = false;
                        if(views.size() < maxCount * 0.5){
                            asyncInflate(cacheHolder, (int) (maxCount * 0.5));
                        }
                    }
                });
            }
            Log.d(TAG, "getCache :" + viewType + "=" + views.size());
        }
        return view;
    }

    @UiThread
    public void put(int viewType, @NonNull View view){
        CacheHolder cacheHolder = mCacheHolders.get(viewType);
        if(cacheHolder != null){
            List<View> views = cacheHolder.views;
            // Views beyond capacity, or of an unregistered type, are dropped.
            if(views.size() < cacheHolder.maxCount)
                views.add(view);
        }
    }
}
