/*
 * Shows the references cited by one chat answer in a bottom sheet and opens whichever one the user
 * taps. The static show method first matches the answer's numbered reference spans against its web
 * and knowledge lists, then passes the result and the share flag through the arguments bundle,
 * which onCreate reads back. onCreateView builds the list and registers the download view model's
 * observers before the click listener can trigger a download. A tap on a file opens a local copy
 * or downloads one, which the observer then opens; a chat fetches session detail and then opens
 * the chat screen; a web item opens the web view screen.
 */
package com.ralrolix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.activity.ChatDetailActivity;
import com.ralrolix.ui.activity.X5WebViewActivity;
import com.ralrolix.ui.adapter.ChatKnowledgeListAdapter;
import com.ralrolix.ui.decoration.TopSpaceItemDecoration;
import com.ralrolix.ui.span.ReferenceSpanData;
import com.ralrolix.ui.span.ReferenceSpanGroup;
import com.ralrolix.ui.span.ReferenceSpanType;
import com.ralrolix.utils.FileUtils;
import com.ralrolix.utils.RxLifecycleBinder;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeDownloadViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReferenceBottomSheetDialog extends BottomSheetDialogFragment {
    /**
     * Filled only from the arguments in onCreate; without them it stays null, so instances should
     * come from newInstance.
     */
    private ArrayList<KnowledgeReference> references;
    /**
     * When true, every item except web references is refused with a message in the click listener.
     */
    private boolean shareFlag;
    private static final String ARG_PARAM_REFERENCES = "param_references";
    private static final String ARG_PARAM_SHARE_FLAG = "param_share_flag";

    /**
     * Created anew on each onCreateView; downloads started by downLoadFile report back only
     * through the observers set in initDownloadViewModel.
     */
    private KnowledgeDownloadViewModel mKnowledgeDownloadViewModel;

    /**
     * Holds no result itself: success, error and invalid-code replies arrive through the LiveData
     * observers, so initDownloadViewModel must run before this.
     */
    private void downLoadFile(String id, File file) {
        mKnowledgeDownloadViewModel.downloadFile(id, file, true);
    }

    private void fetchHistoryChatList(Activity activity, KnowledgeReference chatData) {
        // The fragment is handed to RxLifecycleBinder along with the request; a reply string goes
        // to handleSessionResponse and an error goes to showSessionError.
        RxLifecycleBinder.bind(HttpApiService.querySessionDetailRequest(chatData.getChatSessionId()), this,
                jsonString -> handleSessionResponse(chatData, activity, jsonString),
                throwable -> showSessionError(activity, throwable));
    }

    private void initDownloadViewModel(Activity activity) {
        // This fragment is the lifecycle owner for all four observers.
        mKnowledgeDownloadViewModel = KnowledgeDownloadViewModel.create(this, this);

        mKnowledgeDownloadViewModel.getDownloadResult().observe(this, file -> openFile(activity, file));
        mKnowledgeDownloadViewModel.getErrorMessage().observe(this, error -> showDownloadFailure(activity, error));
        mKnowledgeDownloadViewModel.getIsLoading().observe(this, isLoading -> onLoadingChanged(isLoading));

        mKnowledgeDownloadViewModel.getInvalidInfo().observe(this, managerData -> showInvalidInfo(activity, managerData));
    }

    public static ReferenceBottomSheetDialog newInstance(boolean shareFlag, ArrayList<KnowledgeReference> references) {
        ReferenceBottomSheetDialog fragment = new ReferenceBottomSheetDialog();
        Bundle args = new Bundle();
        // The list goes in as a Serializable so that it and the flag come back from getArguments
        // after the fragment is recreated.
        args.putSerializable(ARG_PARAM_REFERENCES, references);
        args.putBoolean(ARG_PARAM_SHARE_FLAG, shareFlag);
        fragment.setArguments(args);
        return fragment;
    }

    //<editor-fold desc="点击引用知识处理" defaultstate="collapsed">
    private void setOnItemClickListener(Activity activity, ChatKnowledgeListAdapter adapter) {
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<KnowledgeReference>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<KnowledgeReference, ?> adapter, @NonNull View view, int position) {
                KnowledgeReference item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // The event is sent before the share check, so refused taps are counted too.
                Event.sendEvent("viewReferenceDetails");
                String type = item.getType();
                String itemId = item.getId();
                String itemName = item.getName();
                //分享出来的关联知识库不支持查看弹窗单独查看
                if (shareFlag && !item.isWebReference()) {
                    UIUtils.showMessage(activity, "分享人的知识库内容暂不支持查看");
                    return;
                }
                if ("file".equals(type)) {
                    // The local copy is looked up by the item's name; a missing or null file leads
                    // to a download into that same target, which the observer opens when it
                    // completes.
                    File targetFile = FileUtils.getLocalFile(activity, itemName);
                    if (targetFile != null && targetFile.exists()) {
                        openFile(activity, targetFile);
                    } else {
                        downloadReferenceFile(ReferenceBottomSheetDialog.this, itemId, targetFile);
                    }
                } else if ("chat".equals(type)) {
                    // Types other than "file", "chat" and "web" match no branch and the tap does
                    // nothing.
                    fetchReferenceChat(ReferenceBottomSheetDialog.this, activity, item);
                } else if ("web".equals(type)) {
                    Intent intent = new Intent(activity, X5WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", item.getName());
                    intent.putExtra("url", item.getWebUrl());
                    startActivity(intent);
                }
            }
        });
    }
    //</editor-fold>


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The cast is unchecked; the stored list is whatever show built through newInstance.
            references = (ArrayList<KnowledgeReference>)arguments.getSerializable(ARG_PARAM_REFERENCES);
            shareFlag = arguments.getBoolean(ARG_PARAM_SHARE_FLAG);
        }
    }

    @Override
    public void dismiss() {

        // The removal is committed in its own transaction before the base dismissal runs; the
        // close button also comes through here.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            // getBehavior sets the sheet's container up when it isn't yet
            BottomSheetBehavior<FrameLayout> behavior = bottomSheetDialog.getBehavior();

            boolean expanded = behavior.isHideable();
        }
        super.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reference_bottom_sheet, container, false);
        // 设置弹窗高度占屏幕的 70%
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7); // 70%
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        view.setLayoutParams(params);
        Context context = getContext();
        FragmentActivity activity = getActivity();

        // Must come before the click listener is attached, so a tap on a file already has a view
        // model to download with.
        initDownloadViewModel(activity);
        RecyclerView rvList = view.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new TopSpaceItemDecoration(UIUtils.dp2px(context, 8.0F)));
        ChatKnowledgeListAdapter adapter = new ChatKnowledgeListAdapter(false);
        setOnItemClickListener(activity, adapter);
        rvList.setAdapter(adapter);

        ArrayList<KnowledgeReference> data = references;

        TextView tvTitle = view.findViewById(R.id.tv_title);
        // The count is the number of resolved references, which can be lower than the number of
        // spans in the answer.
        tvTitle.setText(String.format("引用内容（%d）", data.size()));
        adapter.submitList(data);

        //<editor-fold desc="关闭弹窗" defaultstate="collapsed">
        View ibClose = view.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //</editor-fold>

        return view;
    }

    // 设置外层容器背景
    @Override
    public void onStart() {
        super.onStart();
        try {
            // The parent of the inflated view is the sheet container whose default background is
            // replaced; any failure here, such as a null view, is printed and startup continues.
            View bottomSheet = (View) getView().getParent();
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(R.drawable.shape_bottom_sheet_bg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //<editor-fold desc="KnowledgeDownloadViewModel" defaultstate="collapsed">
    public static void onLoadingChanged(Boolean isLoading) {
        // 加载状态不做处理
    }

    private static void openFile(Activity activity, File targetFile) {
        FileUtils.openFile(activity, targetFile);
    }

    private static void showDownloadFailure(Activity activity, String error) {
        Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
    }

    public static void showInvalidInfo(Activity activity, InvalidResponseData managerData) {
        int code = managerData.getCode();
        // Both of these codes show the server message and also go to handleInvalidCode; every
        // other code only shows the message.
        if (code == 4001 || code == 4002) {
            UIUtils.showMessage(activity, managerData.getMsg());
            UIUtils.handleInvalidCode(activity);
        } else {
            UIUtils.showMessage(activity, managerData.getMsg());
        }
    }
    //</editor-fold>

    //<editor-fold desc="相关静态方法" defaultstate="collapsed">
    public static void show(FragmentActivity activity, ChatDataDetail chatData, ReferenceSpanGroup spanGroup) {
        // Example: four spans of which three resolve show a dialog with three items plus the
        // partial warning; zero resolved shows only the first toast and no dialog.
        ArrayList<KnowledgeReference> references = mixKnowledgeReference(chatData, spanGroup);
        int referenceSize = references.size();
        if (referenceSize == 0) {
            Toast.makeText(activity, "引用异常内容不展示", Toast.LENGTH_SHORT).show();
            return;
        }
        if (referenceSize != spanGroup.spans.size()) {
            Toast.makeText(activity, "部分异常引用内容不展示", Toast.LENGTH_SHORT).show();
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The share flag comes from the chat answer, so references in a shared answer open only
        // web items.
        ReferenceBottomSheetDialog referenceBottomSheetDialog = ReferenceBottomSheetDialog.newInstance(chatData.isShareCreate(), references);
        referenceBottomSheetDialog.show(fragmentManager, "ReferenceBottomSheetDialog");
        Event.EventBuilder ido = new Event.EventBuilder("viewReferenceSummary");
        // The event records the count that was actually shown, not the number of spans.
        ido.putString("referenceCount", String.valueOf(referenceSize));
        ido.send();
    }

    private static void handleSessionResponse(KnowledgeReference chatData, Activity activity, String jsonString) {
        try {
            JSONObject data = new JSONObject(jsonString);
            // A missing code reads as -1 and falls to the final branch, which shows "msg" or the
            // fallback text.
            int code = data.optInt("code", -1);
            if (code == 0) {
                // The session is built from the tapped reference: its session id, its name as the
                // title and its id as the knowledge id.
                SessionData sessionInfo = new SessionData();
                sessionInfo.setChatSessionId(chatData.getChatSessionId());
                sessionInfo.setTitle(chatData.getName());//就是跳转时的title
                sessionInfo.setKnowledgeId(chatData.getId());//知识库id
                ChatDetailActivity.start(activity, sessionInfo);
            } else if (code == 4001 || code == 4002) {
                UIUtils.showMessage(activity, data.optString("msg", "获取会话异常"));
                UIUtils.handleInvalidCode(activity);
            } else {
                UIUtils.showMessage(activity, data.optString("msg", "获取会话异常"));
            }
        } catch (Throwable ignored) {
            UIUtils.showMessage(activity, "获取会话异常");
        }
    }

    private static void showSessionError(Activity activity, Throwable throwable) {
        // The message shown is the throwable's own, which can be null.
        UIUtils.showMessage(activity, throwable.getMessage());
    }

    //</editor-fold>

    private static ArrayList<KnowledgeReference> mixKnowledgeReference(ChatDataDetail chatData, ReferenceSpanGroup spanGroup) {
        ArrayList<ReferenceSpanData> spans = spanGroup.spans;
        ArrayList<KnowledgeReference> references = new ArrayList<>();
        List<KnowledgeReference> knowledgeReferences = chatData.getKnowledgeReferences();
        List<ReferenceData> webArray = chatData.getReferences();
        int knowSize = knowledgeReferences == null ? 0 : knowledgeReferences.size();
        int webSize = webArray == null ? 0 : webArray.size();
        // With both lists empty the result is empty even when spans exist, which makes show
        // display only its error toast.
        if (knowSize == 0 && webSize == 0) {
            return references;
        }
        for (ReferenceSpanData spanData : spans) {
            ReferenceSpanType type = spanData.type;
            int no = spanData.number;
            int index = no - 1;
            // A failure on one span is printed and the loop moves on to the next.
            try {
                // 3 为联网引用，2 为知识库引用
                if (type.value == 3) {
                    if (index >= 0 && index < webSize) {
                        ReferenceData data = webArray.get(index);
                        // Web references are built as new objects; createTime and publishTime both
                        // take the publish time.
                        KnowledgeReference reference = new KnowledgeReference();
                        reference.setCreateTime(data.getPublishTime());
                        reference.setId(data.getKnowledgeId());
                        reference.setName(data.getTitle());
                        reference.setType("web");
                        reference.setFileType("web");
                        reference.setWebUrl(data.getUrl());
                        reference.setNo(no);
                        reference.setSummary(data.getSummary());
                        reference.setWebReference(true);
                        reference.setPublishTime(data.getPublishTime());
                        reference.setIconName(data.getSiteName());
                        reference.setIconUrl(data.getIconUrl());
                        references.add(reference);
                    }
                } else if (type.value == 2) {
                    if (index >= 0 && index < knowSize) {
                        // Knowledge references are the chat answer's own objects, so setting the
                        // number and web flag here changes them inside chatData as well.
                        KnowledgeReference reference = knowledgeReferences.get(index);
                        reference.setNo(no);
                        reference.setWebReference(false);
                        references.add(reference);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return references;
    }

    /**
     * Forwards to the private instance method; the click listener calls it with the dialog
     * instance itself.
     */
    public static void downloadReferenceFile(ReferenceBottomSheetDialog dialog, String id, File targetFile) {
        dialog.downLoadFile(id, targetFile);
    }

    /**
     * Same forwarding as downloadReferenceFile, for chat references.
     */
    public static void fetchReferenceChat(ReferenceBottomSheetDialog dialog, Activity activity, KnowledgeReference chatData) {
        dialog.fetchHistoryChatList(activity, chatData);
    }

}
