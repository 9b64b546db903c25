/*
 * Hosts the chat screen: it shows a conversation's history, lets the user attach files, and
 * switches between conversations. onCreate keeps only main-action launches; any other intent is
 * parsed by SchemeHelper and handed to SplashActivity. initData builds the helpers and view-model
 * observers, then initView reads the upload limits and calls handleShareIntent. handleShareIntent
 * ends in refreshConversation, which resets the chat and either loads history from the network or
 * starts a new session with a random UUID. Files come from the local picker, the knowledge base or
 * a mini program, and every path counts against maxFileCount minus the files already in the
 * adapter.
 */
package com.ralrolix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.ai.RalroLixAI;
import com.ralrolix.log.Event;
import com.ralrolix.manager.ConfigManager;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.AIPresetQuestion;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.sse.SseRequest;
import com.ralrolix.ui.chat.ChatLogic;
import com.ralrolix.ui.chat.DrawerLogic;
import com.ralrolix.ui.utils.LocationUtils;
import com.ralrolix.ui.widget.LoadingDialog;
import com.ralrolix.utils.FileUtils;
import com.ralrolix.utils.SchemeHelper;
import com.ralrolix.utils.WechatUtils;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.utils.Utils;
import com.ralrolix.viewModel.ChatFileViewModel;
import com.ralrolix.viewModel.KnowledgeCountViewModel;
import com.ralrolix.viewModel.KnowledgeDownloadViewModel;
import com.ralrolix.viewModel.SessionViewModel;
import com.ralrolix.viewModel.ShareToSessionViewModel;
import com.ralrolix.viewModel.ShareUrlViewModel;
import com.ralrolix.wxapi.WXEntryActivity;
import com.ralrolix.wxapi.WxFileResponse;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All public fields are filled in initData or created on demand, so they can be null before
 * onCreate reaches the main-entry path.
 */
public class ChatActivity extends FileActivity {

    private static final String TAG = "app_ChatActivity";
    public TextView titleView;
    public TextView hintView;

    public Toolbar toolbar;
    public LoadingDialog loadingDialog;
    public ChatLogic chatLogic;
    public DrawerLogic drawerLogic;
    public ChatFileViewModel chatFileViewModel;
    public SessionData session; //当前会话
    public SessionViewModel sessionViewModel;
    public LinearLayout retryLayout;
    public LinearLayout sessionListLayout;
    public KnowledgeDownloadViewModel knowledgeDownloadViewModel;
    public LoadingDialog imageLoadingDialog;  // 图片生成中 loading
    public ShareToSessionViewModel shareToSessionViewModel;
    /**
     * Starts true and is set true again for every new conversation; loadSessionDetail reads it to
     * decide whether an empty history should show a preset question.
     */
    public final AtomicBoolean newSessionFlag = new AtomicBoolean(true); // 首次触发
    public KnowledgeCountViewModel knowledgeCountViewModel;
    /**
     * Static, so it is shared by every instance: initData sets it and onDestroy clears it, and
     * showToast holds messages back while it is false.
     */
    public static boolean active = false; // 页面是否已创建且未销毁
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Static and shared by all instances; refreshConversation and onDestroy only clear it, so it
     * stays usable for the next page.
     */
    public static final CompositeDisposable globalDisposables = new CompositeDisposable();
    /**
     * Cleared on every conversation switch; the download, upload, delete and rename containers
     * below are cleared by this class only in onDestroy.
     */
    public final CompositeDisposable sessionDisposables = new CompositeDisposable();
    public final CompositeDisposable downloadDisposables = new CompositeDisposable();
    public final CompositeDisposable uploadDisposables = new CompositeDisposable();
    public final CompositeDisposable deleteDisposables = new CompositeDisposable();
    public final CompositeDisposable renameDisposables = new CompositeDisposable();

    @Override
    public final int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        // startChat sets ACTION_MAIN explicitly, so internal launches and launcher starts take the
        // full path and everything else counts as an external link.
        boolean isMainIntent = intent != null && Intent.ACTION_MAIN.equals(intent.getAction());
        Log.d(TAG, "onCreate : " + isTaskRoot() + ", " + isMainIntent +" ," + intent);
        if(!isMainIntent) {
            // 非主入口：解析参数后交给启动页处理
            SchemeHelper.parseIntent(intent);
            // When this page is the only one in its task, finishing alone would leave nothing on
            // screen, so the splash page is started first.
            if(isTaskRoot()) {
                startActivity(new Intent(this, SplashActivity.class));
            }
            finish();
            // Zero animations keep this pass-through page from flashing while it finishes.
            overridePendingTransition(0, 0);
            return;
        }

        initImmersionBar().init();
        IntentFilter intentFilter = new IntentFilter("exit");
        // The "exit" broadcast finishes this page. See ExitReceiver.
        ContextCompat.registerReceiver(this, new ExitReceiver(this), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initData must run first, because initView reaches refreshConversation, which needs
        // chatLogic, chatFileViewModel, drawerLogic and titleView to exist.
        initData();
        initView();
        // A URI that SchemeHelper still holds opens KnowledgeImportActivity on top of the freshly
        // set-up chat.
        boolean pendingImport = SchemeHelper.pendingUri != null;
        if(pendingImport){
            startActivity(new Intent(this, KnowledgeImportActivity.class));
        }
    }

    @Override
    public final void initData() {
        active = true;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // 新建会话
        findViewById(R.id.new_chat).setOnClickListener(new NewChatClickListener(this));

        // 功能配置
        findViewById(R.id.fun).setOnClickListener(new SessionKnowledgeMenuListener(this));

        titleView = this.findViewById(R.id.title);

        drawerLogic = new DrawerLogic(this, toolbar);
        sessionViewModel = new ViewModelProvider(this).get(SessionViewModel.class);
        sessionViewModel.getError().observe(this, error -> {
            if(!TextUtils.isEmpty(error)){
                // 查询会话列表失败，则隐藏具体日期的小logo
                drawerLogic.menuAdapter.setShowDayLogo(false);
            }
        });

        // 订阅数据变化
        sessionViewModel.getSessions().observe(this, items -> {
            if (items != null) {
                // Reads session, so it assumes refreshConversation has already set a conversation
                // when the list arrives.
                drawerLogic.menuAdapter.setKnowledgeId(session.getKnowledgeId());
                drawerLogic.updateData(items);

                // The list is read back from Room, so the container fades to full opacity over
                // 600 ms.
                sessionListLayout.setVisibility(View.GONE);
                ViewCompat.animate(sessionListLayout)
                        .alpha(1)
                        .setDuration(600)
                        .setListener(null);
            }
        });
        sessionViewModel.getInvalidInfo().observe(this, info -> UIUtils.handleInvalidInfo(this, info));

        chatLogic = new ChatLogic(this);

        hintView = this.findViewById(R.id.hint);
        retryLayout = findViewById(R.id.resultLayout);
        sessionListLayout = findViewById(R.id.session_list_container);
        // Tapping the session-list container or the retry layout sends the request again through
        // these listeners.
        sessionListLayout.setOnClickListener(new SessionListRefreshListener(this));
        retryLayout.setOnClickListener(new HistoryRetryListener(this));

        // The view model is created only once, so a second initData call would not replace it or
        // lose its state.
        if (chatFileViewModel == null) {
            chatFileViewModel = ChatFileViewModel.create(this);
        }
        // 设置 Observer
        chatFileViewModel.getUploadResult().observe(this, result -> {
            // The upload result is a pair whose second element is the uploaded item; a null pair
            // or item is ignored.
            ChatFileItem item = result == null ? null : result.second;
            if (item != null) {
                // An id means the server accepted the file, so the chat and input view switch to
                // state 1, the same state refreshConversation sets.
                if (!TextUtils.isEmpty(item.getId())) {
                    chatLogic.chatState = 1;
                    chatLogic.inputView.setInteractiveState(1);
                }
                // The file type is derived only when the name has a dot; for "a.pdf" the index is
                // 1 and the type is set, while for "README" it is -1 and the type is left alone.
                int len = item.getName().lastIndexOf('.');
                if (len != -1) {
                    item.setFileType(KnowledgeItem.FileType.getFileTypeFromName(item.getName()));
                }
                showToast("开始处理文件");
                // The adapter row is matched by file name, the same name that onFileReady added
                // before the upload began.
                chatLogic.fileAdapter.updateItem(item.getName(), item);
                if (item.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) {
                    // A new poll replaces the running one, so it covers every file still processing.
                    List<ChatFileItem> processing = new ArrayList<>();
                    // Example: if file A is still processing and file B has just entered
                    // processing, the new poll covers both A and B.
                    for (ChatFileItem f : chatLogic.fileAdapter.getItems()) {
                        if (f.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) processing.add(f);
                    }
                    // The id array is built from the same list in the same order, so the two
                    // arguments line up index by index.
                    chatFileViewModel.startPollingFileStatus(processing, processing.stream().map(ChatFileItem::getChatFileId).toArray(String[]::new));
                }
            }
        });
        chatFileViewModel.getFileStatusResult().observe(this, results -> {
            // A null list skips the loop; each result's second element holds the item's latest
            // status.
            for (int n = 0; results != null && n < results.size(); n++) {
                ChatFileItem item = results.get(n).second;
                chatLogic.chatState = 1;
                chatLogic.inputView.setInteractiveState(1);
                int len = item.getName().lastIndexOf('.');
                if (len != -1) {
                    item.setFileType(KnowledgeItem.FileType.getFileTypeFromName(item.getName()));
                }
                List<ChatFileItem> items = chatLogic.fileAdapter.getItems();
                for (int i = 0, size = items.size(); i < size; i++) {
                    ChatFileItem chatFileItem = items.get(i);
                    // Rows are matched by id; the first match takes the status, chat-file id and
                    // knowledge id, and only that row is redrawn.
                    if (Objects.equals(chatFileItem.getId(), item.getId())) {
                        chatFileItem.setFileStatus(item.getFileStatus());
                        chatFileItem.setChatFileId(item.getId());
                        chatFileItem.setKnowledgeId(item.getKnowledgeId()); // 知识库id
                        chatLogic.fileAdapter.notifyItemChanged(i);
                        break;
                    }
                }
                if(item.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED || item.getFileStatus() == KnowledgeItem.FileStatus.NO_TEXT){
                    // An error is either a failed processing run or a file without text, and each
                    // gets its own message.
                    String status = item.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED ? "处理失败" : "文件已失效" ;
                    showToast(status);
                }
            }
        });
        chatFileViewModel.getInvalidInfo().observe(this, info -> UIUtils.handleInvalidInfo(this, info));

        loadingDialog = new LoadingDialog(this);
        // 设置触摸弹窗外部不消失
        loadingDialog.setCanceledOnTouchOutside(false);

        knowledgeDownloadViewModel = KnowledgeDownloadViewModel.create(this);
        // A finished download opens straight away; the dialog shown in downloadKnowledgeFile is
        // closed by the isLoading observer below.
        knowledgeDownloadViewModel.getDownloadResult().observe(this, file -> {
            if(file != null){
                FileUtils.openFile(this, file);
            }
        });
        knowledgeDownloadViewModel.getErrorMessage().observe(this, error -> {
            if(!TextUtils.isEmpty(error)){
                showToast(error);
            }
        });
        // A null value leaves the dialog as it is; true shows it and false dismisses it.
        knowledgeDownloadViewModel.getIsLoading().observe(this, aBoolean -> {
            if(aBoolean != null){
                if(aBoolean){
                    loadingDialog.show();
                }else{
                    loadingDialog.dismiss();
                }
            }
        });
        knowledgeDownloadViewModel.getInvalidInfo().observe(this, info -> UIUtils.handleInvalidInfo(this, info));

        imageLoadingDialog = new LoadingDialog(this);
        imageLoadingDialog.setMessage("图片生成中");
        // 设置触摸弹窗外部不消失
        imageLoadingDialog.setCanceledOnTouchOutside(false);
        // The ViewModel is scoped to this activity, so other holders of the same activity share
        // it, and its loading flag drives the image dialog.
        ShareUrlViewModel shareUrlViewModel = new ViewModelProvider(this).get(ShareUrlViewModel.class);
        shareUrlViewModel.getLoading().observe(this, value ->{
            if(value != null){
                if (value) {
                    imageLoadingDialog.show();
                } else {
                    imageLoadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public final void initView() {
        // 读取上传文件数量与大小上限，解析失败时使用默认值
        ConfigManager.getInstance();
        String maxNum = MmkvManager.getInstance().getString("config.sdk.param.knowledge.upload.max.num");
        // Falls back to 10 when the stored value is missing or not a number: "5" gives 5, while
        // null or "abc" makes parseInt throw and the catch keeps 10.
        int count = 10;
        try {
            count = Integer.parseInt(maxNum);
        } catch (Exception e) {
        }
        // maxFileCount and maxFileSize are inherited fields; the picker, knowledge-base and
        // mini-program paths below compare against maxFileCount.
        maxFileCount = count;
        ConfigManager.getInstance();
        String maxSizeValue = MmkvManager.getInstance().getString("config.sdk.param.knowledge.upload.max.size");
        long maxSize;
        try {
            maxSize = Long.parseLong(maxSizeValue);
        } catch (Exception e) {
            // 10485760 bytes is 10 × 1024 × 1024, used when the size value is missing or cannot be
            // parsed.
            maxSize = 10485760L;
        }
        maxFileSize = maxSize;
        Event.EventBuilder event = new Event.EventBuilder("enterChatPage");
        event.putString("userId", Utils.getUserId());
        event.send();
        // 处理分享参数
        handleShareIntent(getIntent());
    }

    /**
     * A file already in the download location opens locally without a network call; otherwise the
     * loading dialog shows and the view model downloads into that same File, with refresh passed
     * through.
     */
    public final void downloadKnowledgeFile(String fileId, String fileName, boolean refresh) {
        File downloadFile = FileUtils.createDownloadFile(this, fileName);

        if (downloadFile != null && downloadFile.exists()) {
            FileUtils.openFile(this, downloadFile);
        } else {
            loadingDialog.show();
            Log.d(TAG, "ID = " + fileId);
            knowledgeDownloadViewModel.downloadFile(fileId, downloadFile, refresh);
        }

    }

    /**
     * The static shareId is read once and then cleared, so a later onNewIntent or initView call
     * cannot apply the same share twice.
     */
    public final void handleShareIntent(Intent intent) {
        // 分享模式：取出并清空待处理的分享id
        Log.d("SchemeHelper", "consumeShareId: " + SchemeHelper.shareId);
        String shareId = SchemeHelper.shareId;
        SchemeHelper.shareId = null;
        if(TextUtils.isEmpty(shareId)){
            // 普通模式
            Serializable extra = intent.getSerializableExtra("sessionData");
            this.refreshConversation(extra instanceof SessionData ? (SessionData) extra : null);
            return;
        }
        if (session == null) {
            // A link that started the app: the screen opens on a new session, as a plain start does.
            this.refreshConversation(null);
        }
        // The observers are attached only on first use, because this method runs again from
        // onNewIntent and attaching them again would fire every result twice.
        if (shareToSessionViewModel == null) {
            shareToSessionViewModel = ShareToSessionViewModel.create(this);
            shareToSessionViewModel.getResult().observe(this, result -> {
                if (result != null && result.isSuccess()) {
                    Log.d(TAG, "分享会话成功");
                    // 刷新会话列表
                    refreshSessionList();
                }
            });
            shareToSessionViewModel.getErrorMessage().observe(this, errorMessage -> {
                if(!TextUtils.isEmpty(errorMessage)){
                    showToast(errorMessage);
                }
            });
        }
        shareToSessionViewModel.shareToSession(shareId);
        // 关闭左侧边栏
        drawerLogic.drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The last message's id becomes the parent for the next request, with 0 for null or empty; for
     * messages 3, 7 and 9 the parent is 9.
     */
    public final void setChatHistory(List<ChatDataDetail> chats) {
        chatLogic.listHelper.showChats((ArrayList<ChatDataDetail>)chats);
        int id = chats == null || chats.isEmpty() ? 0 :
                chats.get(chats.size() - 1).getMessageId();
        chatLogic.request.setParentMessageId(id);
        // The request also takes the current session id, so the next message continues this
        // conversation.
        chatLogic.request.setChatSessionId(session.getChatSessionId());
    }

    /**
     * The request runs on the io scheduler, the JSON is parsed to messages by
     * DeleteSessionSuccessConsumer.parseDetail there, and the result is delivered on the main
     * thread.
     */
    public final void loadSessionDetail() {
        String sessionId = session.getChatSessionId();
        Disposable disposable = HttpApiService.querySessionDetailRequest(sessionId)
                .map(json -> DeleteSessionSuccessConsumer.parseDetail(json, sessionId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        data ->{
                            // Drops stale results: if the user moves from session A to B while A
                            // is loading, A's reply no longer matches session and is ignored.
                            if(TextUtils.equals(session.getChatSessionId(), sessionId)){
                                Log.d(TAG, "历史消息：" + data.size());
                                if(data.isEmpty() && newSessionFlag.get()){
                                    // 如果没有数据，判断为新对话：空白页显示推荐问题。
                                    chatLogic.listHelper.questionText.setText(AIPresetQuestion.getInstance().getSinglePresetQuestion());
                                }
                                setChatHistory(data);
                                hintView.setVisibility(View.GONE);
                                retryLayout.setVisibility(View.GONE);
                                // On success the hint, retry layout and list container are hidden,
                                // and the container's alpha is animated from 1 to 0.
                                sessionListLayout.setVisibility(View.GONE);
                                sessionListLayout.setAlpha(1);
                                ViewCompat.animate(sessionListLayout)
                                        .alpha(0)
                                        .setDuration(200)
                                        .setListener(null);
                            }
                        },
                        throwable -> {
                            // The retry layout is shown, and tapping it calls loadSessionDetail
                            // again (HistoryRetryListener).
                            showToast("无法连接网络");
                            hintView.setText("抱歉您的网络不在线，请点击重试");
                            hintView.setVisibility(View.VISIBLE);
                            retryLayout.setVisibility(View.VISIBLE);
                            sessionListLayout.setVisibility(View.VISIBLE);
                            sessionListLayout.setAlpha(1);
                        }
                );
        // Added to the static container so that the disposeAll in refreshConversation cancels a
        // load still running when the user switches conversations.
        globalDisposables.add(disposable);
    }

    /**
     * 刷新会话列表
     */
    public final void refreshSessionList() {
        // The list already cached in the view model is passed along with the network request.
        sessionViewModel.fetchSessionsFromNetwork(sessionViewModel.getSessions().getValue());
    }

    /**
     * 切换到指定会话，info 为空时新建会话
     * @param info 会话信息
     */
    public final void refreshConversation(SessionData info) {
        // Steps run in order: the shared AI instance is released, the list and input are cleared,
        // and a fresh SseRequest is created before setChatHistory fills in its ids.
        chatLogic.chatState = 1;
        chatLogic.inputView.setInteractiveState(1);
        RalroLixAI.getInstance().release();
        chatLogic.listHelper.showChats(null);
        chatLogic.inputView.resetUIAndState();
        // A new request object ensures no parent message id or session id from the previous
        // conversation carries over.
        chatLogic.request = new SseRequest();
        String question = AIPresetQuestion.getInstance().getSinglePresetQuestion();
        chatLogic.listHelper.questionText.setText(question);
        MmkvManager manager = MmkvManager.getInstance();
        boolean individuation = true;
        try {
            // Defaults to true, and any Throwable from the read also leaves true, which selects
            // the "recommended for you" title.
            individuation = manager.mmkv.decodeBool("individuation", true);
        } catch (Throwable e) {
        }
        String title = individuation ? "可以试试这些问题(为您推荐)" : "可以试试这些问题";
        chatLogic.listHelper.titleText.setText(title);

        // Pending location and file work of the old conversation is cancelled before the new one
        // is set up.
        LocationUtils.cancelLocationRequest();
        chatFileViewModel.clearData();
        // Clearing here stops an earlier loadSessionDetail from delivering into the conversation
        // about to be shown.
        disposeAll(sessionDisposables, globalDisposables);
        // A SessionData without a session id is treated like null and starts a new conversation.
        if(info != null && !TextUtils.isEmpty(info.getChatSessionId())){
            // 历史会话
            session = info;
            Log.d(TAG, "refreshConversation(history) " + session.getChatSessionId()+","+  session.getTitle());
            updateTitle();
            loadSessionDetail();
        }else {
            // 新对话(含手动点击新对话)
            session = new SessionData();
            // The random UUID becomes the session id sent with requests and passed to the mini
            // program, which onNewIntent later checks against.
            session.setChatSessionId(java.util.UUID.randomUUID().toString());
            session.setTitle("新会话");
            newSessionFlag.set(true);
            disposeAll(sessionDisposables, globalDisposables);
            updateTitle();
            setChatHistory(null);
            Log.d(TAG, "refreshConversation(new) " + session.getChatSessionId()+ ","+ session.getTitle());
        }
    }

    /**
     * 清空多个CompositeDisposable
     */
    public static void disposeAll(CompositeDisposable... composites) {
        for (CompositeDisposable cd : composites) {
            if (cd != null && !cd.isDisposed()) {
                cd.clear();
            }
        }
    }


    /**
     * Titles longer than 10 characters are cut to their first 10 plus "...", so a 12-character
     * title shows 10 characters and an ellipsis; an empty or null title shows as empty text.
     */
    public final void updateTitle(){
        String title = session.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "";
            titleView.setText(title);
        } else {
            if (title.length() > 10) {
                title = title.substring(0, 10) + "...";
            }
            titleView.setText(title);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // 从知识库选择的文件
            ArrayList<KnowledgeItem> selectedItems = data != null ? data.getParcelableArrayListExtra("result_selected_items") : null;
            ArrayList<ChatFileItem> files = new ArrayList<>();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (KnowledgeItem knowledgeItem : selectedItems) {
                    ChatFileItem item = new ChatFileItem(knowledgeItem);
                    // The knowledge item's id is used both as the knowledge id and as the row id,
                    // the key the status observer matches rows on.
                    item.setKnowledgeId(knowledgeItem.getId());
                    item.setId(knowledgeItem.getId());
                    files.add(item);
                }
                chatLogic.fileAdapter.addAll(files);
                chatLogic.inputView.updateRecyclerViewState();
                Event.EventBuilder event = new Event.EventBuilder("uploadFile");
                event.putString("uploadMethod", "知识库文件");
                // This Event API takes the value first and the key second.
                event.putInt(files.size(), "filenumber");
                event.send();
            }
        }
    }

    /**
     * With the drawer open, back only closes it; otherwise a task-root page moves the task to the
     * background and stays alive, and any other page returns normally.
     */
    @Override
    public final void onBackPressed() {
        hideKeyboard();
        // 如果抽屉是打开的，则关闭它
        final DrawerLayout drawerLayout = drawerLogic.drawerLayout;
        boolean isOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        if (isOpen) {
           drawerLayout.closeDrawer(GravityCompat.START);
        }

        if(!isOpen){
            if (isTaskRoot()) {
                moveTaskToBack(true);  // 将程序切到后台，而不是finish
            } else {
                super.onBackPressed();  // 正常返回上一个页面
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing handler callbacks stops any showToast retries still queued; active is then
        // cleared for the next instance.
        mainHandler.removeCallbacksAndMessages(null);
        ChatActivity.disposeAll(sessionDisposables, globalDisposables, downloadDisposables, uploadDisposables, deleteDisposables, renameDisposables);
        active = false;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        // Resizes the window for the soft keyboard and reports keyboard changes to
        // ChatStatusBarListener.
        ImmersionBar bar = super.initImmersionBar();
        // 16 = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        bar.keyboardEnable(true, 16);
        ChatStatusBarListener listener = new ChatStatusBarListener(this);
        bar.setOnKeyboardListener(listener);
        return bar;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Created on first resume, then the knowledge count is fetched again on every resume.
        if(knowledgeCountViewModel == null){
            knowledgeCountViewModel = new ViewModelProvider(this).get(KnowledgeCountViewModel.class);
        }
        knowledgeCountViewModel.fetchKnowledgeCount(); // 检查知识库数量
        // 检查是否有待处理的分享
        if (pendingShareResult) {
            pendingShareResult = false;
            showToast("分享成功");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // The mini program's reply arrives as a JSON char array, which Gson parses into
        // WxFileResponse.
        char[] response = intent.getCharArrayExtra(WXEntryActivity.WX_FILE_RESPONSE);
        if(response != null){
            // 微信小程序选择的会话文件
            WxFileResponse wxFileResponse = new Gson().fromJson(new String(response), WxFileResponse.class);
            final String sessionId = wxFileResponse.getSessionid();
            // Files picked for a different conversation are dropped, because the session id sent
            // in openWeChatMiniProgram no longer matches.
            if(!Objects.equals(sessionId, session.getChatSessionId())) {
               // 收到错误参数
               return;
            }
            ArrayList<ChatFileItem> files = new ArrayList<>();
            List<ChatFileItem> items = chatLogic.fileAdapter.getItems();
            // Only the free slots are filled: with a maximum of 10 and 7 files attached, 3 are
            // allowed, so only the first 3 of 5 returned files are kept.
            int maxAllowCount = maxFileCount - items.size();
            for (WxFileResponse.FileObject obj : wxFileResponse.getFiles()) {
                if(files.size() >= maxAllowCount){
                    break;
                }
                String fileName = obj.getName();
                ChatFileItem item = new ChatFileItem(fileName);
                // The mini program returns server-side file ids, so both ids are filled and the
                // status observer can match the row.
                item.setChatFileId(obj.getId()); // 用id上传的文件，id是会话文件id
                item.setId(obj.getId());         // 初始预填会话文件id
                files.add(item);
            }
            chatLogic.fileAdapter.addAll(files);
            chatLogic.inputView.updateRecyclerViewState();
            Event.EventBuilder event = new Event.EventBuilder("uploadFile");
            event.putString("uploadMethod", "微信文件");
            event.putInt(files.size(), "filenumber");
            event.send();
        }else {
            // Without a file response the intent is treated as a link: it is parsed, then shared
            // or opened through handleShareIntent.
            SchemeHelper.parseIntent(intent);
            handleShareIntent(intent);
        }
    }
    /**
     * Set outside this class; onResume shows the "share succeeded" toast for it and resets it.
     */
    public boolean pendingShareResult = false;

    /**
     * Runs on the UI thread; while active is false it re-posts itself every 200 ms, and
     * onDestroy's removeCallbacksAndMessages stops the retries.
     */
    public final void showToast(String msg) {
        runOnUiThread(() -> {
            if(active) {
                // 直接显示
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }else{
                // 稍后显示
                mainHandler.postDelayed(() -> showToast(msg), 200);
            }
        });
    }


    @Override
    public final void onFileReady(KnowledgeItem result, Uri uri) {
        try {
            ChatFileItem item = new ChatFileItem(result);
            item.setFileStatus(KnowledgeItem.FileStatus.UPLOADING);
            this.chatLogic.fileAdapter.add(item);
            this.chatLogic.inputView.updateRecyclerViewState();
            chatFileViewModel.upload(item, getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            // A URI that cannot be opened is rethrown as an unchecked exception instead of being
            // reported to the user.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void openFilePicker() {
        // 计算剩余可上传文件数
        final int maxAllowCount = maxFileCount - this.chatLogic.fileAdapter.getItems().size();
        if(maxAllowCount > 0){
            super.openFilePicker();
        }else{
            Toast.makeText(this, "文件数量已达上限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void handleSelectedFiles(ArrayList<Uri> selectedItems) {
        final int maxAllowCount = maxFileCount - this.chatLogic.fileAdapter.getItems().size();
        // The list is trimmed in place: with a maximum of 10 and 8 attached, 2 slots remain, so of
        // 5 selected items indices 2 to 4 are removed before the event counts them.
        if (selectedItems.size() > maxAllowCount) {
            //超出可导入文件
            selectedItems.subList(maxAllowCount, selectedItems.size()).clear();
            Toast.makeText(this, "文件数量已达上限", Toast.LENGTH_SHORT).show();
        }
        Event.EventBuilder event = new Event.EventBuilder("uploadFile");
        event.putString("uploadMethod", "本地文件");
        event.putInt(selectedItems.size(), "filenumber");
        event.send();
        super.handleSelectedFiles(selectedItems);
    }

    @Override
    public final void openWeChatMiniProgram() {
        // The mini program receives uid, session id and the free slot count in its path, for
        // example maxCount=3, and onNewIntent later checks the session id it echoes back.
        final int currentCount = this.chatLogic.fileAdapter.getItems().size();
        int maxAllowCount = maxFileCount - currentCount;
        if (maxAllowCount > 0) {
            String sessionId = session.getChatSessionId();
            IWXAPI wxApi = WechatUtils.getApi(this);
            // The request is sent only when the WeChat SDK client exists and reports the app as
            // installed.
            if (wxApi != null && wxApi.isWXAppInstalled()) {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID";// 填小程序的 原始ID
                req.path = String.format("/pages/wxFile/wxFile?uid=%s&sessionid=%s&maxCount=%d",
                        MmkvManager.getInstance().getString("uid"),
                        sessionId, maxAllowCount);
                //拉起小程序页面的可带参路径
                req.miniprogramType = 0;
                wxApi.sendReq(req);
            } else {
                Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "文件数量已达上限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_MAIN sends the launch down onCreate's main path; newTask clears the existing task,
     * and the sessionData extra is read by handleShareIntent, where null means a new conversation.
     */
    public static void startChat(Context context, SessionData data, boolean newTask) {
        Intent _intent = new Intent(context, ChatActivity.class);
        if(newTask){
            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        _intent.setAction(Intent.ACTION_MAIN);  // 表示主入口
        _intent.putExtra("sessionData", data);
        context.startActivity(_intent);
    }
}
