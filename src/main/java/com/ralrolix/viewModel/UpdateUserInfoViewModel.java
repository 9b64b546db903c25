/*
 * Sends a nickname update to the server and reports the outcome through three LiveData fields:
 * success text, invalid response or error message. The request runs on the io scheduler, results
 * are handled on the main thread, and each handler first clears the container that holds the
 * subscription.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class UpdateUserInfoViewModel extends ViewModel {

    private static final String TAG = "ralrolix_update_info";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final SingleLiveEvent<String> updateUserInfoResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();

    private final Gson gson = new Gson();

    public void fetchUpdateUserInfo(String userName) {
        Disposable disposable = HttpApiService.updateUserInfoRequest(userName).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> processUpdateUserInfoResponse(userName, result),
                        this::processUpdateUserInfoError
                );
        // The subscription is kept only so that onCleared or a handler can dispose it.
        compositeDisposable.add(disposable);
    }

    private void processUpdateUserInfoResponse(String userName, String result) {
        compositeDisposable.clear();
        Log.d(TAG, "result = " + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A response without a code counts as -1 and is treated as invalid.
            int code = jsonObject.optInt("code", -1);
            Log.d(TAG, "code = " + code);
            if (code == 0) {
                // The success text is a fixed message, an ampersand and the submitted name, so the
                // name xyz gives the message followed by &xyz; an observer splitting on & gets
                // extra parts if the name itself contains one.
                updateUserInfoResult.setValue("更新昵称成功" + "&" + userName);
            } else {
                InvalidResponseData invalidResponseData = gson.fromJson(jsonObject.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidResponseData);
            }
        } catch (Throwable throwable) {
            // JSON parse failures, and failures while mapping the invalid response, end here with
            // the throwable text appended.
            error.setValue( "网络异常，请重试: " + throwable);
        }
    }

    private void processUpdateUserInfoError(Throwable throwable) {
        compositeDisposable.clear();
        // Stream errors post the bare message, falling back to a fixed text only when the
        // throwable is null.
        error.setValue(throwable != null ? throwable.getMessage() : "更新昵称失败");
    }

    public SingleLiveEvent<String> getUpdateUserInfoResult() {
        return updateUserInfoResult;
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
