/*
 * Shows upload items in a panel that is either expanded, with header, list and an optional
 * background dim, or collapsed to a small card. The same progress or summary text is written into
 * both title views. submitList copies the given list, counts completed and failed items by status,
 * refreshes the adapter, then shows or hides the panel. A main-thread handler posts a delayed hide
 * when the completed count equals the adapter's item count, and the runnable hides only while
 * collapsed. hide clears every item and counter before calling the dismiss listener.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.adapter.KnowledgeUploadAdapter;

import java.util.ArrayList;
import java.util.List;

public class UploadPanelView extends FrameLayout {

    public interface OnRemoveClickListener {
        void onRemoveClick(KnowledgeItem item);
    }

    private View headerLayout;
    private View contentLayout;
    private TextView tvTitle;

    private ImageView ivCollapse;
    private RecyclerView recyclerView;

    private CardView cardViewCollapsed;
    private TextView tvCardTitle;


    private KnowledgeUploadAdapter adapter;

    private List<KnowledgeItem> fileItems;

    /**
     * Recomputed from item statuses by submitList; completedFiles is public, so outside code can
     * also change it between submissions.
     */
    private int totalFiles = 0;
    public int completedFiles = 0;
    private int failedFiles = 0;

    private boolean isExpanded = false;
    private DialogInterface.OnDismissListener dismissListener;
    private View backgroundDim;

    /**
     * Bound to the main looper so the delayed hide runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // isExpanded is read when the runnable fires, so a panel the user has opened since
            // scheduling stays visible.
            if (!isExpanded) hide();
        }
    };
    private OnRemoveClickListener onRemoveClickListener;

    public UploadPanelView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public UploadPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UploadPanelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout must contain every id looked up below, and contentLayout must sit inside a
        // LinearLayout because setContentLayoutHeight casts its params.
        LayoutInflater.from(context).inflate(R.layout.layout_upload_panel, this, true);

        // 初始化视图
        headerLayout = findViewById(R.id.headerLayout);
        contentLayout = findViewById(R.id.contentLayout);
        tvTitle = findViewById(R.id.tvTitle);

        ivCollapse = findViewById(R.id.ivCollapse);
        recyclerView = findViewById(R.id.recyclerView);

        cardViewCollapsed = findViewById(R.id.cardViewCollapsed);
        tvCardTitle = findViewById(R.id.tvCardTitle);

        // 初始化集合
        fileItems = new ArrayList<>();


        // 配置RecyclerView
        adapter = new KnowledgeUploadAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.submitList(fileItems);
        adapter.addOnItemChildClickListener(R.id.iv_status, this::onItemRemoveClicked);

        // 设置点击监听器
        ivCollapse.setOnClickListener(this::onHeaderToggleClicked);
       cardViewCollapsed.setOnClickListener(this::onCardToggleClicked);

        // 初始化面板状态
        updateCollapsedState();
        setContentLayoutHeight();
    }

    private void onItemRemoveClicked(BaseQuickAdapter adapter, View view, int pos) {
        // The listener receives the tapped item, but the list and counters are left as they are,
        // so removal is up to the listener.
        KnowledgeItem item = (KnowledgeItem) adapter.getItem(pos);
        if (onRemoveClickListener != null) {
            onRemoveClickListener.onRemoveClick(item);
        }
    }

    private void onHeaderToggleClicked(View v) {
        togglePanel();
    }

    private void onCardToggleClicked(View v) {
        togglePanel();
    }

    private void onBackgroundDimClicked(View v) {
        collapse();
    }

    private void setContentLayoutHeight() {
        // density here holds the screen height in pixels, so a 2000 px screen gives a 1400 px
        // content area.
        float density = getResources().getDisplayMetrics().heightPixels;
        int height = (int) (density * 0.7); // 70% of screen height

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = height;
        contentLayout.setLayoutParams(params);
    }

    private void togglePanel() {
        if (isExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void updateCollapsedState() {
        if (isExpanded) {
            // 当展开面板时，显示内容和标题
            headerLayout.setVisibility(VISIBLE);
            contentLayout.setVisibility(VISIBLE);
            cardViewCollapsed.setVisibility(GONE);
            if (backgroundDim != null) {
                backgroundDim.setVisibility(VISIBLE);
                backgroundDim.setAlpha(1f);
            }
            // An expanded panel never auto-hides, so any pending hide is dropped.
            handler.removeCallbacks(dismissRunnable);
        } else {
            // 折叠面板时，仅显示卡片视图
            headerLayout.setVisibility(GONE);
            contentLayout.setVisibility(GONE);
            cardViewCollapsed.setVisibility(VISIBLE);
            if (backgroundDim != null) {
                backgroundDim.setVisibility(GONE);
                backgroundDim.setAlpha(0f);
            }
            // Failed items keep completedFiles below the item count, so only an all-completed
            // batch hides itself 3 s after collapsing. At construction both values are zero, so
            // the hide is posted then too.
            if (completedFiles == adapter.getItemCount()) {
                handler.postDelayed(dismissRunnable, 3000);
            }
        }
    }

    private void updateTitle() {

        // Switches to the summary text once completed + failed equals the adapter's item count.
        // Until then it shows progress against totalFiles.
        if (completedFiles + failedFiles == adapter.getItems().size()) {
            // With three items, one completed and none failed, the progress text reads 1/3; once
            // completed plus failed reaches 3, the summary of both counts is shown.
            String status = String.format("已成功上传 %d 项，失败%d 项", completedFiles, failedFiles);
            tvTitle.setText(status);
            tvCardTitle.setText(status);
        } else {
            String status = String.format("正在上传(%d/%d)", completedFiles, totalFiles);
            tvTitle.setText(status);
            tvCardTitle.setText(status);
        }
    }

    public void collapse() {
        if (isExpanded) {
            isExpanded = false;
            updateCollapsedState();
        }
    }

    public void dismiss() {
        hide();
    }

    public void expand() {
        if (!isExpanded) {
            isExpanded = true;
            updateCollapsedState();
        }

    }

    /**
     * Returns how many items are held, not the items themselves.
     */
    public int getItems() {
        return fileItems.size();
    }

    public void hide() {
        setVisibility(GONE);
        if (backgroundDim != null) {
            backgroundDim.setVisibility(GONE);
        }
        // Hiding also clears all items and counters, so the panel needs a new submitList before it
        // shows anything again.
        reset();
        if (dismissListener != null) {
            // No DialogInterface exists here, so the listener receives null.
            dismissListener.onDismiss(null);
        }

    }

    public boolean isCompleted() {
        // After reset both sides are zero, so an empty panel counts as completed.
        return totalFiles == failedFiles + completedFiles;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void reset() {
        fileItems.clear();
        totalFiles = 0;
        completedFiles = 0;
        failedFiles = 0;
        updateTitle();
        adapter.notifyDataSetChanged();
        // Dropping the pending hide stops an old timer from hiding the next batch.
        handler.removeCallbacks(dismissRunnable);
    }

    public void setBackgroundDim(View backgroundDim) {
        this.backgroundDim = backgroundDim;
        if (backgroundDim != null) {
            // Tapping the dim collapses the panel; updateCollapsedState then controls the dim's
            // visibility and alpha.
            backgroundDim.setOnClickListener(this::onBackgroundDimClicked);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnRemoveClickListener(OnRemoveClickListener listener) {
        this.onRemoveClickListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (adapter != null && fileItems != null) {
            // Resubmits the held list; the expanded or collapsed state is left unchanged.
            adapter.submitList(fileItems);
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    public void submitList(List<KnowledgeItem> items) {
        // null is ignored, leaving current items, counters and visibility as they were.
        if (items == null) return;
        totalFiles = items.size();
        completedFiles = 0;
        failedFiles = 0;
        for (KnowledgeItem item : items) {
            if (item.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) {
                // PROCESSING counts as completed. Statuses other than PROCESSING and UPLOAD_FAILED
                // count toward neither, which keeps the title in progress mode.
                completedFiles++;
            } else if (item.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED) {
                failedFiles++;
            }
        }
        fileItems = new ArrayList<>(items); // 防止直接修改原列表
        updateTitle();
        adapter.submitList(fileItems);
        adapter.notifyDataSetChanged();
        handler.removeCallbacks(dismissRunnable);
        if (completedFiles == adapter.getItemCount()) {
            // Re-armed with a 5 s delay when every item is completed. For an empty list 0 equals
            // 0, but hide below resets at once and removes the timer.
            handler.postDelayed(dismissRunnable, 5000);
        }
        if (!items.isEmpty()) {
            show();
        } else {
            hide();
        }
    }
}
