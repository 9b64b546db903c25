/*
 * Presents a pick list of knowledge items of type "file", capped at a count passed in the launch
 * intent. initData sets the type and requests the first page, then binds views, puts the adapter
 * into select mode and observes the view model's files and errors. Each text change re-queries
 * immediately. Scrolling near the end asks for more only while canLoadMore allows it.
 * selectedItems, whose size is shown against maxCount, holds the current picks.
 */
package com.ralrolix.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.adapter.KnowledgeAdapterNew;
import com.ralrolix.ui.decoration.SpaceItemDecoration;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeViewModel;

import java.util.ArrayList;

public class KnowledgeSelectActivity extends BaseActivity{

    public RecyclerView resultList;

    public EditText searchInput;
    public TextView countText;
    public Toolbar toolbar;
    public LinearLayout emptyView;
    public TextView titleText;
    public TextView confirmButton;

    public KnowledgeAdapterNew adapter;
    public KnowledgeViewModel viewModel;

    /**
     * Read from the EXTRA_MAX_COUNT intent extra, defaulting to 10. It is shown as the denominator
     * of the count text.
     */
    public int maxCount;

    public static final int DEFAULT_TYPE_INDEX = 0;

    /**
     * Final, so picks are tracked by changing this one list in place. updateCountText reads its
     * size.
     */
    public final ArrayList<KnowledgeItem> selectedItems = new ArrayList();

    @Override
    public final int getLayoutId() {
        return R.layout.activity_knowledge_select;
    }

    @Override
    public final void initData() {
        maxCount = getIntent().getIntExtra("EXTRA_MAX_COUNT", 10);

        viewModel = new ViewModelProvider(this).get(KnowledgeViewModel.class);
        // 初始化状态
        viewModel.currentType.setValue("file");
        // The request is made before the observers are registered. LiveData delivers its latest
        // value once an observer becomes active, so the result is not lost.
        viewModel.listFilesRequest("");

        resultList = findViewById(R.id.fileContainer);
        searchInput = findViewById(R.id.searchInput);
        countText = findViewById(R.id.countText);
        toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.empty_view);
        titleText = findViewById(R.id.titleText);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new SelectClickListener(this, 0));

        final View smallbtn = findViewById(R.id.smallbtn);
        smallbtn.setOnClickListener(new SelectClickListener(this, 1));

        final View bigbtn = findViewById(R.id.bigbtn);
        bigbtn.setOnClickListener(new SelectClickListener(this, 2));

        toolbar.setNavigationOnClickListener(new SelectClickListener(this, 3));

        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(this, 8.0F)));

        adapter = new KnowledgeAdapterNew();
        // Select mode is on from the start, so rows show their selection state without a long
        // press.
        adapter.selectMode = true;

        adapter.setOnItemClickListener(new ItemListener(this));

        // Returning false lets the list keep handling the touch after the keyboard is hidden.
        resultList.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        resultList.setAdapter(adapter);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 只处理向下滚动
                if (dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // 当距离底部还有10个项目时触发加载
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 10
                            && firstVisibleItemPosition >= 0) {
                            // Example: 30 items, first visible position 15, 6 rows visible, so 21
                            // >= 20 and a load is attempted. canLoadMore decides whether loadMore
                            // is actually called.
                            if (viewModel.canLoadMore()) {
                                viewModel.loadMore();
                            }
                        }
                    }
                }
            }
        });

        viewModel.getFiles().observe(this, new SelectObserver(this, 0));
        viewModel.getError().observe(this, new SelectObserver(this, 1));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke issues a request with the raw, untrimmed text and no delay.
                viewModel.listFilesRequest(s.toString());
            }
        });

        // Shows the initial count, for example "0/10" when the default maximum applies.
        updateCountText();
    }

    /**
     * Formats as selected/max; for example, 3 picks with a maximum of 5 show "3/5".
     */
    public final void updateCountText() {
        int selectedCount = selectedItems.size();
        countText.setText(selectedCount + "/" + maxCount);
    }
}
