/*
 * Sends a logout request on an I/O thread and reports on the main thread through loginOutResult.
 * Success and failure both set the same success text, so observers see logout as done either way.
 * The response body is only logged.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrolix.net.HttpApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LoginOutViewModel extends ViewModel {

    private static final String TAG = "ralrolix_loginoutview";
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    // 退出登录请求结果
    private final MutableLiveData<String> loginOutResult = new MutableLiveData<>();
    // 错误信息
    private final MutableLiveData<String> error = new MutableLiveData<>();

    /**
     * 发起退出登录请求
     *
     */
    public void fetchLoginOut() {
        Disposable disposable = HttpApiService.loginOutRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleLoginOutResponse,
                        this::handleLoginOutError);
        compositeDisposable.add(disposable);
    }

    private void handleLoginOutResponse(String response) {
        // clear disposes every subscription held, not only this one, so a second logout request
        // that is still pending is dropped.
        compositeDisposable.clear();
        Log.d(TAG, "login out result = " + response);
        loginOutResult.setValue("退出登录成功");
    }

    private void handleLoginOutError(Throwable throwable) {
        // 请求失败时同样按退出成功处理
        compositeDisposable.clear();
        loginOutResult.setValue("退出登录成功");
    }


    @Override
    public void onCleared() {
        super.onCleared();
        // Disposing pending requests here keeps the handlers from calling setValue after the view
        // model is gone.
        compositeDisposable.clear();
    }

    // Getters for LiveData
    public LiveData<String> getLoginOutResult() {
        return loginOutResult;
    }

    public LiveData<String> getError() {
        return error;
    }
}
