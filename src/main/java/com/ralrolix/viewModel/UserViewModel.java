/*
 * Fetches the current user's profile and posts it as UserInfoData, or posts an invalid-response
 * object or error text. The request runs on the io scheduler, results arrive on the main thread
 * for the setValue calls, and each handler clears the container before posting.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.UserInfoData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class UserViewModel extends ViewModel {

    private static final String TAG = "ralrolix_userview";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final SingleLiveEvent<UserInfoData> userInfo = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();

    private final Gson gson = new Gson();

    public void fetchUserInfo() {
        Disposable disposable = HttpApiService.userInfoRequest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::processUserInfoResponse,
                        this::processUserInfoError
                );
        // The subscription is held only so that onCleared or a handler can dispose it.
        compositeDisposable.add(disposable);
    }

    private void processUserInfoResponse(String result) {
        // clear disposes every subscription still in the container, so if fetchUserInfo was called
        // twice, the first reply to arrive disposes the other request.
        compositeDisposable.clear();
        Log.d(TAG, "get userinfo result = " + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                // The data field is read back as a string and mapped by Gson; a response without a
                // code counts as -1 and goes to the invalid branch instead.
                UserInfoData userInfoData = gson.fromJson(jsonObject.optString("data"), UserInfoData.class);
                userInfo.setValue(userInfoData);
            } else {
                InvalidResponseData invalidResponseData = gson.fromJson(jsonObject.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidResponseData);
            }
        } catch (Throwable throwable) {
            // Parse or mapping failures post a prefixed message that includes the throwable text.
            error.setValue( "网络异常，请重试: " + throwable);
        }
    }

    private void processUserInfoError(Throwable throwable) {
        compositeDisposable.clear();
        // A null throwable falls back to a fixed message.
        error.setValue(throwable != null ? throwable.getMessage() : "获取用户信息失败");
    }

    public SingleLiveEvent<UserInfoData> getUserInfo() {
        return userInfo;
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
