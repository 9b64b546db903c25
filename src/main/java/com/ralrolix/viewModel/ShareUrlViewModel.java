/*
 * Builds a share-link request from a session id and a list of chat messages, then posts the server
 * reply as a JSON object, an invalid-response object or an error string. fetchShareUrl collects
 * each message id plus its thinkingUnfold flag, sends the request on the io scheduler and handles
 * the result on the main thread. Both handlers clear the disposable container before posting
 * anything.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享URL视图模型
 */
public class ShareUrlViewModel extends ViewModel {

    private static final String TAG = "ralrolix_shareurl";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final SingleLiveEvent<JSONObject> shareUrlResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> loading = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();

    private final Gson gson = new Gson();

    /**
     * 获取分享URL
     *
     * @param sessionId   聊天会话ID
     * @param messages    消息列表
     * @param shareType   分享类型
     */
    public void fetchShareUrl(String sessionId, ArrayList<ChatDataDetail> messages, int shareType) {
        // Every share type except 4 is sent as private: shareType 4 gives isPrivate false, while
        // any other value, such as 1, gives true.
        boolean isPrivate = shareType != 4;
        List<Integer> messageIds = new ArrayList<>();
        Map<String, JSONObject> mapIdData = new HashMap<>();

        for (ChatDataDetail message : messages) {
            messageIds.add(message.getMessageId());
            JSONObject param = new JSONObject();
            try {
                // A JSONException from put is rethrown unchecked, so it surfaces in the caller of
                // fetchShareUrl rather than through the error LiveData.
                param.put("thinkingUnfold", message.isArrowExpand());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Keys are the message ids as strings, for example id 17 maps to key "17" with value
            // {"thinkingUnfold":true}; duplicate ids add two list entries but keep only the last
            // map entry.
            mapIdData.put(message.getMessageId() + "", param);
        }

        Disposable disposable = HttpApiService.shareUrlRequest(sessionId, messageIds, mapIdData, isPrivate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> processShareUrlResponse(shareType, result),
                        this::processShareUrlError
                );

        compositeDisposable.add(disposable);
    }

    /**
     * 处理分享URL响应
     */
    private void processShareUrlResponse(int shareType, String result) {
        // clear disposes every subscription the container holds, including any other fetch still
        // pending.
        compositeDisposable.clear();
        Log.d(TAG, "share result = " + result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code", -1);

            if (code == 0) {
                JSONObject data = jsonObject.optJSONObject("data");
                // 添加分享类型信息
                data.put("shareType", shareType);
                shareUrlResult.setValue(data);
            } else {
                InvalidResponseData invalidResponseData = gson.fromJson(jsonObject.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidResponseData);
            }
        } catch (Throwable throwable) {
            error.setValue("网络异常，请重试: " + throwable);
        }
    }

    /**
     * 处理分享URL错误
     */
    private void processShareUrlError(Throwable throwable) {
        compositeDisposable.clear();
        // Appends the throwable message to a fixed prefix, or uses the prefix alone when the
        // throwable is null.
        String errorMsg = throwable != null ? "生成分享链接失败，" + throwable.getMessage() : "生成分享链接失败";
        error.setValue(errorMsg);
    }

    public SingleLiveEvent<JSONObject> getShareUrlResult() {
        return shareUrlResult;
    }

    public SingleLiveEvent<Boolean> getLoading() {
        return loading;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }
}
