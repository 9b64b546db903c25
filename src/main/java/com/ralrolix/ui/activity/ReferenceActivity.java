/*
 * Shows the web pages passed in through the launching intent as a list, lets the user add or
 * remove each page from the knowledge base, and opens a page when its row is tapped. initData
 * builds the toolbar, the list, the adapter listeners and three view models with their observers.
 * initView then reads the pages, fills the adapter and asks the web reference view model to look
 * up every page URL. initView uses countView, adapter and webReferenceViewModel, which only
 * initData assigns, so initData must run first.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.ui.adapter.ReferenceAdapter;
import com.ralrolix.ui.decoration.TopSpaceItemDecoration;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeRemoveViewModel;
import com.ralrolix.viewModel.KnowledgeWebAddViewModel;
import com.ralrolix.viewModel.WebReferenceViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferenceActivity extends BaseActivity{
    public static final int INITIAL_INDEX = 0;

    public List references;
    public ReferenceAdapter adapter;

    public KnowledgeWebAddViewModel knowledgeWebAddViewModel;
    public KnowledgeRemoveViewModel knowledgeRemoveViewModel;
    public WebReferenceViewModel webReferenceViewModel;

    public TextView countView;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_reference;
    }

    /**
     * Loads the references from the intent, numbers them in list order and starts the lookup of
     * their URLs.
     */
    @Override
    public final void initView() {
        List references = null;
        try {
            // The catch also covers a ClassCastException if the "references" extra holds something
            // other than a List.
            references = (List)  getIntent().getSerializableExtra("references");
        }
        catch (Exception exception){
            exception.printStackTrace();
        }
        // A missing extra becomes an empty list, so the title shows a count of 0 and the query
        // gets an empty URL list.
        this.references = references == null ? Collections.emptyList() : references;
        // The list size fills the %s in the title, so three pages give a title containing 3.
        this.countView.setText(String.format("搜索%s个网页", this.references.size()));
        // The adapter gets its own ArrayList, but it holds the same ReferenceData objects, so the
        // numbers set below also reach the rows.
        this.adapter.submitList(new ArrayList<ReferenceData>(this.references));

        ArrayList<String> urls = new ArrayList<>();

        ReferenceData data;
        // The index each item gets matches its adapter position, and the URLs are collected in
        // that same order.
        for(int index = 0, count = this.references.size(); index < count; index ++){
            data = (ReferenceData)this.references.get(index);
            data.setNo(index);
            urls.add(data.getUrl());
        }

        this.webReferenceViewModel.query(urls);
    }

    @Override
    public final void initData() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The navigation listener gets this activity and the fixed argument 5.
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this, 5));
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Spaces the rows by 8 dp, converted to pixels for this screen.
        recyclerView.addItemDecoration(new TopSpaceItemDecoration(UIUtils.dpToPx(this, 8.0F)));

        this.countView = (TextView)findViewById(R.id.title);

        this.adapter = new ReferenceAdapter();
        // The same listener adds the page to the knowledge base or removes it, depending on its state
        BaseQuickAdapter.OnItemChildClickListener<ReferenceData> childClickListener =
                new BaseQuickAdapter.OnItemChildClickListener<ReferenceData>(){
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position){
                        // getItem can return null for a position that is no longer in the list,
                        // and such clicks are ignored.
                        ReferenceData data = (ReferenceData)adapter.getItem(position);
                        if (data == null)
                            return;

                        String knowledgeId = data.getKnowledgeId();
                        // TextUtils.isEmpty treats both null and "" as not yet added. The position
                        // is passed on with the add or remove call so the result can be matched to
                        // its row.
                        if(TextUtils.isEmpty(knowledgeId))
                            ReferenceActivity.this.knowledgeWebAddViewModel.add(data, position);
                        else
                            ReferenceActivity.this.knowledgeRemoveViewModel.remove(knowledgeId, position);
                    }
                };
        // The add and remove buttons share one listener, so the item's knowledgeId decides the
        // action, not which button was tapped.
        this.adapter.addOnItemChildClickListener(R.id.addBtn, childClickListener);
        this.adapter.addOnItemChildClickListener(R.id.removeBtn, childClickListener);
        this.adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<ReferenceData>(){
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position){
                ReferenceData data = (ReferenceData)adapter.getItem(position);
                if(data == null)
                    return;

                UIUtils.openWebPage(ReferenceActivity.this, data.getUrl(), data.getSiteName());
            }
        });

        recyclerView.setAdapter(adapter);

        WebReferenceViewModel webReferenceViewModel = WebReferenceViewModel.create(this);
        this.webReferenceViewModel = webReferenceViewModel;
        // Each of the three view models gets two observers, one for its result and one for its
        // error message. All six use IndexedResultObserver with a different index from 0 to 5, in
        // the order result, then error.
        webReferenceViewModel.getResult().observe(
                this, new IndexedResultObserver(this, 0)
        );
        this.webReferenceViewModel.getErrorMessage().observe(
                this, new IndexedResultObserver(this, 1)
        );

        KnowledgeWebAddViewModel knowledgeWebAddViewModel = KnowledgeWebAddViewModel.create(this);
        this.knowledgeWebAddViewModel = knowledgeWebAddViewModel;
        knowledgeWebAddViewModel.getResult().observe(
                this, new IndexedResultObserver(this, 2)
        );
        this.knowledgeWebAddViewModel.getErrorMessage().observe(
                this, new IndexedResultObserver(this, 3)
        );

        KnowledgeRemoveViewModel knowledgeRemoveViewModel = KnowledgeRemoveViewModel.create(this);
        this.knowledgeRemoveViewModel = knowledgeRemoveViewModel;
        knowledgeRemoveViewModel.getResult().observe(
                this, new IndexedResultObserver(this, 4)
        );
        this.knowledgeRemoveViewModel.getErrorMessage().observe(
                this, new IndexedResultObserver(this, 5)
        );
    }
}
