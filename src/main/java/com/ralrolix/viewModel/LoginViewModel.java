/*
 * Logs a user in and turns the server reply into either a success message or an error message.
 * fetchLogin sends the request on an I/O thread, and the reply is handled on the main thread. A
 * code of 0 stores the token and uid through MmkvManager and passes the uid to GsManager before
 * reporting success. Any other code, a transport error or a parsing exception is reported through
 * error.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.net.HttpApiService;
import com.getui.gs.sdk.GsManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class LoginViewModel extends ViewModel {

    private static final String TAG = "ralrolix_loginview";
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    // 登录请求结果
    private final SingleLiveEvent<String> loginResult = new SingleLiveEvent<>();
    // 错误信息
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();

    /**
     * 发起登录请求
     *
     * @param username 用户名
     * @param password 密码
     */
    public void fetchLogin(String username, String password) {
        Disposable disposable = HttpApiService.loginRequest(username, password, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleLoginResponse,
                        this::handleLoginError);
        compositeDisposable.add(disposable);
    }

    private void handleLoginResponse(String response) {
        // 请求成功，返回生成的 token
        compositeDisposable.clear();
        Log.d(TAG, "login result received");
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-numeric code reads as -1 and takes the failure branch, which uses
            // the server msg or a default text.
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                JSONObject data = jsonObject.optJSONObject("data");
                // If data or userInfo is absent, the resulting exception is caught below, so
                // nothing is stored and the reply is reported through error.
                JSONObject userInfo = data.optJSONObject("userInfo");
                MmkvManager.getInstance().putString("loginToken", data.optString("token"));
                MmkvManager.getInstance().putString("uid", userInfo.optString("uid"));
                GsManager.getInstance().setUserId(userInfo.optString("uid"));
                loginResult.setValue("登录成功");
            } else {
                error.setValue(jsonObject.optString("msg", "登录失败"));
            }
        } catch (Throwable throwable) {
            error.setValue("网络异常，请重试: " + throwable);
        }
    }

    private void handleLoginError(Throwable throwable) {
        // 请求失败，返回错误信息
        compositeDisposable.clear();
        // A null throwable falls back to the default failure text.
        error.setValue(throwable != null ? throwable.getMessage() : "登录失败");
    }


    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }

    // Getters for LiveData
    public SingleLiveEvent<String> getLoginResult() {
        return loginResult;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }
}
