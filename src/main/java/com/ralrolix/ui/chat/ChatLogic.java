/*
 * Coordinates the chat screen: the constructor wires the voice engine listener, the attached-file
 * list and the input view callback, then registers this object as a lifecycle observer. A typed or
 * spoken question goes through sendQuestion, which checks the input, the busy state, the network
 * and any attached files; startNewTurn then appends a question item and an answer item, and
 * sendRequestToAi passes the built request to RalroLixAI. Stream packets come back through
 * handleResponse, which updates the answer item at the end of the list. All of these steps share
 * the mutable request and chatState fields, and they rely on the AI answer being the last list
 * item.
 */
package com.ralrolix.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.ai.RalroLixAI;
import com.ralrolix.log.Event;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.net.ActionCallback;
import com.ralrolix.sse.SseRequest;
import com.ralrolix.sse.SseResponse;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.KnowledgeImportActivity;
import com.ralrolix.ui.adapter.ChatAdapter2;
import com.ralrolix.ui.adapter.ChatFileAdapter;
import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;
import com.ralrolix.ui.utils.LocationUtils;
import com.ralrolix.ui.utils.PermissionRationale;
import com.ralrolix.ui.widget.ChatInputMixView;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.ui.widget.CustomInputDialog;
import com.ralrolix.ui.widget.CustomPopupMenu;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.voice.VoiceEngine;
import com.ralrolix.voice.VoiceError;
import com.ralrolix.voice.VoiceText;
import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.request.PermissionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 业务编排器：
 * 职责：协调 SSE 网络请求与 UI 组件。
 */
public class ChatLogic implements LifecycleEventObserver {

    /**
     * Owning screen; every toast, dialog, keyboard and permission call goes through it, and
     * isActivityAlive checks it before late callbacks touch the UI.
     */
    public final ChatActivity activity;
    /**
     * Owns the chat adapter, empty view and layout manager; the last adapter item is treated as
     * the answer currently being streamed.
     */
    public final ChatListHelper listHelper;
    public final ChatInputMixView inputView;
    /**
     * Files attached to the next question; its item count alone decides whether search or
     * personal-data mode may be switched on.
     */
    public final ChatFileAdapter fileAdapter;
    /**
     * 当前待发送的请求配置：发送前进行合法性校验，校验通过后交给 RalroLixAI 引擎执行。
     */
    public SseRequest request;
    /**
     * Interaction state passed to inputView.setInteractiveState: 1 is the only value isAiBusy
     * treats as free, startNewTurn sets 2 before a request, and a streaming packet (responseState
     * 1) sets 3.
     */
    public int chatState = 1;

    /**
     * Order matters: inputView must be found before the adapter and callback are attached to it,
     * the voice engine is initialised before its listener is set, and the lifecycle observer is
     * registered last.
     */
    public ChatLogic(ChatActivity activity) {
        this.activity = activity;
        //输入域
        inputView = activity.findViewById(R.id.input_mix_view);
        fileAdapter = new ChatFileAdapter(true);
        //对话域
        listHelper = new ChatListHelper(activity, this);
        //预加载语音模块
        VoiceEngine.getInstance().init(activity.getApplication());
        //设定语音组件的输出监听器
        VoiceEngine.getInstance().setOnVoiceTextListener(new VoiceEngine.OnVoiceTextListener() {

            @Override
            public void onVoiceError(VoiceError error) {
                // Voice results can arrive after the screen is finishing or destroyed; dropping
                // them here keeps runOnUiThread from posting work to a dead activity.
                if(!isActivityAlive()) {
                    return;
                }
                Log.e("ChatInputLogic", "onVoiceError: " + error);
                // Errors are handed to UiTask with code 0 on the UI thread; handleResponse uses
                // the same task with code 1 after an answer ends.
                activity.runOnUiThread(new UiTask(ChatLogic.this, 0));
            }

            @Override
            public void onVoiceText(VoiceText voiceText) {
                if(!isActivityAlive()) {
                    return;
                }
                //推送任务运行UI线程
                String content = voiceText.getVoiceText();
                // Recognised speech enters the normal send path through SendTask with source 0;
                // typed text uses source 1 in onSendStart.
                activity.runOnUiThread(new SendTask(ChatLogic.this, content, 0));
            }

            @Override
            public void onVoiceVolumeChanged(float volume) {
                if(!isActivityAlive()) {
                    return;
                }
                activity.runOnUiThread(() -> inputView.changeVoiceVolume(volume));
            }
        });


        // 关键：告诉输入框，去这个仓库拿数据来显示
        inputView.setChatFileAdapter(fileAdapter);

        fileAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<ChatFileItem>() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // getItem can yield null, so a click on a stale position does nothing.
                ChatFileItem item = (ChatFileItem) adapter.getItem(position);
                if (item != null) {
                    Log.d("ralrolix_", "id = " + item.getChatFileId() + " ,  " + item.getName());
                    //根据id调用文件下载
                    boolean isKnowledge = false;
                    String fileId = null;

                    // 优先使用知识库文件id
                    if (item.getKnowledgeId() != null && !TextUtils.isEmpty(item.getKnowledgeId())) {
                        isKnowledge = true;
                        fileId = item.getKnowledgeId();
                    } else {
                        fileId = item.getChatFileId();
                        isKnowledge = false;
                    }

                    activity.downloadKnowledgeFile(fileId, item.getName(), isKnowledge);

                }
            }
        });

        // 向 MixView 注册一个回调接口，处理所有需要向上传递到 Activity 的交互动作，让 MixView 的代码保持纯粹，只管 UI 的绘制和触摸拦截。
        inputView.setCallback(new ChatInputMixView.Callback() {

            @Override
            public void hideKeyboard() {
                activity.hideKeyboard();
            }

            @Override
            public void onAIModelChanged(boolean thinkingEnabled, boolean searchEnabled, boolean knowledgeEnabled) {
                // The mode flags live only on request and are read later by sendQuestion; if
                // request is still null, the toggle is not recorded.
                if (request != null) {
                    request.setThinkingEnabled(thinkingEnabled);
                    request.setSearchEnabled(searchEnabled);
                    request.setKnowledgeEnabled(knowledgeEnabled);
                }
            }

            /**
             * 切换模式时的预检查
             */
            @Override
            public boolean onPreCheckKnowledgeCondition(boolean currentState) {
                // currentState false means the user is switching the mode on. Switching it off
                // skips both checks and always returns true.
                boolean proceed = true;
                //如果是准备开启，检查知识库是否有内容
                if (!currentState) {
                    MmkvManager mmkvManager = MmkvManager.getInstance();
                    int contentCount = 0;
                    try {
                        // If the store read throws, contentCount stays 0, so the empty-knowledge
                        // dialog is shown.
                        contentCount = mmkvManager.knowledgeStore.getCount();
                    } catch (Throwable e) {
                        // 读取失败时按无内容处理
                    }
                    boolean hasFile = contentCount > 0;
                    if (hasFile) {
                        proceed = true; // 检查通过，UI 会自动按照现状变成选中状态
                    }else {
                        proceed = false;
                        // 弹出对话框
                        CustomInputDialog dialog = new CustomInputDialog(activity);
                        dialog.setTitle("你的个人知识库中暂无内容")
                                .setMode(1)
                                .setContent(
                                        "选中个性数据后将基于你的个人知识库生成回答，请先去知识库中添加内容")
                                .setCancelText("取消")
                                .setConfirmText("确认")
                                .setOnDialogClickListener(
                                        new CustomInputDialog.OnDialogClickListener() {
                                            @Override
                                            public void onCancelClick() {
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onConfirmClick(String inputText) {
                                                Context context = activity;
                                                activity.startActivity(
                                                        new Intent(context, KnowledgeImportActivity.class));
                                                dialog.dismiss();
                                            }
                                        }).show();
                        // Returns before the failure event below, so an empty knowledge base is
                        // not logged as changeSearchModelFail.
                        return false;
                    }
                }
                if (proceed) {
                    // Even with knowledge content present, any attached file blocks switching the
                    // mode on, because sendQuestion would reject that combination anyway.
                    int fileCount = fileAdapter.getItemCount();
                    boolean fileExists = fileCount > 0;
                    if (!currentState && fileExists) {
                        proceed = false;
                        showTip("上传文件后不可打开个性数据模式");
                    }
                }
                // Only the attached-file conflict reaches this point with proceed false.
                if (!proceed) {
                    Event.EventBuilder builder = new Event.EventBuilder("changeSearchModelFail");
                    builder.putString("targetModel", "个性数据");
                    builder.send();
                }
                return proceed;
            }

            @Override
            public boolean onPreCheckSearchNetCondition(boolean currentState) {
                boolean proceed = true;
                // Same rule as the personal-data check: switching off always passes, and switching
                // on fails when at least one file is attached.
                int fileCount = fileAdapter.getItemCount();
                boolean fileExists = fileCount > 0;
                if (!currentState && fileExists) {
                    proceed = false;
                    showTip("上传文件后不可打开联网搜索模式");
                }
                if (!proceed) {
                    Event.EventBuilder builder = new Event.EventBuilder("changeSearchModelFail");
                    builder.putString("targetModel", "联网搜索");
                    builder.send();
                }
                return proceed;
            }

            // 底层的最基础检查，完全不知道 SSE 或数据库的存在。它存在的意义是：你的手机能不能听、能不能连网，和其他业务逻辑无关。
            @Override
            public boolean onPreRecordCondition() {
                // 具体产品逻辑：检测录音权限
                int permissionResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

                // Without microphone permission, recording is refused this time; the system
                // permission request runs only if the user taps the settings button in the dialog.
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    CustomDialog dialog = new CustomDialog(activity);
                    dialog.setTitle("允许访问麦克风")
                            .setContent("个知想要访问您的麦克风，用于语音输入问题后进行对话")
                            .initLeftBtn("取消")
                            .initRightBtn("去设置")

                            .setRightBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // 申请录音权限
                                    PermissionBuilder builder = new PermissionMediator(activity)
                                            .permissions(Manifest.permission.RECORD_AUDIO);
                                    builder.onExplainRequestReason(new AudioPermissionRationale());
                                    builder.request(new AudioPermissionCallback(activity));
                                }
                            })

                            .setLeftBtnListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return false;
                }
                // 状态1：直接进行互斥检查
                if (isAiBusy()) {
                    showTip("个知正在思考中，请耐心等待");
                    return false;
                }
                boolean networkAvailable = true;
                // If the connectivity service throws, the network is assumed available, so a
                // lookup failure never blocks recording.
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        networkAvailable = info != null && info.isAvailable();
                    }
                } catch (Throwable e) {
                    networkAvailable = true;
                }
                if (!networkAvailable) {
                    showTip("网络异常，请检查网络");
                    return false;
                }
                return true;
            }

            @Override
            public void onRecordStart() {
                VoiceEngine.getInstance().startEngine();
            }

            @Override
            public void onRecordStop(boolean cancelled) {
                // A cancelled recording is stopped and discarded; a normal stop calls
                // finishEngine, and text to send reaches this class only through the onVoiceText
                // listener set in the constructor.
                if(cancelled) {
                    VoiceEngine.getInstance().stopEngine();
                    Toast.makeText(activity, "录音已取消", Toast.LENGTH_SHORT).show();
                }else {
                    VoiceEngine.getInstance().finishEngine();
                }
            }

            @Override
            public void onSendStart(String text) {
                // 输入框点击发送后的处理
                activity.runOnUiThread(new SendTask(ChatLogic.this, text, 1));
            }

            @Override
            public void onSendStop() {
                // While a weather question waits for location, RalroLixAI is idle and has no
                // stream to cancel. A synthetic packet with state 2 and type "[CANCEL]" is fed to
                // handleResponse, which takes its non-streaming branch, stores "已暂停生成" on the last
                // answer and schedules UiTask 1.
                if(LocationUtils.requesting.get() && RalroLixAI.getInstance().isIdle()) {
                    ChatDataDetail detail = listHelper.adapter.getItem(listHelper.adapter.getItemCount() - 1);
                    SseResponse response = new SseResponse();
                    response.setResponseState(2);
                    response.setType("[CANCEL]");
                    response.setErrorMessage("已暂停生成");
                    handleResponse(detail, response);
                }
                //取消正在进行的请求与定位
                RalroLixAI.getInstance().cancel();
                LocationUtils.cancelLocationRequest();
            }

            @Override
            public void toolsOnClick(View view) {
                // Ids 1 to 3 identify the source; the array is also passed to ActionCallback type
                // 3, which receives the selection.
                CustomPopupMenu.MenuItem[] menuItems = new CustomPopupMenu.MenuItem[]{
                        new CustomPopupMenu.MenuItem(1, "知识库文件", R.drawable.icon_more_knowledge),
                        new CustomPopupMenu.MenuItem(2, "微信文件", R.drawable.icon_more_wechat),
                        new CustomPopupMenu.MenuItem(3, "本地文件", R.drawable.icon_more_local),
                };
                CustomPopupMenu customPopupMenu = new CustomPopupMenu(activity, view, menuItems,
                        new ActionCallback(3,ChatLogic.this,menuItems), false);
                customPopupMenu.setHorizontalPosition(CustomPopupMenu.HorizontalPosition.CENTER);
                customPopupMenu.show();
            }
        });

        // 订阅生命周期
        activity.getLifecycle().addObserver(this);
    }

    //处理页面生命周期
    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Destroy releases both engines and any pending location request, then unregisters so this
        // observer gets no further events.
        if (event == Lifecycle.Event.ON_DESTROY) {
            RalroLixAI.getInstance().release();
            VoiceEngine.getInstance().release();
            LocationUtils.cancelLocationRequest();
            source.getLifecycle().removeObserver(this);
        } else if (event == Lifecycle.Event.ON_RESUME) {
            // Resume and pause are forwarded so the AI engine follows the screen's visibility.
            RalroLixAI.getInstance().resume();
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            // Pausing stops voice capture in addition to pausing RalroLixAI.
            VoiceEngine.getInstance().stopEngine();
            RalroLixAI.getInstance().pause();
        }
    }

    //判断activity存活
    public final boolean isActivityAlive() {
        if (activity == null) {
            return false;
        }
        if (activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        return true;
    }

    //检查AI是否忙碌
    public final boolean isAiBusy() {
        // Busy while the engine is still consuming stream data or while chatState is anything
        // other than 1, which covers the gap between startNewTurn and the first packet.
        boolean isBusy =
                RalroLixAI.getInstance().isStreamDataConsuming() || chatState != 1;
        return isBusy;
    }

    public final void sendRequestToAi() {
        // Must run after startNewTurn, because the last adapter item has to be the empty answer
        // placeholder that ActionCallback type 4 feeds with packets.
        ChatDataDetail answerMsg = listHelper.adapter.getItem(listHelper.adapter.getItemCount() - 1);
        //生成最终问题文本
        String realSendQuestion = request.toRequestString();
        Log.d("ChatInputLogic", "realSendQuestion = " + realSendQuestion);
        //发包给SSE，请求AI响应
        RalroLixAI.getInstance().ask(realSendQuestion, new ActionCallback(4,this,answerMsg));
        // Reset runs after the request string has been built and passed to ask, so the next turn
        // starts from a cleared request.
        request.reset();//清空请求对象
    }

    /**
     * Returns true when the question was sent or the location step was started, and false with a
     * toast when a check fails; request must already be non-null.
     */
    public final boolean sendQuestion(String question, int parentId, List files) {
        boolean sendable = true;
        Event.EventBuilder builder = new Event.EventBuilder("sendQuestion");
        String targetModel = "";
        // The event is built and sent before any validation, so blocked attempts are logged too;
        // for example, thinking off, search on and one file give "极速回答,联网搜索,上传文件".
        boolean isThinkOpen = request.isThinkingEnabled();
        boolean isSearchOpen = request.isSearchEnabled();
        boolean isKnowledgeOpen = request.isKnowledgeEnabled();
        if(isThinkOpen) {
            targetModel = "深度思考";
        }else {
            targetModel = "极速回答";
        }
        if(isSearchOpen) {
            targetModel += ",联网搜索";
        }
        if(isKnowledgeOpen) {
            targetModel += ",个性数据";
        }
        if(files != null && !files.isEmpty()) {
            targetModel += ",上传文件";
        }
        builder.putString("targetModel", targetModel);
        builder.send();
        // ==========================================
        // 拦截器 0：物理底座检查 (耗时最短，立即拦截)
        // ==========================================
        //输入框非空
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(question.trim())) {
            showTip("请输入问题");
            return false;
        }
        //状态检查
        if (isAiBusy()) {
            showTip("个知正在思考中，请耐心等待");
            return false;
        }
        //网络连接
        boolean networkAvailable = true;
        try {
            // If the service lookup throws, the network is assumed available and the send goes
            // ahead.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                networkAvailable = info != null && info.isAvailable();
            }
        } catch (Throwable e) {
            networkAvailable = true;
        }
        if (!networkAvailable) {
            showTip("网络异常，请检查网络");
            return false;
        }

        // ==========================================
        // 拦截器 1：业务逻辑检查 (文件未处理完, 或有异常文件)
        // ==========================================

        if (files != null && !files.isEmpty()) {
            //1.是否开启个性数据模式检查
            boolean isKnowledgeOpen1 = request.isKnowledgeEnabled();
            int fileSize = files.size();
            // Inside this block fileSize is at least 1, so this reduces to personal-data mode
            // being off; the same applies to the search check below.
            sendable = !isKnowledgeOpen1 || !(fileSize > 0);
            if (!sendable) {
                showTip("上传文件后不可打开个性数据模式");
                return false;
            }
            //2.是否开启联网搜索检查
            isSearchOpen = request.isSearchEnabled();
            sendable = !isSearchOpen || !(files.size() > 0);
            if (!sendable) {
                showTip("上传文件后不可打开联网搜索模式");
                return false;
            }
            //3.文件处理状态检查、文件上传失败或无正文  过滤
            boolean hasProcessing = false;
            boolean hasAbnormalFile = false;

            // The loop stops at the first file that is in progress or abnormal, so list order
            // picks the tip: with [UPLOAD_FAILED, PROCESSING] the abnormal-file tip is shown, and
            // with the order reversed the processing tip is shown. Every element must be a
            // ChatFileItem for the cast to succeed.
            for (Object file : files){
                ChatFileItem chatFileItem = (ChatFileItem) file;
                if(chatFileItem.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING
                        || chatFileItem.getFileStatus() == KnowledgeItem.FileStatus.UPLOADING) {
                    hasProcessing = true;break;//有文件在状态处理中
                } else if(chatFileItem.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED
                        || chatFileItem.getFileStatus() == KnowledgeItem.FileStatus.NO_TEXT) {
                    hasAbnormalFile = true; break;//有处理异常的文件
                }
            }
            sendable = !hasProcessing;
            if (!sendable) {
                showTip("有文件处理中不可发送");
                return false;
            }
            sendable = !hasAbnormalFile;
            if (!sendable) {
                showTip("请删除异常文件再发送");
                return false;
            }
        }

        // ==========================================
        // 拦截器 3：全盘通过，正式发车！
        // ==========================================
        request.setPrompt(question);
        request.setParentMessageId(parentId);
        request.setFileList(files);
        // 【接入异步定位】天气相关问题先定位再发送
        if (!TextUtils.isEmpty(question) && question.contains("天气")) {
            //更新widget状态
            startNewTurn();
            //输入框切换为暂停
            ScreenTask screenTask = new ScreenTask(ChatLogic.this);
            if (activity != null) {
                AtomicBoolean requesting = LocationUtils.requesting;
                // 取消上一次未完成的定位
                if (requesting.compareAndSet(true, false)) {
                    LocationUtils.cancelLocationRequest();
                }
                // Cleared before requesting is set to true, so a delivery flag left over from an
                // earlier request cannot apply to this one.
                LocationUtils.locationDelivered.set(false);
                requesting.set(true);
                PermissionBuilder permissionBuilder = new PermissionMediator(activity)
                        .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                permissionBuilder.onExplainRequestReason(new PermissionRationale());
                permissionBuilder.request(new ActionCallback(5, activity, screenTask));
            }
            return true;
        }
        //主板块

        // 文本对话分支
        startNewTurn();
        sendRequestToAi();
        return true;
    }

    /**
     * 向用户显示提示信息
     */
    public final void showTip(String sendable) {
        // The parameter carries the tip text, not a flag.
        activity.showToast(sendable);
    }
    // NOTES:==========================================
    // NOTES:handleResponse 接口：中央处理系统，处理所有后端回包
    // NOTES:==========================================
    /**
     * 处理SSE返回的AI回复消息的所有逻辑
     *
     * @param msg      当前AI回答消息
     * @param response SSE回包
     */
    public final void handleResponse(ChatDataDetail msg, SseResponse response) {
        // References, status and web-search flags are copied onto msg first. The payload passed to
        // notifyItemChanged defaults to the packet type and becomes "updateReferences" when either
        // kind of reference list is present.
        if (!isActivityAlive()) {
            return;
        }
        if (response == null) {
            return;
        }
        int responseState = response.getResponseState();
        String answerState = response.getType();
        String status = response.getStatus();
        ArrayList<ReferenceData> references = response.getReferences();
        String payload = answerState;
        if (references != null) {
            msg.setReferences(references);
            payload = "updateReferences";
        }
        if (status != null) {
            msg.setStatus(status);
            if ("sensitive".equals(status)) {
                // Takes the item just before the last as the user question, relying on
                // startNewTurn adding the question right before the answer.
                ChatDataDetail myQuestionMessage = listHelper.adapter.getItem(listHelper.getItemCount() - 2);
                Event.EventBuilder builder = new Event.EventBuilder("triggerSensitiveWords");
                builder.putString("question",myQuestionMessage.getContent());
                builder.send();
            }
        }
        if (response.isWebSearched()) {
            msg.setWebSearched(true);
        }

        //参考文件地址
        ArrayList<KnowledgeReference> knowledgeReferences = response.getKnowledgeReferences();
        if (knowledgeReferences != null) {
            msg.setKnowledgeReferences(knowledgeReferences);
            payload = "updateReferences";
        }
        msg.setAnswerState(answerState);
        msg.setResponseState(response.getResponseState());
        boolean needScroll = false;
        // responseState 1 marks a streaming packet; every other value, including the synthetic
        // cancel state 2, takes the else branch as a finished answer.
        if (responseState == 1) {
            chatState = 3;
            inputView.setInteractiveState(chatState);

            if ("thinking".equals(answerState)) {
                //思考中间结果
                //不断收到的中间结果更新
                request.setParentMessageId(response.getMessageId());
                msg.setParentId(response.getParentId());
                msg.setMessageId(response.getMessageId());
                msg.setThinkingSeconds(response.getThinkingSeconds());
                // Thinking packets can carry answer text too, so both parts are appended.
                msg.appendThinkingContent(response.getThinkingText());
                msg.appendContent(response.getAnswerText());
            } else if ("text".equals(answerState)) {
                //回答正文
                request.setParentMessageId(response.getMessageId());
                msg.setParentId(response.getParentId());
                msg.setMessageId(response.getMessageId());
                msg.appendContent(response.getAnswerText());
            } else if ("[DONE]".equals(answerState)) {
                //回答结束标志
                needScroll = true;
            }

        } else {
            if ("[ERROR]".equals(answerState)) {
                // For these two codes the login data is cleared and the method returns early, so
                // the answer item is neither updated nor redrawn.
                if (response.getErrorCode() == 4001 || response.getErrorCode() == 4002) {
                    // 清除登录信息
                    showTip(response.getErrorMessage());
                    UIUtils.clearLoginAndPreLogin(activity);
                    return;
                }
                Log.d("ChatInputLogic", "errorCode = " + response.getErrorCode() + ", errorMessage = "
                        + response.getErrorMessage());
                // These codes roll ids back to the previous turn. With five items, index 2 is the
                // previous answer, 3 the question and 4 the current answer; the current answer
                // takes index 2's message and parent ids, and the request parent becomes index 2's
                // parent id. On a first turn size - 3 is negative, and any exception is only
                // printed.
                if (response.getErrorCode() == 2001 || response.getErrorCode() == 2002 ||
                        response.getErrorCode() == 2005 || response.getErrorCode() == 1001) {
                    showTip(response.getErrorMessage());
                    //当前回答失败，消息ID回退到上一轮AI回答
                    try {
                        int size = listHelper.getItemCount();
                        ChatAdapter2 adapter = listHelper.adapter;
                        ChatDataDetail answerMessage = adapter.getItem(size - 3);
                        //当前AI回答为最后一条
                        ChatDataDetail currentAnswer = adapter.getItem(size - 1);
                        int questionParentId = 0;
                        int answerParentId = 0;
                        if (currentAnswer != null) {
                            questionParentId =
                                    (answerMessage == null ? 0 : answerMessage.getParentId());
                            answerParentId = (answerMessage == null ? 0 : answerMessage.getMessageId());

                            //当前AI消息沿用上一轮AI回答的消息ID
                            currentAnswer.setMessageId(answerParentId);
                            currentAnswer.setParentId(questionParentId);

                            //实际发送给SSE的用户消息parentID
                            request.setParentMessageId(questionParentId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Every non-streaming packet stores its error message, which can be null for a normal
            // finish.
            msg.setErrorMessage(response.getErrorMessage());
            needScroll = true;
        }

        //显示回答消息
        ChatAdapter2 adapter = listHelper.adapter;
         // Always redraws the last position rather than msg's own position, so msg is expected to
         // be the last item.
         adapter.notifyItemChanged(adapter.getItemCount() - 1, payload);
        if (needScroll) {
            //回答结束后延迟处理界面
            inputView.postDelayed(new UiTask(this,1), 100L);
        }
    }
    // NOTES:==========================================
    // NOTES: 状态更新，更新AI的前端生命周期
    // NOTES:==========================================
    /**
     * 开始新一轮对话：
     * 1.将上一条消息的最后一条标记置空
     * 2.添加用户问题与AI回答两条消息
     */
    public final void startNewTurn() {
        //前端更新消息与UI
        activity.hideKeyboard();
        // Setting 2 here makes isAiBusy report busy before any packet arrives, which blocks a
        // second send.
        this.chatState = 2;//输入框设置为 停止输出 状态
        inputView.setInteractiveState(this.chatState);
        // 封装问题配置
        //创建用户问题以及配置
        ChatDataDetail myQuestion = ChatDataDetail.createMyQuestion(request);
        //创建AI回答以及配置
        ChatDataDetail aiAnswer = ChatDataDetail.createAIAnswer(request);
        listHelper.emptyView.setVisibility(View.GONE);
        ChatAdapter2 adapter = listHelper.adapter;
        int itemCount = adapter.getItemCount();
        // The previous last item loses its last-message flag and is redrawn with its answer state
        // as the payload.
        if (itemCount > 0) {
            int lastPosition = itemCount - 1;
            ChatDataDetail lastMessage = adapter.getItem(lastPosition);
            if (lastMessage != null) {
                lastMessage.setLastMessage(false);
                adapter.notifyItemChanged(lastPosition, lastMessage.getAnswerState());
            }
        }
        SmartStackLayoutManager layoutManager = listHelper.layoutManager;
        // 记录添加新消息前列表是否停在底部
        if (layoutManager.recyclerView != null) {
            // Whether the list was at the bottom is recorded before the new items change its
            // height.
            layoutManager.atBottom = layoutManager.isAtBottom();
        }
        // Question first, answer second: handleResponse and sendRequestToAi rely on the answer
        // being last and the question second to last.
        adapter.add(myQuestion);
        adapter.add(aiAnswer);
        aiAnswer.setLastMessage(true);
        layoutManager.scrollToBottom();

    }
}
