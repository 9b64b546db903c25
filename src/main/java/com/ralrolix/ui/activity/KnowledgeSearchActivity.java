/*
 * Runs a keyword search over knowledge items, with type tabs, selection and paging. initData binds
 * views, wires listeners, creates both view models and observes their LiveData, selects the
 * default tab, then requests the first page with an empty keyword. Typed text is debounced on a
 * main-thread Handler before a delayed task is posted. Downward scrolling near the end calls
 * loadMore. The tab index, the view model's currentType and the adapter items' selected flags are
 * shared state read by switchType, updateActionText, getSelectedItems and setSelectMode.
 * updateTypeTabs writes to searchViewModel, so it may only run after the view model is assigned.
 */
package com.ralrolix.ui.activity;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.adapter.KnowledgeAdapterNew;
import com.ralrolix.ui.decoration.SpaceItemDecoration;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeDownloadViewModel;
import com.ralrolix.viewModel.KnowledgeSearchViewModel;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeSearchActivity extends BaseActivity implements View.OnClickListener {
    // 全部(0)、文件(1)、对话(2)、网页(3)
    public static final int DEFAULT_TYPE_INDEX = 0;

    public EditText searchInput;
    public ImageView clearInputButton;
    public TextView backButton;
    public RecyclerView resultList;
    public View emptyView;

    public View selectionBar;
    public TextView actionText;
    public TextView deleteButton;
    public LinearLayout selectionContainer;
    public View selectModeBar;

    public LinearLayout errorView;

    public KnowledgeSearchViewModel searchViewModel;
    public KnowledgeAdapterNew adapter;

    public KnowledgeDownloadViewModel downloadViewModel;

    public TextView allTypeTab;
    public TextView fileTypeTab;
    public TextView chatTypeTab;
    public TextView webTypeTab;
    
    
    /**
     * switchType compares against this, so tapping the tab that is already selected issues no new
     * request.
     */
    public int currentTypeIndex = 0;
    /**
     * Set to "" in initData; switchType passes this field's current value to listFilesRequest when
     * the tab changes.
     */
    public String keyword = "";
    
    
    /**
     * Keeps the most recently posted delayed search so the next text change can cancel it before
     * it runs.
     */
    public Runnable pendingSearch;
    
    /**
     * Bound to the main looper, so delayed search tasks run on the UI thread alongside the
     * LiveData observers.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final int getLayoutId() {
        return R.layout.activity_knowledge_search;
    }

    @Override
    public final void initData() {
        searchInput = findViewById(R.id.searchInput);
        clearInputButton = findViewById(R.id.iv_clear_input);
        backButton = findViewById(R.id.back_button);
        resultList = findViewById(R.id.result_list);
        emptyView = findViewById(R.id.empty_view);
        selectionBar = findViewById(R.id.selectionBar);
        actionText = findViewById(R.id.actionText);
        selectionContainer = findViewById(R.id.selectionContainer);
        selectModeBar = findViewById(R.id.selectModeBar);
        deleteButton = findViewById(R.id.deleteButton);
        errorView = findViewById(R.id.errorView);

        resultList.setLayoutManager(new LinearLayoutManager(this));

        // Returning false leaves the event unconsumed, so the list still scrolls and handles taps
        // after the keyboard is hidden.
        resultList.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        backButton.setOnClickListener(this);

        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));

        deleteButton.setOnClickListener(new ClickListenerWithIndex(this, 0));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds at least one character,
                // including whitespace.
                int length = s.length();
                if (length > 0) {
                    clearInputButton.setVisibility(View.VISIBLE);
                } else {
                    clearInputButton.setVisibility(View.GONE);
                }

                // Trimmed, so "  abc " becomes "abc" and input made only of spaces becomes "".
                String keyword = s.toString().trim();
                
                // 防抖搜索：取消之前的搜索任务
                if (pendingSearch != null) {
                    // Typing "a", "ab" and "abc" less than 500 ms apart cancels the first two
                    // tasks, so only the "abc" task runs, 500 ms after the last keystroke.
                    mainHandler.removeCallbacks(pendingSearch);
                }
                
                // 创建新的搜索任务，500ms 后执行
                pendingSearch = new DecorViewPostTask(0, KnowledgeSearchActivity.this, keyword);
                mainHandler.postDelayed(pendingSearch, 500);
            }
        });

        clearInputButton.setOnClickListener(new ClickListenerWithIndex(this, 1));

        selectionContainer.setOnClickListener(new ClickListenerWithIndex(this, 2));

        // 初始化 RecyclerView 和 Adapter
        adapter = new KnowledgeAdapterNew();
        resultList.setAdapter(adapter);
        // An 8 dp gap is converted to pixels for the current screen density before it is given to
        // the decoration.
        resultList.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(this, 8.0F)));
        resultList.setLayoutManager(new LinearLayoutManager(this));

        // Clicks on the content_radio child view of a row are routed separately from whole-row
        // clicks.
        adapter.addOnItemChildClickListener(R.id.content_radio, new ChildClickListener(this, 1));

        // Row clicks and long clicks each get their own AdapterListener instance bound to this
        // activity.
        adapter.setOnItemClickListener(new AdapterListener(this));

        adapter.setOnItemLongClickListener(new AdapterListener(this));

        // 添加滚动监听器实现无限滚动
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 只处理向下滚动
                if (dy > 0) {
                    // The cast relies on the LinearLayoutManager set on resultList in initData.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // 当距离底部还有5个项目时触发加载
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5
                            && firstVisibleItemPosition >= 0) {
                            // Example: 20 items, first visible position 10, 6 rows visible, so 16
                            // >= 15 and loadMore runs. Each downward scroll event inside this zone
                            // calls it again, with no guard here. The check
                            // firstVisibleItemPosition >= 0 skips the case where no position is
                            // visible (-1).
                            searchViewModel.loadMore();
                        }
                    }
                }
            }
        });

        // ViewModelProvider scopes the view model to this activity, so it is kept across
        // configuration changes. It must be assigned before updateTypeTabs runs or the list
        // scrolls.
        searchViewModel = new ViewModelProvider(this).get(KnowledgeSearchViewModel.class);

        // Observers are bound to the activity lifecycle. Each one receives this activity plus a
        // distinct index.
        searchViewModel.getFiles().observe(this, new SearchObserver(this, 0));
        searchViewModel.getInvalidInfo().observe(this, new SearchObserver(this, 1));
        searchViewModel.getError().observe(this, new SearchObserver(this, 2));

        // 初始化下载 ViewModel
        downloadViewModel = KnowledgeDownloadViewModel.create(this);
        downloadViewModel.getDownloadResult().observe(this, new SearchObserver(this, 3));
        downloadViewModel.getErrorMessage().observe(this, new SearchObserver(this, 4));
        downloadViewModel.getIsLoading().observe(this, new SearchObserver(this, 5));
        downloadViewModel.getInvalidInfo().observe(this, new SearchObserver(this, 6));


        // 初始化类型标签栏
        allTypeTab = findViewById(R.id.allTypeTab);
        fileTypeTab = findViewById(R.id.fileTypeTab);
        chatTypeTab = findViewById(R.id.chatTypeTab);
        webTypeTab = findViewById(R.id.webTypeTab);

        // 设置点击监听
        allTypeTab.setOnClickListener(this);
        fileTypeTab.setOnClickListener(this);
        chatTypeTab.setOnClickListener(this);
        webTypeTab.setOnClickListener(this);

        // 初始化状态
        updateTypeTabs(DEFAULT_TYPE_INDEX);

        // 加载初始数据（默认全部类型）
        keyword = "";
        // The first load uses an empty keyword with currentType set to "" by the default tab.
        searchViewModel.listFilesRequest(keyword);
    }
    
    /**
     * 获取选中的项目
     */
    public final ArrayList<KnowledgeItem> getSelectedItems() {
        // Walks the adapter's items in display order and copies the selected ones into a new list.
        // The result is empty when nothing is selected.
        List<KnowledgeItem> all = adapter.getItems();
        ArrayList<KnowledgeItem> list = new ArrayList<>();

        for (KnowledgeItem item : all) {
            if (item.isSelected()) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Updating the tabs first writes the new currentType to the view model before the new request
     * is issued.
     */
    public final void switchType(int newIndex) {
        if (newIndex == currentTypeIndex) return;

        currentTypeIndex = newIndex;
        updateTypeTabs(currentTypeIndex);

        keyword = keyword;
        searchViewModel.listFilesRequest(keyword);
    }

    /**
     * All four tabs are cleared first, so exactly one ends up selected for indices 0 to 3. Any
     * other index leaves every tab unselected and currentType unchanged.
     */
    public final void updateTypeTabs(int index) {
        // 重置所有标签
        allTypeTab.setSelected(false);
        fileTypeTab.setSelected(false);
        chatTypeTab.setSelected(false);
        webTypeTab.setSelected(false);

        // 设置选中标签
        switch (index) {
            case 0:
                searchViewModel.currentType.setValue("");
                allTypeTab.setSelected(true);
                break;
            case 1:
                searchViewModel.currentType.setValue("file");
                fileTypeTab.setSelected(true);
                break;
            case 2:
                searchViewModel.currentType.setValue("chat");
                chatTypeTab.setSelected(true);
                break;
            case 3:
                searchViewModel.currentType.setValue("web");
                webTypeTab.setSelected(true);
                break;
        }
    }

    /**
     * The label depends on the current type: "chat" uses the 移出 wording, while "file", "" and
     * "web" use 删除, each followed by the selected count. Any other type leaves the text unchanged.
     */
    public final void updateActionText() {
        String type = searchViewModel.currentType.getValue();
        switch (type) {
            case "file":
            case "":
                actionText.setText("删除所选项（" + getSelectedItems().size() + ")");
                break;
            case "chat":
                actionText.setText("移出所选项（" + getSelectedItems().size() + ")");
                break;
            case "web":
                actionText.setText("删除所选项（" + getSelectedItems().size() + ")");
                break;
        }
    }

    /**
     * Disabling clears every item's selected flag, so re-entering select mode starts with nothing
     * chosen.
     */
    public final void setSelectMode(boolean enable) {
        if (enable) {
            adapter.selectMode = true;
            selectModeBar.setVisibility(View.VISIBLE);
        } else {
            for (KnowledgeItem item : adapter.getItems()) {
                item.setSelected(false);
            }
            adapter.selectMode = false;
            selectModeBar.setVisibility(View.GONE);
        }
        // Called after the flags are cleared, so leaving select mode shows a count of 0.
        // notifyDataSetChanged then redraws every row, because the mode change affects all of
        // them.
        updateActionText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Content takes precedence: with hasContent true the error view stays hidden even if hasError
     * is true. The empty view appears only when both flags are false.
     */
    public final void updateViewState(boolean hasContent, boolean hasError) {
        if (hasContent) {
            resultList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else if (hasError) {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.allTypeTab) {
            switchType(0);
        } else if (v.getId() == R.id.fileTypeTab) {
            switchType(1);
        } else if (v.getId() == R.id.chatTypeTab) {
            switchType(2);
        } else if (v.getId() == R.id.webTypeTab) {
            switchType(3);
        }
    }
}
