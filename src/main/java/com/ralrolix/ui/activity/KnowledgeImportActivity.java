/*
 * Shows the user's knowledge-base list with type tabs, paged loading, a batch selection mode for
 * deleting, and an upload panel for files picked on the device or handed in from outside. initData
 * wires the views to two view models. KnowledgeViewModel supplies the list, upload rows, polled
 * file status and errors through observed LiveData, and KnowledgeDownloadViewModel reports
 * downloads. The chosen type lives in viewModel.currentType: tabs set it before asking for a
 * reload, and the empty view, the delete label and the delete dialog all read it. selectionMode is
 * read by the item click listener, back handling and onClick.
 */
package com.ralrolix.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.adapter.KnowledgeAdapterNew;
import com.ralrolix.ui.decoration.SpaceItemDecoration;
import com.ralrolix.ui.widget.CustomInputDialog;
import com.ralrolix.ui.widget.UploadPanelView;
import com.ralrolix.utils.SchemeHelper;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.utils.Utils;
import com.ralrolix.viewModel.KnowledgeDownloadViewModel;
import com.ralrolix.viewModel.KnowledgeViewModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KnowledgeImportActivity extends FileActivity implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Class.toString() adds a "class " prefix, so the tag reads "ralrolix_class
     * com.ralrolix.ui.activity.KnowledgeImportActivity".
     */
    public final String TAG = "ralrolix_" + KnowledgeImportActivity.class.toString();

    public KnowledgeViewModel viewModel;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public KnowledgeAdapterNew knowledgeAdapter;
    public LinearLayout batchActionBar, deleteLayout;
    public TextView cancelText, deleteText;
    public View bottomDivider;
    /**
     * Changed only by setSelectionMode, which also sets the adapter's selectMode, the batch action
     * bar and the upload panel so they agree with it.
     */
    public boolean selectionMode = false;
    public KnowledgeDownloadViewModel downloadViewModel;
    public UploadPanelView uploadPanel;
    public View dimBackground;
    // 空展位图
    public LinearLayout emptyLayout, importFileLayout, importWechatLayout;
    public TextView importFileText, importWechatText, emptyTitle, emptyMessage;
    public ImageView importFileIcon, importWechatIcon, emptyIcon, emptyActionIcon;
    // 加载
    public LinearLayout loadingLayout;

    public static void start(Context context) {
        context.startActivity(new Intent(context, KnowledgeImportActivity.class));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_import);
        initImmersionBar().init();
        initData();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Hides the upload panel if it is still up when the screen goes away.
        if (uploadPanel != null && uploadPanel.isShowing()) {
            uploadPanel.hide();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching a running instance may bring a new pending Uri, so it is consumed
        // here as well as at the end of initData.
        consumeSchemeUri();
    }

    @Override
    public final void onResume() {
        // onResume also follows onCreate, so this is where the first list load is asked for;
        // initData only sets up views and observers.
        super.onResume();
        // Every return to the screen reloads the current type from page 1 with an empty key.
        viewModel.listFilesRequest("");
    }

    @Override
    public final int getLayoutId() {
        throw null;
    }

    @Override
    public final void initData() {
        viewModel = new ViewModelProvider(this).get(KnowledgeViewModel.class);
        // Hands this activity to the view model as its lifecycle owner.
        viewModel.setLifecycleOwner(this);
        // 初始化上传面板
        uploadPanel = findViewById(R.id.upload_panel);
        dimBackground = findViewById(R.id.bg_dim);
        if (uploadPanel != null) {
            uploadPanel.setVisibility(View.VISIBLE);
            uploadPanel.setBackgroundDim(dimBackground);
        }
        // Removing a row from the panel cancels that file's upload by its id.
        uploadPanel.setOnRemoveClickListener(fileId -> {
            viewModel.cancelUpload(fileId);
        });
        // Closing the panel empties the view model's uploading list.
        uploadPanel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewModel.cleanUploadingFile();
            }
        });
        uploadPanel.hide();
        // 观察上传文件列表
        viewModel.getUploadingFiles().observe(this, list -> {
            // A non-empty list refreshes the panel's rows. A null or empty list removes the panel
            // from the layout.
            if (list != null && !list.isEmpty()) {
                uploadPanel.submitList(list);
            } else {
                uploadPanel.setVisibility(View.GONE);
            }
        });
        // 页面
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar keeps its navigation button but shows no title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // 全文搜索
        findViewById(R.id.iv_search).setOnClickListener(this);
        // 导入本地文件 Import local files
        findViewById(R.id.ll_import_local).setOnClickListener(this);
        // 导入微信文件 Import WeChat files
        findViewById(R.id.ll_import_wechat).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        emptyLayout = findViewById(R.id.ll_empty);
        importFileLayout = findViewById(R.id.ll_empty_import_file);
        importWechatLayout = findViewById(R.id.ll_empty_import_wechat);
        batchActionBar = findViewById(R.id.ll_batch_action);
        bottomDivider = findViewById(R.id.bottom_divider);
        deleteLayout = findViewById(R.id.ll_delete);
        deleteText = findViewById(R.id.tv_delete);
        cancelText = findViewById(R.id.tv_cancel);
        importFileIcon = findViewById(R.id.iv_import_file);
        importWechatIcon = findViewById(R.id.iv_import_wechat);
        importFileText = findViewById(R.id.tv_import_file);
        importWechatText = findViewById(R.id.tv_import_wechat);
        emptyTitle = findViewById(R.id.tv_empty_title);
        emptyMessage = findViewById(R.id.tv_empty_message);
        emptyIcon = findViewById(R.id.iv_empty);
        emptyActionIcon = findViewById(R.id.iv_import);
        loadingLayout = findViewById(R.id.ll_loading);
        // 取消
        cancelText.setOnClickListener(this);
        // 删除
        deleteLayout.setOnClickListener(this);
        // 列表
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Puts 8 dp of space between rows, converted to pixels for this screen.
        recyclerView.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(this, 8.0F)));
        knowledgeAdapter = new KnowledgeAdapterNew();
        recyclerView.setAdapter(knowledgeAdapter);
        // 列表项点击
        knowledgeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<KnowledgeItem>() {
            @Override
            public void onClick(BaseQuickAdapter<KnowledgeItem, ?> adapter, View view, int position) {
                // A tap on a web item opens it in WebViewActivity with its web url. Any
                // other type flips its selection only while selection mode is on.
                KnowledgeItem item = adapter.getItem(position);
                if (item.getType().equals("web")) {
                    Intent intent = new Intent(KnowledgeImportActivity.this, WebViewActivity.class);
                    intent.putExtra("url", item.getWebUrl());
                    intent.putExtra("title", item.getName());
                    startActivity(intent);
                } else if (selectionMode) {
                    item.setSelected(!item.isSelected());
                    adapter.notifyItemChanged(position);
                    updateDeleteText();
                }
            }
        });
        // 编辑按钮进入选择模式
        knowledgeAdapter.addOnItemChildClickListener(R.id.iv_edit, (adapter, view, position) -> setSelectionMode(true));

        // Reads back the listener set just above before the next call replaces it. The wrapper can
        // then still reach the path that opens web items.
        BaseQuickAdapter.OnItemClickListener<KnowledgeItem> openListener = knowledgeAdapter.getOnItemClickListener();
        // Here the flip happens only in selection mode, and the whole list is redrawn instead of a
        // single row. Outside selection mode the tap goes to the listener above.
        knowledgeAdapter.setOnItemClickListener((adapter1, view, position) -> {
            KnowledgeItem item = adapter1.getItem(position);
            if (selectionMode) {
                item.setSelected(!item.isSelected());
                adapter1.notifyDataSetChanged(); // Force full refresh
                updateDeleteText();
            } else {
                openListener.onClick(adapter1, view, position);
            }
        });

        // 初始显示空状态
        showState(false, false);

        // 类型标签切换
        TextView tab1 = findViewById(R.id.tab_all); // type: ""
        TextView tab2 = findViewById(R.id.tab_chat); // type: "chat"
        TextView tab3 = findViewById(R.id.tab_web); // type: "web"
        TextView tab4 = findViewById(R.id.tab_file); // type: "file"

        // Default selected state
        updateTabSelection(0);

        // Each tab sets its highlight index, stores its type in currentType and then reloads, so
        // the new type is in place before the request. The currentType observer further down
        // redraws the empty view. Index and type pair up as 0 with "", 1 with chat, 2 with web and
        // 3 with file.
        tab1.setOnClickListener(v -> {
            updateTabSelection(0);
            viewModel.currentType.setValue("");
            viewModel.listFilesRequest("");
        });
        tab2.setOnClickListener(v -> {
            updateTabSelection(1);
            viewModel.currentType.setValue("chat");
            viewModel.listFilesRequest("");
        });
        tab3.setOnClickListener(v -> {
            updateTabSelection(2);
            viewModel.currentType.setValue("web");
            viewModel.listFilesRequest("");
        });
        tab4.setOnClickListener(v -> {
            updateTabSelection(3);
            viewModel.currentType.setValue("file");
            viewModel.listFilesRequest("");
        });

        // 返回按钮
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // 添加滚动监听器，实现上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked.
                if (dy > 0) { // 向下滚动
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // Loading starts within 10 rows of the end. With 8 rows laid out from
                        // position 30 of 45 loaded, 8 + 30 = 38 ≥ 45 − 10 = 35, so loadMore runs
                        // if canLoadMore allows it. A first position of -1, meaning no row is laid
                        // out, is skipped.
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // 检查是否需要加载更多
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 10) { // 提前10项开始加载
                            if (firstVisibleItemPosition >= 0) {
                                // 触发加载更多
                                if (viewModel.canLoadMore()) {
                                    viewModel.loadMore();
                                }
                            }
                        }
                    }
                }
            }
        });

        // 初始化下载ViewModel
        downloadViewModel = KnowledgeDownloadViewModel.create(this);

        // 观察下载结果
        downloadViewModel.getDownloadResult().observe(this, result -> {
            // A finished download refreshes the list with an empty key so new entries appear.
            Toast.makeText(this, "知识库内容下载完成", Toast.LENGTH_SHORT).show();
            // 刷新列表，显示新增的文件
            viewModel.listFilesRequest("");
        });

        // 观察下载错误信息
        downloadViewModel.getErrorMessage().observe(this, error -> {
            // A null message shows no toast.
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        });

        // 观察下载状态
        downloadViewModel.getIsLoading().observe(this, isLoading -> {
            // 可以在这里显示/隐藏加载指示器
        });

        // Download failures are shown with their reason, and upload failures from the list view
        // model are shown below.
        downloadViewModel.getInvalidInfo().observe(this, reason -> {
            // 统一处理下载失败原因
            Toast.makeText(this, "下载失败：" + reason, Toast.LENGTH_SHORT).show();
        });

        viewModel.getInvalidInfo().observe(this, reason -> {
            // 统一处理上传失败原因
            Toast.makeText(this, "上传失败：" + reason, Toast.LENGTH_SHORT).show();
        });

        // 监听files变化并更新UI
        viewModel.getFiles().observe(this, list -> {
            if (list != null) {
                // A non-empty list passes true, which shows the RecyclerView and hides the empty
                // and loading views. An empty list passes false twice, which fills in the empty
                // view for the current type and shows it. A null value changes nothing, and the
                // adapter gets the list either way.
                KnowledgeImportActivity.this.showState(!list.isEmpty(), false);

                // 更新UI
                knowledgeAdapter.submitList(list);
            }
        });

        // 监听错误变化
        viewModel.getError().observe(this, error -> {
            // Null or empty error strings are ignored.
            if (error != null && !error.isEmpty()) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        });

        // 监听文件状态轮询结果：把服务端状态写回列表项
        viewModel.getFileStatusResult().observe(this, statusResult -> {
            if (statusResult != null) {
                // In each pair, first is a row in the list and second is the polled record for it.
                // Only the status is copied onto the row, and a null second leaves that row as it
                // is. One full redraw follows the whole batch.
                for (Pair<KnowledgeItem, KnowledgeItem> pair : statusResult) {
                    if (pair.second != null) {
                        pair.first.setFileStatus(pair.second.getFileStatus());
                    }
                }
                knowledgeAdapter.notifyDataSetChanged();
            }
        });

        // 观察当前选中的类型，更新空状态
        viewModel.currentType.observe(this, type -> {
            // Switching type changes the empty view's icon, text and import actions.
            updateEmptyState();
        });

        // 初始化空状态显示
        updateEmptyState();

        // 消费外部传入的 Uri
        consumeSchemeUri();
    }

    /**
     * 消费通过 SchemeHelper 收到的 Uri，并传给 FileActivity 逻辑处理。
     */
    public final void consumeSchemeUri() {
        Log.d("SchemeHelper", "consumeUri: " + SchemeHelper.pendingUri);
        // The static pending Uri is read and cleared at once, so a Uri is imported only once even
        // though both onCreate and onNewIntent call this.
        Uri fileUri = SchemeHelper.pendingUri;
        SchemeHelper.pendingUri = null;
        if (fileUri != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A Uri over the size limit is not added and a toast names the limit in whole
            // megabytes. Integer division truncates, so 20971520 bytes shows 20M.
            // handleSelectedFiles is still called, then with an empty list.
            if (isWithinSizeLimit(fileUri)) {
                uris.add(fileUri);
            } else {
                Toast.makeText(KnowledgeImportActivity.this, "仅支持导入" + maxFileSize / 1024 / 1024 + "M以内的文件", Toast.LENGTH_SHORT).show();
            }
            Log.d(TAG, "Selected files: " + "单选 " + uris.size());
            handleSelectedFiles(uris);
        }
    }

    @Override
    public final void onFileReady(KnowledgeItem item, Uri uri) {
        // The item is marked uploading before it reaches the uploading list, so the panel first
        // shows it in that state.
        item.setFileStatus(KnowledgeItem.FileStatus.UPLOADING);

        // 如果有已完成的记录就需要先清空数据
        if (uploadPanel.isShowing() && uploadPanel.isCompleted()) {
            viewModel.cleanUploadingFile();
        }
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // The item is added to the list only after the stream opens. The panel's row for it
            // therefore exists before the upload starts.
            viewModel.addUploadingFile(item);
            // The stream is handed to the view model, and this method does not close it. If
            // opening fails, the item is not added to the uploading list and a message is shown.
            viewModel.uploadStream(item, inputStream);
        } catch (Exception e) {
            Log.e(TAG, "onFileUpload: ", e);
            Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void handleSelectedFiles(ArrayList<Uri> uris) {
        super.handleSelectedFiles(uris);
        // 记录选中的文件数量
        Event.EventBuilder event = new Event.EventBuilder("ImportLocalFile");
        // Logs the number of Uris handed in, which is 0 when an external file was over the size
        // limit.
        event.putInt(uris.size(), "filenumber");
        event.send();
    }

    @Override
    public final void initView() {
        throw null;
    }

    /**
     * Scans the adapter's current items on every call, so a count taken right after a flip is
     * current. Order follows the list.
     */
    public final ArrayList<KnowledgeItem> getSelectedItems() {
        // 过滤获取选中的项目
        ArrayList<KnowledgeItem> selectedItems = new ArrayList<>();
        for (KnowledgeItem item : knowledgeAdapter.getItems()) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * The tabs are looked up again on each call, and only the one at the given index is marked. An
     * index outside 0 to 3 clears all four.
     */
    public final void updateTabSelection(int position) {
        TextView tab1 = findViewById(R.id.tab_all);
        TextView tab2 = findViewById(R.id.tab_chat);
        TextView tab3 = findViewById(R.id.tab_web);
        TextView tab4 = findViewById(R.id.tab_file);

        tab1.setSelected(position == 0);
        tab2.setSelected(position == 1);
        tab3.setSelected(position == 2);
        tab4.setSelected(position == 3);
    }

    public final void updateDeleteText() {
        // Only chat items get the "remove" wording, and the other types and an empty or null type
        // get "delete". For example, chat with 3 rows ticked gives 移出所选项（3).
        String type = viewModel.currentType.getValue();
        String deleteLabel = "删除所选项";
        if (type == null || type.isEmpty()) {
            deleteLabel = "删除所选项";
        } else {
            switch (type) {
                case "web":
                    deleteLabel = "删除所选项";
                    break;
                case "chat":
                    deleteLabel = "移出所选项";
                    break;
                case "file":
                    deleteLabel = "删除所选项";
                    break;
                default:
                    // For a type outside the known ones the label is left as it was.
                    return;
            }
        }
        deleteText.setText(deleteLabel + "（" + getSelectedItems().size() + ")");
    }

    public final void updateEmptyState() {
        // Every optional part of the empty view is hidden first, so each case below turns on only
        // what it needs. The title stays hidden in every case.
        emptyIcon.setVisibility(View.GONE);
        emptyActionIcon.setVisibility(View.GONE);
        importFileLayout.setVisibility(View.GONE);
        importWechatLayout.setVisibility(View.GONE);
        emptyTitle.setVisibility(View.GONE);

        String type = viewModel.currentType.getValue();
        String emptyText = "你的个人知识库中暂无内容";

        // The all type "" and file share the two import actions. The two import actions open the
        // file picker and the WeChat guide. Web and chat show an icon and a hint pointing to where
        // such items are added. Any other type leaves everything hidden.
        switch (type) {
            case "file":
            case "":
                emptyActionIcon.setVisibility(View.VISIBLE);
                importFileLayout.setVisibility(View.VISIBLE);
                importWechatLayout.setVisibility(View.VISIBLE);

                // 导入本地文件
                importFileText.setText("导入本地文件");
                importFileIcon.setImageResource(R.drawable.icon_back_black);
                importFileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFilePicker();
                    }
                });

                // 导入微信文件
                importWechatText.setText("导入微信文件");
                importWechatIcon.setImageResource(R.drawable.icon_import_wechat);
                importWechatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showWeChatImportGuide();
                    }
                });

                emptyMessage.setText("你的个人知识库中暂无内容");
                emptyTitle.setVisibility(View.GONE);
                break;
            case "web":
                emptyIcon.setImageResource(R.mipmap.img_empty_web); // Web icon
                emptyIcon.setVisibility(View.VISIBLE);
                emptyText = "暂无网页信息\n请在「对话」引用的网页中添加";
                emptyMessage.setText(emptyText);
                break;
            case "chat":
                emptyIcon.setVisibility(View.VISIBLE);
                emptyIcon.setImageResource(R.mipmap.img_empty_chat); // Chat icon
                emptyText = "暂无对话记录\n请在「对话列表」中添加";
                emptyMessage.setText(emptyText);
                break;
            default:
                importFileLayout.setVisibility(View.GONE);
                importWechatLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The first flag shows the list. Otherwise the second flag shows the loading view. With both
     * false, the empty view is refilled for the current type and shown.
     */
    public final void showState(boolean loading, boolean empty) {
        if (loading) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        } else if (empty) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            updateEmptyState();
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Entering selection mode hides the upload panel and shows the batch action bar. Leaving it
     * clears every row's flag, so the next selection starts from nothing. The delete label and all
     * rows are redrawn in both cases.
     */
    public final void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (enabled) {
            if (uploadPanel.isShowing()) {
                // INVISIBLE hides the panel but keeps its place in the layout, and only a panel
                // that is showing is hidden.
                uploadPanel.setVisibility(View.INVISIBLE);
            }
            knowledgeAdapter.selectMode = true;
            // 显示底部操作栏
            batchActionBar.setVisibility(View.VISIBLE);
        } else {
            // The panel comes back when it still holds rows.
            if (uploadPanel.getItems() != 0) {
                uploadPanel.setVisibility(View.VISIBLE);
            }
            for (KnowledgeItem item : knowledgeAdapter.getItems()) {
                item.setSelected(false);
            }
            knowledgeAdapter.selectMode = false;
            batchActionBar.setVisibility(View.GONE);
        }
        updateDeleteText();
        knowledgeAdapter.notifyDataSetChanged();
    }


    @Override
    public final void onBackPressed() {
        // Back first leaves selection mode, and a second back closes the screen.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // 选择模式下的UI变化
        if (v.getId() == R.id.ll_delete) {
            // Taken before setSelectionMode(false) below clears the selection flags. The list
            // keeps the same item objects, so confirming later still deletes them.
            ArrayList<KnowledgeItem> selectedItems = getSelectedItems();
            CustomInputDialog dialog = new CustomInputDialog(KnowledgeImportActivity.this);
            String title = "确认删除";
            String text = "删除后将无法恢复，是否确认";
            // The title follows the current type, and chat also gets text saying the items can be
            // added again from the conversation list.
            switch (viewModel.currentType.getValue()) {
                case "file":
                    title = "删除文件";
                    break;
                case "web":
                    title = "删除网页";
                    break;
                case "chat":
                    title = "移出对话";
                    text = "是否确认，移出后还可在对话列表中重新添加至知识库";
                    break;
                case "":
                    break;
            }
            dialog.setTitle(title)
                    .setMode(1)
                    .setContent(text)
                    .setCancelText("取消")
                    .setConfirmText("确认")
                    .setOnDialogClickListener(new CustomInputDialog.OnDialogClickListener() {
                        @Override
                        public void onCancelClick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirmClick(String inputText) {
                            // 调用 ViewModel 删除所选项
                            viewModel.delete(selectedItems);

                            Map<String, String> typeMap = new HashMap<>();
                            typeMap.put("file", "文件");
                            typeMap.put("chat", "对话");
                            typeMap.put("web", "网页");

                            Set<String> uniqueTypes = new HashSet<>();
                            StringBuilder typeDesc = new StringBuilder();

                            // Builds a comma list of type names, each type once, in order of first
                            // appearance. Selected file, web, file gives 文件,网页. Types missing from
                            // the map are left out.
                            for (KnowledgeItem item : selectedItems) {
                                String type = item.getType();
                                String desc = typeMap.get(type);
                                if (desc != null && uniqueTypes.add(type)) {
                                    if (typeDesc.length() > 0) {
                                        typeDesc.append(",");
                                    }
                                    typeDesc.append(desc);
                                }
                            }
                            String typeStr = typeDesc.toString();
                            Event.EventBuilder event = new Event.EventBuilder("batchDeleteKnowledge");
                            event.putString("type", Utils.getUid());
                            event.putString("fileTypes", typeStr);
                            event.send();
                            // 关闭对话框
                            dialog.dismiss();
                        }
                    })
                    .show();
            // 还原选择模式
            setSelectionMode(false);
        } else if (v.getId() == R.id.tv_cancel) {
            setSelectionMode(false);
        }
        // 选择模式外的UI变化
        if (selectionMode) {
            return;
        }
        // These run only outside selection mode. After a delete or cancel has just left the mode,
        // none of these ids match, and while selecting, taps on search and import do nothing.
        if (v.getId() == R.id.iv_search) {
            startActivity(new Intent(KnowledgeImportActivity.this, KnowledgeSearchActivity.class));
        }
        if (v.getId() == R.id.ll_import_local) {
            new Event.EventBuilder("clickImportLocalFile").send();
            openFilePicker();
        }
        if (v.getId() == R.id.ll_import_wechat) {
            new Event.EventBuilder("clickImportWechatFile").send();
            showWeChatImportGuide();
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            throw null;
        }
    }
}
