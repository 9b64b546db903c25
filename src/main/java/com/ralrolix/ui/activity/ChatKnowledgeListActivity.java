/*
 * Shows the knowledge references cited by one chat message and acts on taps and feedback. initData
 * builds the toolbar, the list and its adapter with click handlers, and initView then fills that
 * adapter, so it needs initData to run first. Three view models feed their LiveData outputs to
 * ObserverCallback instances, each with a different code from 0x0 to 0x6: file downloads,
 * per-reference dislike feedback, and a feedback query. A tapped item is handled by its type: a
 * file is opened or downloaded, a chat has its session detail requested, and a web page opens in
 * an in-app viewer.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.adapter.ChatKnowledgeListAdapter;
import com.ralrolix.ui.decoration.TopSpaceItemDecoration;
import com.ralrolix.utils.FileUtils;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeDownloadViewModel;
import com.ralrolix.viewModel.KnowledgeFeedbackViewModel;
import com.ralrolix.viewModel.QueryFeedbackViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the knowledge references cited by one chat message. Input arrives through the static
 * fields knowledgeList and chatDetail, which must be set before launch. onDestroy resets both to
 * null, unless the screen is only being rebuilt for a configuration change.
 */
public class ChatKnowledgeListActivity extends BaseActivity {

    // chat data detail -------------------------------------------------
    public static List knowledgeList;
    /**
     * initView and the item click handler read this without a null check, so it must be set before
     * launch; the child click handler alone tolerates null.
     */
    public static ChatDataDetail chatDetail;

    public RecyclerView recyclerView;
    public TextView titleView;
    public ChatKnowledgeListAdapter knowledgeAdapter;
    /**
     * The three view models are created in initView, so the click handlers set up in initData
     * depend on initView having run before any tap.
     */
    public KnowledgeDownloadViewModel downloadViewModel;
    public KnowledgeFeedbackViewModel feedbackViewModel;
    public QueryFeedbackViewModel queryViewModel;
    public View loadingView;
    public ImageView coverImage;


    /**
     * Holds the chat-reference requests started by item taps so they can be disposed in onDestroy.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Resetting the statics keeps the list and detail from outliving this screen, so each
        // launch must set them again; a rebuild after a configuration change keeps them.
        if (!isChangingConfigurations()) {
            knowledgeList = null;
            chatDetail = null;
        }

        if (disposables != null) {
            // Clearing disposes any chat-reference request still pending, so none delivers to a
            // destroyed screen.
            disposables.clear();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_chat_knowledge_list;
    }

    /**
     * 初始化view
     */
    @Override
    public final void initView() {
        // A missing static list becomes an empty one, so the adapter and the count in the title
        // still work, showing 0.
        List list = knowledgeList;
        if (list == null) {
            list = new ArrayList();
        }

        knowledgeAdapter.submitList(list);
        // The count comes from the same list given to the adapter; with 5 references the number in
        // the title reads 5.
        titleView.setText(String.format(" %d 个相关的知识库资料", list.size()));

        // 创建viewModel
        downloadViewModel = KnowledgeDownloadViewModel.create(this);
        // 设置结果回调
        downloadViewModel.getDownloadResult().observe(this, new ObserverCallback(this, 0x0));
        // 设置错误回调
        downloadViewModel.getErrorMessage().observe(this, new ObserverCallback(this, 0x1));
        // 设置loading状态回调
        downloadViewModel.getIsLoading().observe(this, new ObserverCallback(this, 0x2));
        // 设置无效信息回调
        downloadViewModel.getInvalidInfo().observe(this, new ObserverCallback(this, 0x3));

        // create viewModel
        feedbackViewModel = KnowledgeFeedbackViewModel.create(this);
        // set error message
        feedbackViewModel.getErrorMessage().observe(this, new ObserverCallback(this, 0x4));
        // set request result
        feedbackViewModel.getRequestResult().observe(this, new ObserverCallback(this, 0x5));

        // create query feedback viewModel
        queryViewModel = QueryFeedbackViewModel.create(this);
        // Each observe call passes this activity as the lifecycle owner, so callbacks arrive only
        // while it is active and stop at destroy.
        queryViewModel.getResult().observe(this, new ObserverCallback(this, 0x6));
        // query feedback only for data not created by sharing
        if (!chatDetail.isShareCreate()) {
            queryViewModel.query(chatDetail.getChatSessionId(), chatDetail.getMessageId());
        }

    }

    /**
     * 初始化data
     */
    @Override
    public final void initData() {


        // The toolbar becomes the action bar here, so the calls below can show the up arrow and
        // hide the built-in title; the null check skips them if no action bar is set.
        Toolbar toolbar = findViewById(R.id.title_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Navigation taps go to ActionClickListener with code 0x0, and the cover image below uses
        // the same class with code 0x1.
        toolbar.setNavigationOnClickListener(new ActionClickListener(this, 0x0));


        titleView = findViewById(R.id.tv_title);
        coverImage = findViewById(R.id.iv_cover);
        loadingView = findViewById(R.id.bottom_divider);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new TopSpaceItemDecoration(UIUtils.dpToPx(this, 8.0f)));
        // create recycler adapter
        knowledgeAdapter = new ChatKnowledgeListAdapter(true);
        recyclerView.setAdapter(knowledgeAdapter);

        /* knowledge list click ---------------------------------------------------------------- */
        // item click
        knowledgeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<KnowledgeReference>() {
            @Override
            public final void onClick(BaseQuickAdapter adapter, View v, int pos) {
                // A position with no item is ignored rather than cast and used.
                KnowledgeReference info = (KnowledgeReference) adapter.getItem(pos);
                if (info == null) {
                    return;
                }

                // References in a chat created by sharing are refused with a toast before any type
                // is checked, so none of them can be opened.
                if (chatDetail.isShareCreate()) {
                    // 不支持分享人的知识库内容
                    UIUtils.showToastOnUiThread(ChatKnowledgeListActivity.this, "分享人的知识库内容暂不支持查看");
                    return;
                }

                String type = info.getType();
                String id = info.getId();
                String name = info.getName();
                // The type selects the action; a type other than file, chat or web does nothing.
                if ("file".equals(type)) {
                    // 文件
                    File file = FileUtils.createDownloadFile(ChatKnowledgeListActivity.this, info.getName());
                    // The local target path is built from the reference name. If that file already
                    // exists it is opened directly, and otherwise the download view model fetches
                    // it by id.
                    if (file != null && file.exists()) {
                        // 已经下载
                        FileUtils.openFile(ChatKnowledgeListActivity.this, file);
                        return;
                    }
                    // 未下载先下载
                    id = info.getId();
                    loadingView.setVisibility(View.VISIBLE);
                    downloadViewModel.downloadFile(id, file, true);


                } else if ("chat".equals(type)) {
                    // 聊天
                    String chatSessionId = info.getChatSessionId();
                    // A chat reference carries its own session id. The detail is fetched on the io
                    // scheduler, the result and the reference go to DeleteSessionSuccessConsumer
                    // with code 0x3, and errors go to ChatReferenceErrorHandler. The subscription
                    // is kept for disposal in onDestroy.
                    Disposable disposable = HttpApiService.querySessionDetailRequest(chatSessionId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DeleteSessionSuccessConsumer(ChatKnowledgeListActivity.this, info, 0x3),
                                    new ChatReferenceErrorHandler(ChatKnowledgeListActivity.this, 0));
                    disposables.add(disposable);
                } else if ("web".equals(type)) {
                    // 网页
                    Intent intent = new Intent(ChatKnowledgeListActivity.this, X5WebViewActivity.class);
                    intent.putExtra("title", info.getName());
                    intent.putExtra("url", info.getWebUrl());
                    startActivity(intent);
                }

            }
        });

        // item child click
        BaseQuickAdapter.OnItemChildClickListener<KnowledgeReference> itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener<KnowledgeReference>() {
            @Override
            public final void onItemClick(BaseQuickAdapter adapter, View v, int pos) {
                KnowledgeReference info = (KnowledgeReference) adapter.getItem(pos);
                if (info == null) {
                    return;
                }

                // Unlike the item tap, this handler checks chatDetail for null and does nothing
                // when it is missing.
                if (chatDetail != null) {
                    if (chatDetail.isShareCreate()) {
                        // 不可点踩分享人的知识库引用内容
                        UIUtils.showToastOnUiThread(ChatKnowledgeListActivity.this, "不可点踩分享人的知识库引用内容");
                        return;
                    }

                    // The message id goes out as a String, together with the session id, the
                    // reference id and the request type that the reference reports.
                    feedbackViewModel.feedback(
                            chatDetail.getChatSessionId(),
                            String.valueOf(chatDetail.getMessageId()),
                            info.getId(),
                            info.getFeedbackRequestType());

                    // send event
                    String eventName;
                    Event.EventBuilder builder;
                    // The event name follows the reference's feedback state at tap time: an
                    // already selected reference logs an undo, and any other logs a new dislike.
                    if (info.isFeedbackSelected()) {
                        eventName = "undoDislikeCitedKnowledge";
                        builder = new Event.EventBuilder(eventName);
                    } else {
                        eventName = "dislikeCitedKnowledge";
                        builder = new Event.EventBuilder(eventName);
                    }
                    builder.putString("chatSessionId", chatDetail.getChatSessionId());
                    builder.putInt(chatDetail.getMessageId(), "messageId");
                    builder.putString("citedKnowledgId", info.getId());
                    builder.send();
                }

            }
        };

        // One listener serves both child views of each item, so a tap on either sends the same
        // feedback request and event.
        knowledgeAdapter.addOnItemChildClickListener(R.id.view_interactive, itemChildClickListener);
        knowledgeAdapter.addOnItemChildClickListener(R.id.ivInteractive, itemChildClickListener);


        // cover click
        coverImage.setOnClickListener(new ActionClickListener(this, 0x1));

    }

}
